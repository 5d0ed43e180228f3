/*
 * Base for JSON-backed entities: keeps an optional string-to-string attribute map and renders the
 * whole object as JSON through Gson, subclass fields included.
 */
package com.drarivio.entities;

import com.google.gson.Gson;

import java.util.HashMap;

public abstract class AbsEntity {

	private HashMap<String, String> attributes;
	
	public HashMap<String, String> getAttributes() {
		return this.attributes;
	}
	
	public String getAttribute(String name) {
		// A null name fails fast, while an unset map returns null instead of throwing.
		if (name == null) throw new NullPointerException("Passed null name for getAttribute");
		if (this.attributes != null)
			return this.attributes.get(name);
		return null;
	}
	
	public void setAttributes(HashMap<String, String> attributes) {
		this.attributes = attributes;
	}
	
	/**
	 * Print the json
	 */
    @Override
    public String toString() {
    	Gson g = new Gson();
    	return g.toJson(this);
    }
	
}
