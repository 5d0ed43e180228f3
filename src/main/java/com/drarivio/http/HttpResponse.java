package com.drarivio.http;

import java.util.List;
import java.util.Map;

/**
 * Custom HttpResponse.
 *
 */
public class HttpResponse {

	/**
	 * If this fails on server side for any reason, this will be null.
	 * We should have already setup some default error message to pass.
	 * 
	 * Otherwise, this will be a json string that represents the data.
	 */
	private String mResponse;
	
	/**
	 * The status code from the server.
	 */
	private int mStatusCode;

    /**
     * A message to return from the HTTP Status class, could be null.
     */
    private String mStatusMessage;
	
	/**
	 * The url of this request.
	 */
	private String mUrl;
	
	/**
	 * The headers, could be null.
	 */
	private Map<String, List<String>> mHeaders;

    /**
     * An error that may occur during this request, if all goes well this is null.
     */
    private Error mError;

	/**
	 * Leaves every field null and the status code 0.
	 */
	public HttpResponse() {
		
	}
	
	/**
	 * A null status code is stored as 0, which callers see when no response arrived.
	 */
	public HttpResponse(String response, Integer statusCode, String url, 
			Map<String, List<String>> headerFields, Error error, String statusMessage) {

		mResponse = response;
		if (statusCode != null)
			mStatusCode = statusCode;
		else
			mStatusCode = 0;
		mUrl = url;
		mHeaders = headerFields;
        mError = error;
        mStatusMessage = statusMessage;
	}
	
	/**
	 * On failure this stays null; check getError first.
	 */
	public String getResponse() {
		return mResponse;
	}
	
	public int getStatusCode() {
		return mStatusCode;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public Map<String, List<String>> getHeaders() {
		return mHeaders;
	}

    public Error getError() {
        return mError;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }
	
	/**
	 * Setters are package-private, so only the request classes fill in a response after
	 * construction.
	 */
	void setResponse(String response) {
		mResponse = response;
	}
	
	void setStatusCode(int statusCode) {
		mStatusCode = statusCode;
	}
	
	void setUrl(String url) {
		mUrl = url;
	}
	
	void setHeaders(Map<String, List<String>> headers) {
		mHeaders = headers;
	}

    void setError(Error error) {
        mError = error;
    }

    void setStatusMessage(String message) {
        mStatusMessage = message;
    }

}
