/*
 * Carries a token string with a numeric expiry; the no-argument constructor leaves the token null
 * and the expiry zero, and nothing here checks the expiry.
 */
package com.drarivio.entities;

public class SecurityToken extends AbsEntity {

	private String token;
	private long tokenExpiry;
	
	public SecurityToken() {}
	
	public SecurityToken(String inToken, long inTokenExpiry) {
		this.token = inToken;
		this.tokenExpiry = inTokenExpiry;
	}
	
	public String getToken() { return this.token; }
	public long getTokenExpiry() { return this.tokenExpiry; }
	
	public void setToken(String inToken) { this.token = inToken; }
	public void setTokenExpiry(long inTokenExpiry) { this.tokenExpiry = inTokenExpiry; }
	
}
