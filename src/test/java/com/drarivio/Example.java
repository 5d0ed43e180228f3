package com.drarivio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drarivio.entities.User;
import com.drarivio.server.ServicesServer;
import com.drarivio.services.ServiceCallbacks;
import com.drarivio.services.ServiceManager;
import com.drarivio.services.ServiceManager.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.function.Consumer;

/**
 * What an app does: init, register a user, log in, then a few calls, printing what comes back.
 * Run with: mvn -q test -Dtest=Example (Robolectric is the Android host; the server stand-in from
 * stubs/server answers).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		ServicesServer server = new ServicesServer(0);
		System.setProperty("drarivio.testing.protocol", "http");
		System.setProperty("drarivio.testing.host", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("drarivio.testing.port", String.valueOf(server.getPort()));

		ServiceManager services = ServiceManager.services();
		services.init(RuntimeEnvironment.getApplication(), "example-api-key", Environment.TESTING, 4);

		User user = new User();
		user.setUsername("ann");
		user.setAttributes(new HashMap<String, String>());
		user.getAttributes().put("password", "secret");
		user.getAttributes().put("email", "ann@example.com");
		await("registerUser", cb -> services.user().registerUser(user, cb));
		services.setUser("ann", "secret");

		await("deals", cb -> services.deals().deals(cb));
		await("setPoints", cb -> services.affinities().setPoints("ann", "steps", "Steps walked", "1200", cb));
		await("leaderboard", cb -> services.affinities().leaderboard("steps", "10", cb));
		server.stop();
	}

	/** Makes the call, idles the main looper until the callback runs, and prints what it got. */
	private static void await(String name, Consumer<ServiceCallbacks> call) throws InterruptedException {
		final boolean[] done = new boolean[1];
		call.accept((object, response) -> {
			Object shown = object != null ? object : response.getResponse();
			System.out.println(name + ": " + (response.getError() != null ? response.getError().getMessage() : shown));
			done[0] = true;
		});
		while (!done[0]) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
