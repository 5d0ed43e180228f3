/*
 * Checks how ServiceManager obtains and keeps its tokens. A call made with no user set yields only
 * an app token, and after setUser the next call also fetches a user token. A refused login reaches
 * the callback as a 401 error. An app token that is already held is reused until its expiry time
 * has passed.
 */
package com.drarivio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.drarivio.entities.SecurityToken;

import org.junit.Test;

public class AuthenticationTest extends ServicesTestBase {

	@Test
	public void appTokenWithoutUserAndUserTokenWithSetUser() {
		Result result = call(cb -> ServiceManager.services().settings().settings(cb));
		assertNull(result.response.getError());
		assertNotNull(ServiceManager.services().getAppToken());
		assertNull(ServiceManager.services().getUserToken());

		login();
		result = call(cb -> ServiceManager.services().settings().settings(cb));
		assertNull(result.response.getError());
		assertNotNull(ServiceManager.services().getUserToken());
	}

	@Test
	public void refusedLoginReachesTheCallbackAsAnError() {
		// No such user is registered, so the login that the next call attempts fails, and no user
		// token is stored.
		ServiceManager.services().setUser("nobody-registered", "wrong");
		Result result = call(cb -> ServiceManager.services().settings().settings(cb));
		assertNull(result.object);
		assertEquals(401, result.response.getStatusCode());
		assertEquals("Status 401", result.response.getError().getMessage());
		assertEquals("Invalid username or password", result.response.getError().getDetail());
		assertNull(ServiceManager.services().getUserToken());
	}

	@Test
	public void tokenIsReusedWhileUnexpiredAndReplacedOnceExpired() {
		call(cb -> ServiceManager.services().affinities().affinities(cb));
		String token = ServiceManager.services().getAppToken().getToken();

		Result result = call(cb -> ServiceManager.services().affinities().affinities(cb));
		assertNull(result.response.getError());
		assertEquals("no second authenticate", token, ServiceManager.services().getAppToken().getToken());

		// A token whose expiry lies one millisecond in the past makes the next call authenticate
		// again and take a new token.
		ServiceManager.services().setAppToken(new SecurityToken(token, System.currentTimeMillis() - 1));
		result = call(cb -> ServiceManager.services().affinities().affinities(cb));
		assertNull(result.response.getError());
		assertNotEquals(token, ServiceManager.services().getAppToken().getToken());
	}
}
