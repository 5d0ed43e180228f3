/*
 * Checks EventServices queries against the server's fixed events: by type with a live flag, by
 * parent event, by location, by media, and a single fetch by id.
 */
package com.drarivio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarivio.entities.Event;

import org.junit.Test;

public class EventServicesTest extends ServicesTestBase {

	@Test
	public void events() {
		EventServices events = ServiceManager.services().events();
		assertEquals("E1", ids(call(cb -> events.events("festival", true, cb)).object, Event::getId));
		// No live concert exists, so this call yields an empty list, which ids joins into the
		// empty string; the query below with live set to false finds E2.
		assertEquals("", ids(call(cb -> events.events("concert", true, cb)).object, Event::getId));
		assertEquals("E2", ids(call(cb -> events.events("concert", false, cb)).object, Event::getId));
		assertEquals("E2", ids(call(cb -> events.subEvents("E1", cb)).object, Event::getId));
		assertEquals("E1,E2", ids(call(cb -> events.eventsForLocation("L2", cb)).object, Event::getId));
		assertEquals("E3", ids(call(cb -> events.eventsForMedia("M3", cb)).object, Event::getId));
		Event event = (Event) call(cb -> events.event("E1", cb)).object;
		assertEquals("Summer Festival", event.getName());
		assertTrue(event.isLive());
	}
}
