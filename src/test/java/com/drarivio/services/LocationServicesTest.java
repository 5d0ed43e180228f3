/*
 * Checks the LocationServices filters, passing null for each filter a query does not use. It also
 * covers the lookups by event, reward and deal, a single fetch by id, and the error that an
 * unknown id produces.
 */
package com.drarivio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drarivio.entities.Location;

import org.junit.Test;

public class LocationServicesTest extends ServicesTestBase {

	@Test
	public void locations() {
		LocationServices locations = ServiceManager.services().locations();
		assertEquals("L1,L4", ids(call(cb -> locations.locations("cafe", null, null, null, null, cb)).object, Location::getId));
		assertEquals("L1,L2", ids(call(cb -> locations.locations(null, "94107", null, null, null, cb)).object, Location::getId));
		// Coordinates and radius are passed as strings, like the other filters.
		assertEquals("L1,L2", ids(call(cb -> locations.locations(null, null, "37.7749", "-122.4194", "5", cb)).object, Location::getId));
		assertEquals("L2", ids(call(cb -> locations.locationsForEvent("E2", cb)).object, Location::getId));
		assertEquals("L1", ids(call(cb -> locations.locationsForReward("R2", cb)).object, Location::getId));
		assertEquals("L1,L4", ids(call(cb -> locations.locationsForDeal("D1", cb)).object, Location::getId));

		Location location = (Location) call(cb -> locations.location("L3", cb)).object;
		assertEquals("Hill Books", location.getName());
		assertEquals("94301", location.getZipcode());
		assertEquals("store", location.getType());
	}

	@Test
	public void unknownIdGivesTheServersError() {
		// An unknown id still completes the callback, with a null object and the server's 404
		// detail carried in the error.
		Result result = call(cb -> ServiceManager.services().locations().location("L99", cb));
		assertNull(result.object);
		assertEquals(404, result.response.getStatusCode());
		assertEquals("Status 404", result.response.getError().getMessage());
		assertEquals("No locations item L99", result.response.getError().getDetail());
	}
}
