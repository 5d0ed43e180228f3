/*
 * Checks UserServices end to end: an id from createId, registration with attributes, and reading a
 * user back. It also covers a partial update that merges new attributes with the old ones, the
 * exists query, and adding and removing devices. The last test expects a missing username or
 * location id to throw NullPointerException at the call itself, instead of reaching the callback.
 */
package com.drarivio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.drarivio.entities.User;

import org.junit.Test;

import java.util.HashMap;
import java.util.UUID;

public class UserServicesTest extends ServicesTestBase {

	@Test
	public void users() {
		UserServices users = ServiceManager.services().user();
		Result result = call(cb -> users.createId(cb));
		// UUID.fromString throws on a malformed value, so this line is the check that createId
		// returns a UUID string.
		UUID.fromString((String) result.object);

		User user = new User();
		// The user is registered and read back by username only, so the test does not depend on
		// this id.
		user.setId("ignored-id");
		user.setUsername("user-" + result.object);
		user.setAttributes(new HashMap<String, String>());
		user.getAttributes().put("email", "ann@example.com");
		user.getAttributes().put("password", "secret");
		assertEquals(201, call(cb -> users.registerUser(user, cb)).response.getStatusCode());

		User read = (User) call(cb -> users.getUser(user.getUsername(), cb)).object;
		assertEquals(user.getUsername(), read.getUsername());
		assertEquals("ann@example.com", read.getAttribute("email"));
		assertNull("the password stays on the server", read.getAttribute("password"));

		// The update carries only city, yet email is still there afterwards, so updating merges
		// attributes rather than replacing the whole map.
		User update = new User();
		update.setUsername(user.getUsername());
		update.setAttributes(new HashMap<String, String>());
		update.getAttributes().put("city", "Oakland");
		assertEquals(200, call(cb -> users.updateUser(update, cb)).response.getStatusCode());
		read = (User) call(cb -> users.getUser(user.getUsername(), cb)).object;
		assertEquals("Oakland", read.getAttribute("city"));
		assertEquals("ann@example.com", read.getAttribute("email"));

		HashMap<String, String> query = new HashMap<String, String>();
		query.put("username", user.getUsername());
		query.put("city", "Oakland");
		assertTrue(call(cb -> users.exists(query, cb)).response.getResponse().contains("\"exists\":true"));
		// exists checks every field of the query, so the same username with a different city
		// reports false.
		query.put("city", "Berkeley");
		assertTrue(call(cb -> users.exists(query, cb)).response.getResponse().contains("\"exists\":false"));
	}

	@Test
	public void devices() {
		String username = login();
		UserServices users = ServiceManager.services().user();
		Result result = call(cb -> users.addDevice(username, "device-1", cb));
		assertEquals("[\"device-1\"]", result.response.getResponse());

		result = call(cb -> users.removeDevice(username, "device-1", cb));
		assertEquals("[]", result.response.getResponse());
		// Removing a device that is already gone gives 404.
		result = call(cb -> users.removeDevice(username, "device-1", cb));
		assertEquals("Status 404", result.response.getError().getMessage());
	}

	@Test
	public void missingUsernameOrLocationIdThrowsAtOnce() {
		assertThrows(NullPointerException.class, () -> ServiceManager.services().user().updateUser(new User(), (o, r) -> { }));
		assertThrows(NullPointerException.class, () -> ServiceManager.services().locations().location(null, (o, r) -> { }));
	}
}
