package com.drarivio.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.drarivio.entities.User;
import com.drarivio.http.HttpResponse;
import com.drarivio.server.ServicesServer;
import com.drarivio.services.ServiceManager.Environment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Starts the server stand-in once and initializes the ServiceManager against it once: every test
 * class of one SDK shares one class loader, so one ServiceManager. Each test starts with no user
 * and no tokens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServicesTestBase {

	protected static ServicesServer sServer;
	/** The context that init was given. */
	protected static Context sContext;

	/** What a callback received. */
	protected static class Result {
		volatile boolean done;
		Object object;
		HttpResponse response;
	}

	@Before
	public void startServices() throws IOException {
		if (sServer == null) {
			sServer = new ServicesServer(0);
			System.setProperty("drarivio.testing.protocol", "http");
			System.setProperty("drarivio.testing.host", InetAddress.getLoopbackAddress().getHostAddress());
			System.setProperty("drarivio.testing.port", String.valueOf(sServer.getPort()));
			sContext = RuntimeEnvironment.getApplication();
			ServiceManager.services().init(sContext, "test-api-key", Environment.TESTING, 4);
		}
		ServiceManager.services().switchEnvironment(Environment.TESTING);
	}

	/** Makes the call and idles the main looper until its callback has run. */
	protected static Result call(Consumer<ServiceCallbacks> request) {
		final Result result = new Result();
		request.accept((object, response) -> {
			result.object = object;
			result.response = response;
			result.done = true;
		});
		long deadline = System.currentTimeMillis() + 10000;
		while (!result.done) {
			assertTrue("no callback within 10 s", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return result;
	}

	/** The ids of a list of entities, joined by commas. */
	@SuppressWarnings("unchecked")
	protected static <T> String ids(Object list, Function<T, String> id) {
		return ((List<T>) list).stream().map(id).collect(Collectors.joining(","));
	}

	/** Registers a new user with a password and logs it in with setUser; returns its username. */
	protected static String login() {
		User user = new User();
		user.setUsername("user-" + UUID.randomUUID());
		user.setAttributes(new HashMap<String, String>());
		user.getAttributes().put("password", "secret");
		call(cb -> ServiceManager.services().user().registerUser(user, cb));
		ServiceManager.services().setUser(user.getUsername(), "secret");
		return user.getUsername();
	}
}
