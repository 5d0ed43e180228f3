/*
 * Drives HttpFactory directly against the ServicesServer that the shared base class starts,
 * without going through ServiceManager. One test authenticates with an api key and installs the
 * returned token as an Authorization header on the factory. It then sends a POST, a PUT and a
 * DELETE, and these rely on that header. A second test checks that an unauthenticated request
 * surfaces the server's 401 body as an error object. The last test removes the active network and
 * expects status 106 to come back without any request being sent.
 */
package com.drarivio.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.drarivio.server.ServicesServer;
import com.drarivio.services.ServicesTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.HashMap;

public class HttpFactoryTest extends ServicesTestBase {

	private final Context mContext = RuntimeEnvironment.getApplication();

	private HttpFactory factory() {
		return new HttpFactory("http", InetAddress.getLoopbackAddress().getHostAddress(), String.valueOf(sServer.getPort()),
				"services/v4", mContext);
	}

	/**
	 * Arguments come as key, value, key, value, so params("apikey", "k") gives a map holding
	 * apikey=k.
	 */
	private static HashMap<String, String> params(String... pairs) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
		return map;
	}

	@Test
	public void buildsAndSendsEveryMethod() {
		HttpFactory factory = factory();
		HttpResponse auth = factory.buildHttpGet("authenticate", params("apikey", "k")).send();
		assertEquals(200, auth.getStatusCode());
		assertTrue(auth.getUrl().startsWith("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
				+ sServer.getPort() + "/services/v4/authenticate?"));
		assertEquals("application/json; charset=utf-8", auth.getHeaders().get("Content-type").get(0));
		String token = new com.google.gson.Gson().fromJson(auth.getResponse(), com.drarivio.entities.SecurityToken.class).getToken();
		// The header stays on this factory, so the POST, PUT and DELETE below are all sent with
		// the token.
		factory.addHeader("Authorization", "Token token=" + token);

		String username = "http-" + token;
		assertEquals(201, factory.buildHttpPost("users", params("username", username)).send().getStatusCode());
		HttpResponse put = factory.buildHttpPut("users/" + username + "/device", params("deviceId", "d1")).send();
		// The PUT answers with the user's whole device list, so one added device comes back as
		// ["d1"], and the DELETE below empties it to [].
		assertEquals("[\"d1\"]", put.getResponse());
		HttpResponse delete = factory.buildHttpDelete("users/" + username + "/device", params("deviceId", "d1")).send();
		assertEquals("[]", delete.getResponse());
	}

	@Test
	public void errorBodyBecomesAnError() {
		HttpResponse response = factory().buildHttpGet("settings", null).send();
		assertEquals(401, response.getStatusCode());
		assertEquals("Status 401", response.getError().getMessage());
		assertEquals("A valid token is required", response.getError().getDetail());
		assertNotNull(response.getError().getStatus());
	}

	@Test
	public void noActiveNetworkGives106WithoutARequest() {
		// With no active network, send is expected to answer with status 106 and an error, rather
		// than contact the server.
		shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		HttpResponse response = factory().buildHttpGet(null, null).send();
		assertEquals(106, response.getStatusCode());
		assertEquals("Status 106", response.getError().getMessage());
		assertEquals("null resource and params leave the base URI",
				"http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + sServer.getPort() + "/services/v4", response.getUrl());
	}
}
