/*
 * Sends one APPLICATION_START metric and reads the created record back from the raw 201 body. In
 * that body the enum value appears as the text Application_Start, and the coordinates remain
 * strings.
 */
package com.drarivio.services;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

public class MetricsServicesTest extends ServicesTestBase {

	@Test
	public void sendMetric() {
		Result result = call(cb -> ServiceManager.services().metrics()
				.sendMetric(MetricsServices.Type.APPLICATION_START, "cold start", "37.77", "-122.41", cb));
		assertEquals(201, result.response.getStatusCode());
		JsonObject metric = new Gson().fromJson(result.response.getResponse(), JsonObject.class);
		assertEquals("Application_Start", metric.get("type").getAsString());
		assertEquals("cold start", metric.get("text").getAsString());
		assertEquals("37.77", metric.get("latitude").getAsString());
	}
}
