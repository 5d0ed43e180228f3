/*
 * Checks MediaServices: listing all media, filtering by location and by event, and fetching one
 * item with media(id, cb), the overload that takes an id. The item's name and url are read back as
 * strings.
 */
package com.drarivio.services;

import static org.junit.Assert.assertEquals;

import com.drarivio.entities.Media;

import org.junit.Test;

public class MediaServicesTest extends ServicesTestBase {

	@Test
	public void media() {
		MediaServices media = ServiceManager.services().media();
		assertEquals("M1,M2,M3", ids(call(cb -> media.media(cb)).object, Media::getId));
		assertEquals("M1,M2", ids(call(cb -> media.mediaForLocation("L2", cb)).object, Media::getId));
		assertEquals("M3", ids(call(cb -> media.mediaForEvent("E3", cb)).object, Media::getId));
		Media item = (Media) call(cb -> media.media("M2", cb)).object;
		assertEquals("Concert clip", item.getName());
		assertEquals("http://media.sandbox.invalid/concert.mp4", item.getUrl());
	}
}
