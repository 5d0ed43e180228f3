/*
 * Checks DealsServices against the server's fixed deals: listing them all, filtering by location
 * L4, fetching one by id, and redeeming. A second redeem of the same deal by the same user is
 * refused with 409.
 */
package com.drarivio.services;

import static org.junit.Assert.assertEquals;

import com.drarivio.entities.Deal;

import org.junit.Test;

public class DealsServicesTest extends ServicesTestBase {

	@Test
	public void deals() {
		DealsServices deals = ServiceManager.services().deals();
		assertEquals("D1,D2", ids(call(cb -> deals.deals(cb)).object, Deal::getId));
		assertEquals("D1", ids(call(cb -> deals.dealsForLocation("L4", cb)).object, Deal::getId));
		Deal deal = (Deal) call(cb -> deals.deal("D2", cb)).object;
		assertEquals("Ten percent off books", deal.getName());

		login();
		assertEquals(200, call(cb -> deals.redeem("D2", "BOOKS10", cb)).response.getStatusCode());
		assertEquals("Status 409", call(cb -> deals.redeem("D2", "BOOKS10", cb)).response.getError().getMessage());
	}
}
