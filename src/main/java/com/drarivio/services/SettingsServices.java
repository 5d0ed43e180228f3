package com.drarivio.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarivio.http.HttpResponse;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Caches the last successfully fetched settings map for synchronous lookups.
 */
public class SettingsServices extends BaseServices {
	private HashMap<String, String> mSettings;
	
	/**
	 * Retrieves the settings and caches them for getSetting(String).
	 * 
	 * @param callback	Receives the settings map, or the error response.
	 */
	public void settings(final ServiceCallbacks callback) {
		authenticate(new ServiceCallbacks() {
			@Override
			public void onRequestReturned(Object obj, HttpResponse response) {
				// An authentication error is passed on unchanged and no settings request is made.
				// A null response counts as success.
				if(response != null && response.getError() != null) {
					callback.onRequestReturned(obj, response);
					return;
				}
				
				get("settings", null, new ServiceCallbacks() {
					@Override
					public void onRequestReturned(Object obj, HttpResponse response) {
						if(response.getError() == null) {
							Type t = new TypeToken<HashMap<String, String>>() { }.getType();
							Gson g = new Gson();
							// The cache is replaced only on success, so a failed refresh keeps the
							// previous settings.
							mSettings = g.fromJson(response.getResponse(), t);
							callback.onRequestReturned(mSettings, response);
						} else {
							callback.onRequestReturned(obj, response);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Returns a cached setting value.
	 * 
	 * @throws IllegalStateException	If no settings have been retrieved yet.
	 */
	public String getSetting(String setting) throws IllegalStateException {
		// Throws until settings() has succeeded once. An unknown key returns null.
		if(mSettings == null) {
			throw new IllegalStateException("No settings have been retrieved.");
		}
		
		return mSettings.get(setting);
	}
}
