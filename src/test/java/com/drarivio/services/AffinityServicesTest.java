/*
 * Exercises AffinityServices through the shared ServiceManager, awaiting each call with the base
 * class's call helper. The leaderboard test uses a fresh type on each run, so only its two newly
 * logged-in users appear on the board. The points test checks how positive and negative amounts
 * add up for each type.
 */
package com.drarivio.services;

import static org.junit.Assert.assertEquals;

import com.drarivio.entities.Affinity;
import com.drarivio.entities.LeaderboardEntry;
import com.drarivio.entities.Points;

import org.junit.Test;

import java.util.List;
import java.util.UUID;

public class AffinityServicesTest extends ServicesTestBase {

	@Test
	public void affinitiesAndLeaderboard() {
		AffinityServices affinities = ServiceManager.services().affinities();
		assertEquals("A1,A2,A3", ids(call(cb -> affinities.affinities(cb)).object, Affinity::getId));

		// A random type keeps scores from earlier runs off this board, so the expected order
		// involves only the two users below.
		String type = "laps-" + UUID.randomUUID();
		String first = login();
		call(cb -> affinities.setPoints(first, type, null, "5", cb));
		String second = login();
		call(cb -> affinities.setPoints(second, type, null, "8", cb));

		List<?> board = (List<?>) call(cb -> affinities.leaderboard(type, null, cb)).object;
		// The higher total ranks first: second scored 8 and first scored 5, so second leads with
		// rank 1.
		assertEquals(second + "," + first, ids(board, LeaderboardEntry::getUsername));
		LeaderboardEntry top = (LeaderboardEntry) board.get(0);
		assertEquals("1", top.getRank());
		assertEquals("8", top.getTotal());
		assertEquals(second, ids(call(cb -> affinities.leaderboard(type, "1", cb)).object, LeaderboardEntry::getUsername));
	}

	@Test
	public void points() {
		AffinityServices affinities = ServiceManager.services().affinities();
		String username = login();
		assertEquals(200, call(cb -> affinities.setPoints(username, "steps", "Steps walked", "30", cb)).response.getStatusCode());
		// The negative amount lowers the total but not the accumulated total, so 30 followed by
		// -10 leaves a total of 20 and an accumulated total of 30.
		call(cb -> affinities.setPoints(username, "steps", null, "-10", cb));
		call(cb -> affinities.setPoints(username, "visits", null, "2", cb));

		List<?> points = (List<?>) call(cb -> affinities.points(username, "steps", cb)).object;
		assertEquals(1, points.size());
		Points steps = (Points) points.get(0);
		assertEquals("Steps walked", steps.getDescription());
		assertEquals("20", steps.getTotal());
		assertEquals("30", steps.getAccumulatedTotal());
		assertEquals("steps,visits", ids(call(cb -> affinities.points(username, null, cb)).object, Points::getType));
	}
}
