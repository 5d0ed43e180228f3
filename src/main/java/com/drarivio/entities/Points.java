/*
 * Plain data holder for a points record with a type, a description, a total and an accumulated
 * total, all kept as strings that are never parsed, plus the inherited attribute map and JSON
 * toString.
 */
package com.drarivio.entities;

public class Points extends AbsEntity {
	
	private String type;
	private String description;
	private String total;
	private String accumulatedTotal;
	
	public String getType() { return this.type; }
	public String getDescription() { return this.description; }
	public String getTotal() { return this.total; }
	public String getAccumulatedTotal() { return this.accumulatedTotal; }
	
	public void setType(String type) { this.type = type; }
	public void setDescription(String description) { this.description = description; }
	public void setTotal(String total) { this.total = total; } 
	public void setAccumulatedTotal(String inAccumulatedTotal) { this.accumulatedTotal = inAccumulatedTotal; }
	
}
