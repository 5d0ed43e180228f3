/*
 * Holds an event's id, name, type and live flag. The flag is a primitive boolean, so it reads
 * false until it is set, while the string fields start as null.
 */
package com.drarivio.entities;

public class Event extends AbsEntity {
	
	private String id;
	private String name;
	private String type;
	private boolean live;
	
	public String getId() { return this.id; }
	public String getName() { return this.name; }
	public String getType() { return this.type; }
	public boolean isLive() { return this.live; }
	
	public void setId(String id) { this.id = id; }
	public void setName(String name) { this.name = name; }
	public void setType(String type) { this.type = type; }
	public void setLive(boolean live) { this.live = live; }
	
}
