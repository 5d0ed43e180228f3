/*
 * Checks RewardsServices: the fixed catalogue, the lists by location and by user, and the
 * purchase-then-redeem flow. In that flow a wrong offer code gives 400, the right one gives 200,
 * and a repeat redeem gives 409.
 */
package com.drarivio.services;

import static org.junit.Assert.assertEquals;

import com.drarivio.entities.Reward;

import org.junit.Test;

public class RewardsServicesTest extends ServicesTestBase {

	@Test
	public void rewards() {
		RewardsServices rewards = ServiceManager.services().rewards();
		assertEquals("R1,R2", ids(call(cb -> rewards.rewards(cb)).object, Reward::getId));
		assertEquals("R2", ids(call(cb -> rewards.rewardsForLocation("L1", cb)).object, Reward::getId));
		Reward reward = (Reward) call(cb -> rewards.reward("R1", cb)).object;
		assertEquals("Free festival ticket", reward.getName());
		assertEquals("TICKET1", reward.getOfferCode());
		String username = login();
		// Given a username, rewards lists what that user holds, so a fresh user gets an empty list
		// and ids returns "".
		assertEquals("", ids(call(cb -> rewards.rewards(username, cb)).object, Reward::getId));
	}

	@Test
	public void purchaseAndRedeem() {
		RewardsServices rewards = ServiceManager.services().rewards();
		String username = login();
		assertEquals(200, call(cb -> rewards.purchaseReward("R1", cb)).response.getStatusCode());
		assertEquals("R1", ids(call(cb -> rewards.rewards(username, cb)).object, Reward::getId));

		// A wrong code leaves the reward unredeemed, so the correct code still succeeds right
		// after it.
		assertEquals(400, call(cb -> rewards.redeemReward("R1", "WRONG", cb)).response.getStatusCode());
		assertEquals(200, call(cb -> rewards.redeemReward("R1", "TICKET1", cb)).response.getStatusCode());
		assertEquals("Status 409", call(cb -> rewards.redeemReward("R1", "TICKET1", cb)).response.getError().getMessage());
	}
}
