/*
 * Fetches Event data from the remote API, one event or lists of events, filtered by type, parent
 * event, location or media. Each public method calls the inherited authenticate first. Only inside
 * its callback, and only if no error came back, does it send a GET through the inherited get
 * helper. The Gson-parsed Event or list of Events then goes to the caller's callback together with
 * the HTTP response. Every call returns at once, and results arrive later through
 * ServiceCallbacks.
 */
package com.drarivio.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarivio.entities.Event;
import com.drarivio.http.HttpResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Encapsulates retrieving Event related infomation.
 */
public class EventServices extends BaseServices {
	
	/**
	 * Gets events for the current account
	 * @param type - type of events to get
	 * @param live - only include live events
	 * @param callback
	 */
	public void events (final String type, final boolean live, final ServiceCallbacks callback) {
		// authenticate reuses a stored user or app token when one exists and otherwise requests
		// and stores one; the GET below is sent only from inside its callback, so it always
		// follows authentication.
		authenticate (new ServiceCallbacks() {
			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				// The response can be null because authenticate reports a reused token with a null
				// response; only a response carrying an error stops the request and reaches the
				// caller unchanged.
				if (response != null && response.getError() != null) {
					callback.onRequestReturned(object, response);
				}
				else {
					HashMap<String, String> params = new HashMap<String, String>();
					// HashMap accepts a null value, so a null type still creates the type key.
					params.put("type", type);
					// String.valueOf turns the flag into the text "true" or "false" for the
					// liveOnly parameter.
					params.put("liveOnly", String.valueOf(live));
					EventServices.this.get("events", params, new ServiceCallbacks () {

						@Override
						public void onRequestReturned(Object object, HttpResponse response) {
							callback.onRequestReturned(deserializeArray(response.getResponse()), response);
						}
					});
				}
			}
		});
		
	}
	
	/**
	 * Gets the sub events associated with the event.
	 * @param id: id of the event to get sub events for
	 * @param callback
	 */
	public void subEvents (final String id, final ServiceCallbacks callback) {
		authenticate (new ServiceCallbacks () {

			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				if (response != null && response.getError() != null) {
					callback.onRequestReturned(object, response);
				}
				else {
					// The id is placed straight into the path, e.g. id "42" gives
					// events/42/events.
					EventServices.this.get(String.format("events/%s/events", id), null, new ServiceCallbacks () {

						@Override
						public void onRequestReturned(Object object, HttpResponse response) {
							// An error response goes to the caller with the object from get, and
							// no parsing is attempted; only a response without an error has its
							// body parsed into a list.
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
	 * Gets Events for the specified location
	 * @param id - id of the location to get events for
	 * @param callback
	 */
	public void eventsForLocation (final String id, final ServiceCallbacks callback) {
		authenticate (new ServiceCallbacks() {
			
			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				if (response != null && response.getError() != null) {
					callback.onRequestReturned(object, response);
				}
				else {
					EventServices.this.get(String.format("locations/%s/events", id), null, new ServiceCallbacks() {
						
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
	 * Gets the Events linked to the media with the given id through media/{id}/events, following
	 * the same authenticate-then-GET flow as the other lookups.
	 */
	public void eventsForMedia (final String id, final ServiceCallbacks callback) {
		authenticate (new ServiceCallbacks() {
			
			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				if (response != null && response.getError() != null) {
					callback.onRequestReturned(object, response);
				}
				else {
					EventServices.this.get(String.format("media/%s/events", id), null, new ServiceCallbacks() {
						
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
	 * Gets the specified event.
	 * @param id - event to get
	 * @param callback
	 */
	public void event (final String id, final ServiceCallbacks callback) {
		authenticate (new ServiceCallbacks() {

			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				if (response != null && response.getError() != null) {
					callback.onRequestReturned(object, response);
				}
				else {
					EventServices.this.get(String.format("events/%s", id), null, new ServiceCallbacks() {

						@Override
						public void onRequestReturned(Object object, HttpResponse response) {
							// The body is parsed as one Event, not a list, because events/{id}
							// names a single event.
							callback.onRequestReturned(deserialize(response.getResponse()), response);
						}
					});
				}
			}			
		});
	}
	
	private ArrayList<Event> deserializeArray (String json) {
		Gson g = new Gson();
		// The anonymous TypeToken subclass keeps the generic element type that erasure would drop,
		// so Gson builds Event objects for each array element instead of generic maps.
		Type t = new TypeToken<ArrayList<Event>> () {
			
		}.getType();
		
		return g.fromJson(json, t);
	}
	
	private Event deserialize (String json) {
		Gson g = new Gson();
		
		// Maps a single JSON object onto Event by its class.
		return g.fromJson(json, Event.class);
	}
}
