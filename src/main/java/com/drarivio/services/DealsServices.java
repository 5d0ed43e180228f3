package com.drarivio.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarivio.entities.Deal;
import com.drarivio.http.HttpResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helper class to get Deals
 */
public class DealsServices extends BaseServices {
	
	/**
	 * Gets all the <i>Deals</i> associated with the account
	 */
	public void deals (final ServiceCallbacks callback) {
		//Authenticate with the applications API key.  When there is no username and password given to the API,
		//the application token is returned.
		authenticate (new ServiceCallbacks () {

			// The outer callback ignores its object and response, including any error; only the
			// nested authenticate decides whether the request is sent. When the first call stored
			// a token, the nested call finds it cached and reports a null response.
			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				
				//Authenticate the request.  When there is a username given, the user token is returned.
				authenticate (new ServiceCallbacks () {

					@Override
					public void onRequestReturned(Object object, HttpResponse response) {
						// A null response here means a cached token was used, which counts as
						// success.
						if (response != null && response.getError() != null) {
							callback.onRequestReturned(object, response);
						}
						else {
							DealsServices.this.get("deals", null, new ServiceCallbacks () {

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
		});
	}
	
	/**
	 * Gets the deal with the specified <i>id</i>
	 * @param id: deal id
	 * @param callback: called when the request is fulfilled
	 */
	public void deal (final String id, final ServiceCallbacks callback) {
		authenticate (new ServiceCallbacks () {

			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				if (response != null && response.getError() != null) {
					callback.onRequestReturned(object, response);
				} 
				else {
					// For example, id "42" gives the resource "deals/42".
					DealsServices.this.get(String.format("deals/%s", id), null, new ServiceCallbacks () {

						@Override
						public void onRequestReturned(Object object, HttpResponse response) {
							if (response.getError() != null) {
								callback.onRequestReturned(object, response);
							}
							else {
								callback.onRequestReturned(deserialize(response.getResponse()), response);
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * Gets all <i>Deals</i> for the specified <i>Location</i>.
	 * @param id: <i>Location</i> Id
	 * @param callback: called when the request is fulfilled
	 */
	public void dealsForLocation (final String id, final ServiceCallbacks callback) {
		authenticate (new ServiceCallbacks () {

			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				if (response != null && response.getError() != null) {
					callback.onRequestReturned(object, response);
				}
				else {
					DealsServices.this.get(String.format("locations/%s/deals", id), null, new ServiceCallbacks () {

						@Override
						public void onRequestReturned(Object object, HttpResponse response) {
							if (response.getError() != null) {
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
	 * Redeem the specified <i>Deal</i>.
	 * @param id: <i>Deal</i> id
	 * @param offercode: <i>Deal</i> offercode
	 * @param callback: called when the request is fulfilled
	 */
	public void redeem (final String id, final String offercode, final ServiceCallbacks callback) {
		authenticate (new ServiceCallbacks () {

			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				if (response != null && response.getError() !=null) {
					callback.onRequestReturned(object, response);
				}
				else {
					HashMap<String, String> params = new HashMap<String, String>();
					// The key is offerCode with a capital C, although the argument is named
					// offercode. The value is put even when null.
					params.put("offerCode", offercode);
					// PUT with no body; the raw result is passed through without decoding it into
					// a Deal.
					DealsServices.this.put(String.format("deals/%s/redeem", id), params, null, new ServiceCallbacks () {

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
	 * Deserializes json into a <i>Deal</i> object.
	 * @param json
	 * @return
	 */
	private Deal deserialize (String json) {
		Gson g = new Gson();
		
		// Decodes a single object; null or empty JSON yields null.
		return g.fromJson(json, Deal.class);
	}
	
	/**
	 * Deserializes json into a generic list of <i>Deal</i> objects.
	 * @param json
	 * @return
	 */
	private ArrayList<Deal> deserializeArray (String json) {
		Gson g = new Gson();
		
		// The anonymous TypeToken subclass keeps the Deal element type through erasure, so Gson
		// builds Deal objects rather than maps.
		Type t = new TypeToken<ArrayList<Deal>> () {
			
		}.getType();
		
		return g.fromJson(json, t);
	}
	
}
