/*
 * Checks PushServices.register against the registration state stored in ServiceManager's
 * preferences. With no stored id, a new id is obtained and added as the user's device. An id
 * stored with the current app version and an unexpired server time is reused. Without a logged-in
 * user, the call fails with an error.
 */
package com.drarivio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;

public class PushServicesTest extends ServicesTestBase {

	/** Logs a new user in and makes one call, so that a user token is held. */
	private String loginWithToken() {
		String username = login();
		// setUser alone holds no token; the first call made after it logs in and fetches one.
		call(cb -> ServiceManager.services().user().getUser(username, cb));
		return username;
	}

	@Test
	public void registerStoresTheIdAndAddsTheDevice() {
		// Clearing the preferences drops any id that another test left behind, so a fresh
		// registration happens.
		ServiceManager.services().getPreferences().edit().clear().commit();
		loginWithToken();
		Result result = call(cb -> ServiceManager.services().push().register(sContext, "4815162342", cb));
		String id = ServiceManager.services().getPreferences().getString("registration_id", null);
		assertTrue(id.startsWith("4815162342"));
		assertEquals("[\"" + id + "\"]", result.response.getResponse());
	}

	@Test
	public void storedUnexpiredIdIsReused() throws Exception {
		int version = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionCode;
		SharedPreferences prefs = ServiceManager.services().getPreferences();
		// The id is stored with the current versionCode and an expiry one minute ahead, and the
		// test expects exactly that id back as the device.
		prefs.edit().putString("registration_id", "stored-id").putInt("appVersion", version)
				.putLong("onServerExpirationTimeMs", System.currentTimeMillis() + 60000).commit();
		loginWithToken();
		Result result = call(cb -> ServiceManager.services().push().register(sContext, "4815162342", cb));
		assertEquals("[\"stored-id\"]", result.response.getResponse());
		assertEquals("stored-id", prefs.getString("registration_id", null));
	}

	@Test
	public void registerNeedsALoggedInUser() {
		// No setUser has run in this test, so the callback gets a null object and a "User not
		// logged in" error.
		Result result = call(cb -> ServiceManager.services().push().register(sContext, "4815162342", cb));
		assertNull(result.object);
		assertEquals("User not logged in", result.response.getError().getMessage());
	}
}
