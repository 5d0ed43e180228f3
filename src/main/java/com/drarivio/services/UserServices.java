/*
 * Turns User objects and ids into calls on the user endpoints: register, fetch, create id, update,
 * existence check, and adding or removing a device. Every public method first calls authenticate.
 * Only a non-null response carrying an error stops the chain, and that response goes to the
 * caller's callback unchanged. Otherwise the method sends its request through the inherited get,
 * post, put or delete helpers. Request bodies come from params, which flattens a User into string
 * pairs; responses are parsed with Gson.
 */
package com.drarivio.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarivio.entities.User;
import com.drarivio.http.HttpResponse;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Set;

public class UserServices extends BaseServices {
	
	public void registerUser(final User user, final ServiceCallbacks callback) {
		authenticate(new ServiceCallbacks() {
			@Override
			public void onRequestReturned(Object obj, HttpResponse response) {
				// A null response from authenticate counts as success here, just like a response
				// with no error; only an error skips the request.
				if(response != null && response.getError() != null) {
					callback.onRequestReturned(obj, response);
					return;
				}
				
				// The body is the flattened map from params, and the result goes back to the
				// caller unchanged.
				post("users", params(user), null, new ServiceCallbacks() {
					@Override
					public void onRequestReturned(Object obj, HttpResponse response) {
						callback.onRequestReturned(obj, response);
					}
				});
			}
		});
	}
	
	public void getUser(final String username, final ServiceCallbacks callback) {
		authenticate(new ServiceCallbacks() {
			@Override
			public void onRequestReturned(Object obj, HttpResponse response) {
				if(response != null && response.getError() != null) {
					callback.onRequestReturned(obj, response);
					return;
				}
				
				get(String.format("users/%s", username), null, new ServiceCallbacks() {
					@Override 
					public void onRequestReturned(Object obj, HttpResponse response) {
						if(response.getError() == null) {
							// On success the body is parsed into a User, which becomes the
							// callback's object; on error the incoming obj is passed on unchanged.
							User u = deserialize(response.getResponse());
							callback.onRequestReturned(u, response);
						} else {
							callback.onRequestReturned(obj, response);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Requests a new id; the callback receives the "UUID" value of the response.
	 */
	public void createId(final ServiceCallbacks callback) {
		authenticate(new ServiceCallbacks() {
			@Override
			public void onRequestReturned(Object obj, HttpResponse response) {
				if(response != null && response.getError() != null) {
					callback.onRequestReturned(obj, response);
					return;
				}
				
				get("users/createId", null, new ServiceCallbacks() {
					public void onRequestReturned(Object obj, HttpResponse response) {
						if(response.getError() == null) {
							Gson g = new Gson();
							Type t = new TypeToken<HashMap<String,Object>>() { }.getType();
							HashMap<String, String> map = g.fromJson(response.getResponse(), t);
							// Only the "UUID" entry is handed back and other keys are dropped, so
							// a body without that key gives the callback null.
							obj = map.get("UUID");
							callback.onRequestReturned(obj, response);
						} else {
							callback.onRequestReturned(obj, response);
						}
					}
				});
			}
		});
	}
	
	public void updateUser(final User user, final ServiceCallbacks callback) {
		// Checked before authenticate, so a missing username fails at once on the caller's thread
		// and no request is sent.
		if(user.getUsername() == null) {
			throw new NullPointerException("Null username in updateUser");
		}
		
		authenticate(new ServiceCallbacks() {
			@Override
			public void onRequestReturned(Object obj, HttpResponse response) {
				if(response != null && response.getError() != null) {
					callback.onRequestReturned(obj, response);
					return;
				}
				
				HashMap<String, String> map = params(user);
				// The username is already in the path, so it is left out of the body. An attribute
				// that was flattened under the key "username" is dropped with it.
				map.remove("username");
				
				put(String.format("users/%s", user.getUsername()), map, null, callback);
			}
		});
	}
	
	public void exists(final HashMap<String, String> params, final ServiceCallbacks callback) {
		authenticate(new ServiceCallbacks() {
			@Override
			public void onRequestReturned(Object obj, HttpResponse response) {
				if(response != null && response.getError() != null) {
					callback.onRequestReturned(obj, response);
					return;
				}
				
				get("users/exists", params, callback);
			}
		});
	}
	
	/**
	 * Associates a deviceId with a username.
	 * 
	 * @param username
	 * @param deviceId
	 * @param callback
	 */
	public void addDevice(final String username, final String deviceId, final ServiceCallbacks callback) {
		authenticate(new ServiceCallbacks() {
			@Override
			public void onRequestReturned(Object obj, HttpResponse response) {
				if(response != null && response.getError() != null) {
					callback.onRequestReturned(obj, response);
					return;
				}
				
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("deviceId", deviceId);
				
				// PUT on the device sub-resource adds the mapping; removeDevice uses the same path
				// with DELETE.
				put(String.format("users/%s/device", username), params, null, callback);
			}
		});
	}
	
	/**
	 * Removes a deviceId mapping, from a username.
	 * 
	 * @param username
	 * @param deviceId
	 * @param callback
	 */
	public void removeDevice(final String username, final String deviceId, final ServiceCallbacks callback) {
		authenticate(new ServiceCallbacks() {
			@Override
			public void onRequestReturned(Object obj, HttpResponse response) {
				if(response != null && response.getError() != null) {
					callback.onRequestReturned(obj, response);
					return;
				}
				
				HashMap<String,String> params = new HashMap<String, String>();
				params.put("deviceId", deviceId);
				
				delete(String.format("users/%s/device", username), params, callback);
			}
		});
	}
	
	/**
	 * This method converts the passed User object to a Hash map that will be properly composed to
	 * be sent on the request object.
	 * 
	 * @param user	The user to be converted.
	 * @return		A hash map with the composed user attributes.
	 */
	private HashMap<String, String> params (User user) {
		Gson g = new Gson();
		Type t = new TypeToken<HashMap<String, Object>>() { }.getType();
		// Serializing to JSON and back turns the User's fields into map entries. Gson skips null
		// fields by default, so unset fields send nothing.
		String json = g.toJson(user, User.class);
		HashMap<String, String> map = g.fromJson(json, t);
		
		map.remove("attributes");
		// The nested attributes map and the id are dropped before the attributes are copied in as
		// top-level keys.
		map.remove("id");
		
		if(user.getAttributes() != null) {
			Set<String> keys = user.getAttributes().keySet();
		
			for(String key : keys) {
				// An attribute wins over a field of the same name. For example, username "a" with
				// attributes {"color":"red"} yields {"username":"a","color":"red"}.
				map.put(key, user.getAttributes().get(key));
			}
		}
		
		return map;
	}
	
	private User deserialize(String response) {
		Gson g = new Gson();
		return g.fromJson(response, User.class);
	}
}
