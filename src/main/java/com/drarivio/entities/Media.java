/*
 * Holds a media item's id, name and url as strings; the url is stored as given, with no parsing or
 * validation.
 */
package com.drarivio.entities;

public class Media extends AbsEntity {
	
	private String id;
	private String name;
	private String url;
	
	public String getId() { return this.id; }
	public String getName() { return this.name; }
	public String getUrl() { return this.url; }
	
	public void setId(String id) { this.id = id; }
	public void setName(String name) { this.name = name; }
	public void setUrl(String url) { this.url = url; }
	
}
