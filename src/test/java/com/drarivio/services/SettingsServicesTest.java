/*
 * Checks SettingsServices. Asking for a setting before any fetch throws IllegalStateException;
 * after settings() has run, the fetched values come back as strings, numeric ones included.
 */
package com.drarivio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Map;

public class SettingsServicesTest extends ServicesTestBase {

	@Test
	public void settings() {
		assertThrows("nothing fetched yet", IllegalStateException.class, () -> new SettingsServices().getSetting("searchRadius"));

		// The shared manager's instance is used, because getSetting reads from that instance only
		// after its own fetch has run.
		SettingsServices settings = ServiceManager.services().settings();
		Map<?, ?> fetched = (Map<?, ?>) call(cb -> settings.settings(cb)).object;
		assertEquals("25", fetched.get("searchRadius"));
		assertEquals("Welcome to the sandbox", settings.getSetting("welcomeMessage"));
		assertEquals("a number in the reply is read as its text", "25", settings.getSetting("searchRadius"));
	}
}
