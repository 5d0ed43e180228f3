/*
 * Looks up Location data from the remote API, either by search filters, by id, or by the event,
 * reward or deal the locations belong to. Each public method authenticates first through
 * BaseServices. Then, if no error came back, it sends a GET through the inherited helper. The
 * Gson-parsed Location or list of Locations goes to the caller's callback along with the HTTP
 * response. Errors from either step are forwarded without parsing, and results always arrive
 * asynchronously through ServiceCallbacks.
 */
package com.drarivio.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarivio.entities.Location;
import com.drarivio.http.HttpResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Encapuslates locations API services.
 */
public class LocationServices extends BaseServices {
	/**
	 * Searches locations using optional filters, all passed as strings; each one is sent only when
	 * non-null, so passing nulls for all of them requests locations with no query parameters.
	 */
	public void locations (final String type, final String postalcode, final String latitude, final String longitude, final String radius, final ServiceCallbacks callback) {
		authenticate (new ServiceCallbacks () {

			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				// A null response means authenticate reused a stored token, so it counts as
				// success and the search proceeds.
				if (response != null && response.getError() != null) {
					callback.onRequestReturned(object, response);
				}
				else {
					HashMap<String, String> params = new HashMap<String, String>();
					// For example, type "store", postalcode "12345" and the rest null build
					// {type=store, zipcode=12345}.
					if (type != null) {
						params.put("type", type);
					}
					if (postalcode != null) {
						// The postal code is sent under the key zipcode, not postalcode.
						params.put("zipcode", postalcode);
					}
					if (latitude != null) {
						params.put("latitude", latitude);
					}
					if (longitude != null) {
						params.put("longitude", longitude);
					}
					if (radius != null) {
						params.put("radius", radius);
					}
					
					LocationServices.this.get("locations", params, new ServiceCallbacks () {

						@Override
						public void onRequestReturned(Object object,
								HttpResponse response) {
							// On error the caller gets the object delivered by get and the
							// error-bearing response; otherwise the body is parsed into a list of
							// Location.
							if (response != null && response.getError() != null) {
								callback.onRequestReturned(object, response);
							}
							else {
								callback.onRequestReturned(deserializeArray(response.getResponse()), response);
							}
						}
					});
				}
			}
			
		});
	}
	
	/**
	 * Gets the <c>Locations</c> for the specified event.
	 * @param id
	 * @param callback
	 */
	public void locationsForEvent (final String id, final ServiceCallbacks callback) {
		authenticate (new ServiceCallbacks() {

			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				if (response != null && response.getError() != null) {
					callback.onRequestReturned(object, response);
				}
				else {
					// The id goes into the path through String.format, which writes a null id as
					// the text null; only location checks for null first.
					LocationServices.this.get(String.format("events/%s/locations", id), null, new ServiceCallbacks () {

						@Override
						public void onRequestReturned(Object object,
								HttpResponse response) {
							if (response != null && response.getError() != null) {
								callback.onRequestReturned(object, response);
							}
							else {
								callback.onRequestReturned(deserializeArray(response.getResponse()), response);
							}
						}
						
					});
				}
			}
		});
	}
	
	/**
	 * Gets all <c>Locations</c> for the specified reward
	 * @param id
	 * @param callback
	 */
	public void locationsForReward (final String id, final ServiceCallbacks callback) {
		authenticate (new ServiceCallbacks () {
			
			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				if (response != null && response.getError() != null) {
					callback.onRequestReturned(object, response);
				}
				else {
					// Same flow as locationsForEvent, but against rewards/{id}/locations.
					LocationServices.this.get(String.format("rewards/%s/locations", id), null, new ServiceCallbacks () {

						@Override
						public void onRequestReturned(Object object,
								HttpResponse response) {
							if (response != null && response.getError() != null) {
								callback.onRequestReturned(object, response);
							}
							else {
								callback.onRequestReturned(deserializeArray(response.getResponse()), response);
							}
						}
						
					});
				}
			}
		});
	}
	
	/**
	 * Gets locations for the specified <c>Deal</c>
	 * @param id
	 * @param callback
	 */
	public void locationsForDeal (final String id, final ServiceCallbacks callback) {
		authenticate (new ServiceCallbacks() {

			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				if (response != null && response.getError() != null) {
					callback.onRequestReturned(object, response);
				}
				else {
					// Same flow again, against deals/{id}/locations.
					LocationServices.this.get(String.format("deals/%s/locations", id), null, new ServiceCallbacks() {

						@Override
						public void onRequestReturned(Object object, HttpResponse response) {
							if (response != null && response.getError() != null) {
								callback.onRequestReturned(object, response);
							}
							else {
								callback.onRequestReturned(deserializeArray(response.getResponse()), response);
							}
						}
						
					});
				}
			}
		});
	}
	
	/**
	 * Gets the <c>Location</c> for the specified id.
	 * @param id
	 * @param callback
	 */
	public void location (final String id, final ServiceCallbacks callback) {
		// The check runs before authenticating, so a null id throws on the calling thread and no
		// token lookup or request takes place.
		if (id == null) {
			throw new NullPointerException("Null id on getLocation");
		}
		
		authenticate (new ServiceCallbacks() {
			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				if (response != null && response.getError() != null) {
					callback.onRequestReturned(object, response);
				}
				else {
					LocationServices.this.get(String.format("locations/%s", id), null, new ServiceCallbacks() {

						@Override
						public void onRequestReturned(Object object, HttpResponse response) {
							if (response != null && response.getError() != null) {
								callback.onRequestReturned(object, response);
							}
							else {
								// The body is parsed as one Location, because locations/{id} names
								// a single location.
								callback.onRequestReturned(deserialize(response.getResponse()), response);
							}
						}						
					});
				}
			}
		});
	}
	
	private ArrayList<Location> deserializeArray (String response) {
		Gson g = new Gson();
		
		// The anonymous TypeToken subclass keeps the ArrayList<Location> element type past
		// erasure, so Gson builds Location objects rather than generic maps.
		Type t = new TypeToken<ArrayList<Location>>(){}.getType();
		
		return g.fromJson(response, t);
	}
	
	private Location deserialize (String response) {
		Gson g = new Gson();
		
		// Maps a single JSON object onto Location by its class.
		return g.fromJson(response, Location.class);
	}
}
