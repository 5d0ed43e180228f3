/*
 * Holds a location's id, name, type, zipcode and coordinates, every one of them as a string with a
 * plain getter and setter.
 */
package com.drarivio.entities;

public class Location extends AbsEntity {
	
	private String id;
	private String name;
	private String type;
	private String zipcode;
	/**
	 * Latitude and longitude stay as text, such as "37.7749", so nothing here parses them or
	 * checks their range; code that works with them as numbers must convert them first.
	 */
	private String latitude;
	private String longitude;
	
	public String getId() { return this.id; }
	public String getName() { return this.name; }
	public String getType() { return this.type; }
	public String getZipcode() { return this.zipcode; }
	public String getLatitude() { return this.latitude; }
	public String getLongitude() { return this.longitude; }
	
	public void setId(String id) { this.id = id; }
	public void setName(String name) { this.name = name; }
	public void setType(String type) { this.type = type; }
	public void setZipcode(String zipcode) { this.zipcode = zipcode; }
	public void setLatitude(String latitude) { this.latitude = latitude; }
	public void setLongitude(String longitude) { this.longitude = longitude; }
	
}
