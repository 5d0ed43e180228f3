package com.drarivio.services;

import com.drarivio.entities.SecurityToken;
import com.drarivio.http.HttpDelete;
import com.drarivio.http.HttpGet;
import com.drarivio.http.HttpPost;
import com.drarivio.http.HttpPut;
import com.drarivio.http.HttpResponse;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Shared request plumbing for the API helpers. Tokens, credentials and the handler are read from
 * ServiceManager.services(), not held per instance, so every subclass instance sees the same
 * tokens.
 */
public abstract class BaseServices {
	
	/**
	 * The actual get operation for derived types.
	 * @param resource: API resource to send the request to
	 * @param parameters: dictionary of key=value pairs
	 * @param callback: callback action
	 */
	protected final void get (final String resource, final HashMap<String, String> parameters, final ServiceCallbacks callback) {
		HttpGet get = ServiceManager.services().requestHttpGet(resource, parameters);
		
		ServiceManager.services().RequestExecution(get, new ServiceCallbacks () {

			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				// The result is routed through the manager's handler. If the handler throws
				// IllegalStateException, the callback is called directly instead, so the caller
				// still receives a result.
				try {
					ServiceManager.services().getHandler().sendCompleteMessage(object, response, callback);
				}
				catch (IllegalStateException e) {
					// The rebuilt response keeps the original body, status, URL, headers and
					// status message and adds the exception as its Error, so callers that check
					// getError() treat it as a failure.
					response = new HttpResponse(response.getResponse(), response.getStatusCode(), 
							response.getUrl(), response.getHeaders(), 
							new com.drarivio.http.Error(e.toString(), Arrays.toString(e.getStackTrace())), response.getStatusMessage());
					callback.onRequestReturned(object, response);
				}
			}			
		});
	}
	
	
	/**
	 * The actual put operation for derived types.
	 * @param resource: API resource to send the request to.
	 * @param parameters: dictionary of key=value pairs
	 * @param payload= optional payload data
	 * @param callback: callback action
	 */
	protected final void put (final String resource, final HashMap<String, String> parameters, final byte[] payload, final ServiceCallbacks callback) {
		HttpPut put = ServiceManager.services().requestHttpPut(resource, parameters);
		// The payload is set as given, including null.
		put.setPayload(payload);
		
		ServiceManager.services().RequestExecution(put, new ServiceCallbacks () {

			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				try {
					ServiceManager.services().getHandler().sendCompleteMessage(object, response, callback);
				}
				catch (IllegalStateException e) {
					response = new HttpResponse(response.getResponse(), response.getStatusCode(), 
							response.getUrl(), response.getHeaders(), 
							new com.drarivio.http.Error(e.toString(), Arrays.toString(e.getStackTrace())), response.getStatusMessage());
					callback.onRequestReturned(object, response);
				}				
			}			
		});		
	}
	
	
	/**
	 * The actual post operation for derived types.
	 * @param resource: API resource to send the request to.
	 * @param parameters: dictionary of key=value pairs
	 * @param payload: optional payload data
	 * @param callback: callback action
	 */
	protected final void post (final String resource, final HashMap<String, String> parameters, final byte[] payload, final ServiceCallbacks callback) {
		HttpPost post = ServiceManager.services().requestHttpPost(resource, parameters);
		post.setPayload(payload);
		
		ServiceManager.services().RequestExecution(post, new ServiceCallbacks () {

			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				try {
					ServiceManager.services().getHandler().sendCompleteMessage(object, response, callback);
				}
				catch (IllegalStateException e) {
					response = new HttpResponse(response.getResponse(), response.getStatusCode(), 
							response.getUrl(), response.getHeaders(), 
							new com.drarivio.http.Error(e.toString(), Arrays.toString(e.getStackTrace())), response.getStatusMessage());
					callback.onRequestReturned(object, response);
				}
			}			
		});		
	}
	
	/**
	 * Same flow as get, using DELETE.
	 */
	protected final void delete (final String resource, final HashMap<String, String> parameters, final ServiceCallbacks callback) {
		HttpDelete delete = ServiceManager.services().requestHttpDelete(resource, parameters);
		
		ServiceManager.services().RequestExecution(delete, new ServiceCallbacks () {

			@Override
			public void onRequestReturned(Object object, HttpResponse response) {
				try {
					ServiceManager.services().getHandler().sendCompleteMessage(object, response, callback);
				}
				catch (IllegalStateException e) {
					response = new HttpResponse(response.getResponse(), response.getStatusCode(), 
							response.getUrl(), response.getHeaders(), 
							new com.drarivio.http.Error(e.toString(), Arrays.toString(e.getStackTrace())), response.getStatusMessage());
					callback.onRequestReturned(object, response);
				}
			}			
		});
	}
	
	/**
	 * Returns the current user's authentication token.  If none is available,
	 * an authentication request is sent.
	 * @param callback: callback action to fire when the entire authentication request is complete.
	 */
	protected final void authenticate (final ServiceCallbacks callback) {
		String username = ServiceManager.services().getUsername();
		String password = ServiceManager.services().getPassword();
		
		// Only a non-null username selects the user token; otherwise the app token is used even if
		// a user token is cached. A password on its own does not count.
		final boolean forUser = username != null;
		
		// Cached token path: no network call is made, and the callback receives the token as its
		// object with a null response. This is why callers treat a null response as success.
		if (forUser && ServiceManager.services().getUserToken() != null) {
			//A user token already exists: add it to the header context and then fire the handler.
			ServiceManager.services().addTokenHeader(ServiceManager.services().getUserToken());
			try {
				ServiceManager.services().getHandler().sendCompleteMessage(ServiceManager.services().getUserToken(), null, callback);
			} 
			catch (IllegalStateException e) {
				// Every field except the error is null, because no HTTP exchange took place.
				HttpResponse res = new HttpResponse(null, null, null, null, new com.drarivio.http.Error (e.toString(), Arrays.toString(e.getStackTrace())), null);
				callback.onRequestReturned(ServiceManager.services().getUserToken(), res);
			}
			return;
		}
		else if (!forUser && ServiceManager.services().getAppToken() != null) {
			//An app token already exists.
			//Add the token to the header context and then fire the handler.
			ServiceManager.services().addTokenHeader(ServiceManager.services().getAppToken());
			try {
				ServiceManager.services().getHandler().sendCompleteMessage(ServiceManager.services().getAppToken(), null, callback);
			} 
			catch (IllegalStateException e) {
				HttpResponse res = new HttpResponse(null, null, null, null, new com.drarivio.http.Error (e.toString(), Arrays.toString(e.getStackTrace())), null);
				callback.onRequestReturned(ServiceManager.services().getAppToken(), res);
			}
			return;
		}
		
		//Create authenticate parameters here.
		HashMap<String, String> params = new HashMap<String, String>();
		// Fresh authentication always sends the API key and platform name. Username and password
		// are added only for a user token, and the password only when it is set.
		params.put("apikey", ServiceManager.services().getAPIKey());
		params.put("platformName", "ANDROID");
		
		if (forUser) { // user credentials
			params.put("username", username);
			if (password != null) {
				params.put("password", password);
			}
		}
		
		//Execute the authentication and store the returned token.
		get("authenticate", params, new ServiceCallbacks () {

			@Override
			public void onRequestReturned(Object object,
					HttpResponse response) {
				// On success the token is cached before the callback fires, so any request started
				// from the callback finds it. On failure the object is null and nothing is cached,
				// so the next call authenticates again.
				if (response.getError() == null) {
					SecurityToken token = ServiceManager.deserializeToken(response.getResponse());
					
					if (forUser) {
						ServiceManager.services().setUserToken(token);
					} else {
						ServiceManager.services().setAppToken(token);
					}
					
					callback.onRequestReturned(token, response);
				}
				else {
					callback.onRequestReturned(null, response);
				}
			}
			
		});
	}
	
	/**
	 * Returns the shared token, which is null until authenticate has stored one.
	 */
	protected SecurityToken getUserToken() {
		return ServiceManager.services().getUserToken();
	}
	
	protected SecurityToken getAppToken() {
		return ServiceManager.services().getAppToken();
	}

}
