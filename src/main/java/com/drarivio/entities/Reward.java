/*
 * Holds a reward's id, name and offer code as strings, each with a plain getter and setter and no
 * checks on the values set.
 */
package com.drarivio.entities;

public class Reward extends AbsEntity {
	
	private String id;
	private String name;
	private String offerCode;
	
	public String getId() { return this.id; }
	public String getName() { return this.name; }
	public String getOfferCode() { return this.offerCode; }
	
	public void setId(String id) { this.id = id; }
	public void setName(String name) { this.name = name; }
	public void setOfferCode(String offerCode) { this.offerCode = offerCode; }
	
}
