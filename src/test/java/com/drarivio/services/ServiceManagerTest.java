/*
 * Checks ServiceManager's singleton and its service registry, and how setUser and
 * switchEnvironment affect the stored credentials. It also checks that init refuses a second call
 * and any version but 4, and that init picks up an app token saved in preferences. The shared
 * manager was already initialized by the base class, so tests that need a fresh init build a
 * separate manager through the constructor.
 */
package com.drarivio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.drarivio.entities.SecurityToken;
import com.drarivio.services.ServiceManager.Environment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;

public class ServiceManagerTest extends ServicesTestBase {

	@Test
	public void startAndConfigure() {
		ServiceManager services = ServiceManager.services();
		assertSame(services, ServiceManager.services());
		assertSame(services.getService(ServiceManager.USER_SERVICE), services.user());
		assertSame(services.getService(ServiceManager.AFFINITY_SERVICE), services.affinities());
		BaseServices custom = new BaseServices() { };
		// Any BaseServices subclass can be registered under a name, and getService then returns
		// that same instance.
		services.addService("custom-service", custom);
		assertSame(custom, services.getService("custom-service"));

		services.setUser("someone", "pw");
		assertEquals("someone", services.getUsername());
		// Switching environment clears the username and password, and switching back to TESTING
		// does not restore them.
		services.switchEnvironment(Environment.PRODUCTION);
		assertNull(services.getUsername());
		assertNull(services.getPassword());
		services.switchEnvironment(Environment.TESTING);

		services.setUser("", "pw");
		assertNull("an empty username counts as no user", services.getUsername());
	}

	@Test
	public void initRunsOnceAndOnlyForVersionFour() throws Exception {
		assertThrows(IllegalStateException.class,
				() -> ServiceManager.services().init(RuntimeEnvironment.getApplication(), "key", Environment.TESTING, 4));

		// A refused version leaves its manager marked initialized, so a private one is used here.
		ServiceManager other = newManager();
		assertThrows(IllegalArgumentException.class,
				() -> other.init(RuntimeEnvironment.getApplication(), "key", Environment.TESTING, 3));
	}

	@Test
	public void initKeepsTheTokenSavedByTheLastLaunch() throws Exception {
		SecurityToken saved = new SecurityToken("saved-token", System.currentTimeMillis() + 60000);
		// The token goes into the preferences named after ServiceManager, in its toString form,
		// with an expiry one minute ahead so that init keeps it.
		RuntimeEnvironment.getApplication().getSharedPreferences(ServiceManager.class.getName(), Context.MODE_PRIVATE)
				.edit().putString("drarivio-services_app_token", saved.toString()).commit();

		ServiceManager relaunched = newManager();
		relaunched.init(RuntimeEnvironment.getApplication(), "key", Environment.TESTING, 4);
		assertEquals("saved-token", relaunched.getAppToken().getToken());
	}

	/** A manager of its own, so the shared one is left alone. */
	private static ServiceManager newManager() throws Exception {
		// setAccessible lets this reflective call reach the constructor, giving a manager that
		// init has not yet touched.
		Constructor<ServiceManager> constructor = ServiceManager.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}
}
