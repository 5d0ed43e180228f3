/*
 * Holds one leaderboard row. Rank, username and total are all kept as strings, so a rank of 1 is
 * stored and compared as the text "1", not as a number.
 */
package com.drarivio.entities;

public class LeaderboardEntry extends AbsEntity {
	
	private String rank;
	private String username;
	private String total;
	
	public String getRank() { return this.rank; }
	public String getUsername() { return this.username; }
	public String getTotal() { return this.total; }
	
	public void setRank(String rank) { this.rank = rank; }
	public void setUsername(String username) { this.username = username; }
	public void setTotal(String total) { this.total = total; }
	
}
