/*
 * Holds a user's id and username as strings; the attribute map that callers use is inherited from
 * AbsEntity.
 */
package com.drarivio.entities;

public class User extends AbsEntity {
	
	private String id;
	private String username;
	
	public String getId() { return this.id; }
	public String getUsername() { return this.username; }
	
	public void setId(String id) { this.id = id; }
	public void setUsername(String username) { this.username = username; }
	
}
