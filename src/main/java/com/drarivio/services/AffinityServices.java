package com.drarivio.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarivio.entities.Affinity;
import com.drarivio.entities.LeaderboardEntry;
import com.drarivio.entities.Points;
import com.drarivio.http.HttpResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Encapsulates the Drarivio Affinities API.
 */
public class AffinityServices extends BaseServices {
	
	/**
	 * Gets all of the Affinities that a user is connected to.
	 * @param callback
	 */
	public void affinities (final ServiceCallbacks callback) {
		// Every request here is nested inside authenticate, so it is sent only after a token has
		// been reused from the cache or freshly fetched.
		authenticate (new ServiceCallbacks () {

			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				// authenticate passes a null response when it reuses a cached token, so null means
				// success here; only a non-null response that carries an error stops the request.
				if (response != null && response.getError() != null) {
					callback.onRequestReturned(object, response);
				}
				else {
					AffinityServices.this.get("affinities", null, new ServiceCallbacks () {

						@Override
						public void onRequestReturned(Object object, HttpResponse response) {
							if (response.getError() != null) {
								callback.onRequestReturned(object, response);
							}
							else {
								// An empty or null body makes Gson return null rather than an
								// empty list, so the callback can receive null on success.
								callback.onRequestReturned(deserializeArray(response.getResponse()), response);
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * Reads data from the Leaderboard.
	 * @param type:- points type for the specified Leaderboard
	 * @param limit:- limit the number of leaderboard items
	 * @param callback
	 */
	public void leaderboard (final String type, final String limit, final ServiceCallbacks callback) {
		authenticate (new ServiceCallbacks () {

			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				if (response != null && response.getError() != null) {
					callback.onRequestReturned(object, response);
				}
				else {
					// Only non-null arguments become query parameters, so null for type or limit
					// leaves that parameter out entirely instead of sending an empty value.
					HashMap<String, String> params = new HashMap<String, String>();
					if (type != null) {
						params.put("type", type);
					}
					if (limit  != null) {
						params.put("limit", limit);
					}
					AffinityServices.this.get("leaderboard", params, new ServiceCallbacks () {

						@Override
						public void onRequestReturned(Object object, HttpResponse response) {
							if (response.getError() != null) {
								callback.onRequestReturned(object, response);
							}
							else {
								callback.onRequestReturned(deserializeLeaderboard(response.getResponse()), response);
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * Gets the Points for a specified user.
	 * @param username: The username whose points are to be acquired.
	 * @param type: The points type.
	 * @param callback
	 */
	public void points (final String username, final String type, final ServiceCallbacks callback) {
		authenticate (new ServiceCallbacks () {

			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				if (response != null && response.getError() != null) {
					callback.onRequestReturned(object, response);
				}
				else {
					HashMap<String, String> params = new HashMap<String, String>();
					if (type != null) {
						// The points type goes out under the key pointTypeName, not type as in
						// leaderboard.
						params.put("pointTypeName", type);
					}
					// For example, username "u1" gives the resource "users/u1/points".
					AffinityServices.this.get(String.format("users/%s/points", username), params, new ServiceCallbacks () {

						@Override
						public void onRequestReturned(Object object, HttpResponse response) {
							if (response.getError() != null) {
								callback.onRequestReturned(object, response);
							}
							else {
								callback.onRequestReturned(deserializePoints(response.getResponse()), response);
							}	
						}
						
					});
				}
			}
		});
	}
	
	/*
	 * Sets points for the user for the specified point type.  The set points action does not deserialize the points response.
	 */
	public void setPoints (final String username, final String pointTypeName, final String totalTypeName, final String points, final ServiceCallbacks callback) {
		authenticate (new ServiceCallbacks () {

			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				if (response != null && response.getError() != null) {
					callback.onRequestReturned(object, response);
				}
				else {
					// pointTypeName and points are always put into the map, even when null; only
					// totalTypeName is left out when null.
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("pointTypeName", pointTypeName);

					if (totalTypeName != null) {
						params.put("totalTypeName", totalTypeName);
					}
					params.put("points", points);

					// Same resource as points, but sent with PUT and no payload; the raw result is
					// passed straight through without decoding.
					AffinityServices.this.put(String.format("users/%s/points", username), params, null, new ServiceCallbacks () {

						@Override
						public void onRequestReturned(Object object, HttpResponse response) {
							callback.onRequestReturned(object, response);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Deserializes json into a generic list of <i>Affinity</i>.
	 * @param json: (String) Json that should contain an array of <i>Affinity</i> objects.
	 * @return: generic list of <i>Affinity</i>
	 */
	private ArrayList<Affinity> deserializeArray (String json) {
		Gson g = new Gson();
		// The anonymous TypeToken subclass keeps the ArrayList<Affinity> element type that erasure
		// would otherwise drop, so Gson builds Affinity objects instead of generic maps.
		Type t = new TypeToken<ArrayList<Affinity>> () {

		}.getType();
		
		return g.fromJson(json, t);
	}
	
	/**
	 * Deserializes leaderboard entries from json.
	 * @param json: Json containing an array of leaderboard entries.
	 * @return: returns a generic list of <i>LeaderBoardEntry</i>
	 */
	private ArrayList<LeaderboardEntry> deserializeLeaderboard (String json) {
		Gson g = new Gson();
		Type t = new TypeToken<ArrayList<LeaderboardEntry>> () {
			
		}.getType();
		
		return g.fromJson(json, t);
	}
	
	/**
	 * Deserializes points from json.
	 * @param json: Json containing an array of points
	 * @return: returns a generic list of <i>Points</i>
	 */
	private ArrayList<Points> deserializePoints (String json) {
		Gson g = new Gson();
		Type t = new TypeToken<ArrayList<Points>> () {
			
		}.getType();
		
		return g.fromJson(json, t);
	}
}
