package com.drarivio.http;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;
import java.util.Set;

/**
 * Class to factory HttpRequest objects
 * 
 * 
 */
public class HttpFactory {

	/**
	 * The base uri used while building Http{Get,Put,Post,Delete} objects.
	 */
	private Uri mUri;

	/**
	 * These must be set for all http request objects that we factory, normally
	 * these would be stuff like: security tokens, user/pass, etc.
	 */
	private HashMap<String, String> mHeaders;

	/**
	 * Context to check connection errors.
	 */
	private Context mContext;

    /**
     * base constructor
     * @param scheme The scheme to build the base uri with [http, https].
     * @param host The host for this base uri.
     * @param port The optional port for this base uri.
     * @param path The path associated for this base uri.
     */
	public HttpFactory(String scheme, String host, String port, String path, Context context) {

		//Context is required.
		if (context == null) 
			throw new NullPointerException("Must supply a context in HttpFactory constructor.");

        //let's disable keep alive.
        if (Build.VERSION.SDK_INT < 8) {
            // This system property applies to every HTTP connection in the process, not only to
            // requests from this factory.
            System.setProperty("http.keepAlive", "false");
        }

		Uri.Builder b = new Uri.Builder();
		b.scheme(scheme);
		// A port is appended only when non-empty, e.g. host and 8080 give host:8080.
		b.encodedAuthority(host+((port==null||"".equals(port)) ? "" : ":"+port));
		// The path is added as already encoded, so the caller must escape it.
		if (path != null) b.appendEncodedPath(path);

		mUri = b.build();
		
		// This same map is handed to every request built here, so a header change through any
		// request or through this factory affects all of them.
		mHeaders = new HashMap<String, String>();

		mContext = context;
	}
	
	/**
	 * Add a header to each request built via this object.
	 * @param field The field name to add.
	 * @param value The field value to add.
	 */
	public void addHeader(String field, String value) {
		mHeaders.put(field, value);
	}
	
	/**
	 * Remove all headers from this factory.
	 */
	public void clearHeaders() {
		mHeaders.clear();
	}
	
	/**
	 * Return the map of headers.
	 */
	public HashMap<String, String> getHeaders() {
		return mHeaders;
	}
	
	/**
	 * Build an HttpGet object.
	 * @param resource The resource string to get this at, appended to the base uri.
	 * @param params Key-value of fields to append to the URI's query.
	 */
	public HttpGet buildHttpGet(String resource, HashMap<String, String> params) {
		Uri uri = buildUponUri(resource, params);
		return new HttpGet(uri.toString(), getHeaders(), mContext);
	}
	
	/**
	 * Build an HttpPost object.
	 * @param resource The resource string to get this at, appended to the base uri.
	 * @param params Key-value of fields to append to the URI's query.
	 */
	public HttpPost buildHttpPost(String resource, HashMap<String, String> params) {
		Uri uri = buildUponUri(resource, params);
		return new HttpPost(uri.toString(), getHeaders(), mContext);
	}
	
	/**
	 * Build an HttpPut object.
	 * @param resource The resource string to get this at, appended to the base uri.
	 * @param params Key-value of fields to append to the URI's query.
	 */
	public HttpPut buildHttpPut(String resource, HashMap<String, String> params) {
		Uri uri = buildUponUri(resource, params);
		return new HttpPut(uri.toString(), getHeaders(), mContext);
	}
	
	/**
	 * Build an HttpDelete object.
	 * @param resource The resource string to get this at, appended to the base uri.
	 * @param params Key-value of fields to append to the URI's query.
	 */
	public HttpDelete buildHttpDelete(String resource, HashMap<String, String> params) {
		Uri uri = buildUponUri(resource, params);
		return new HttpDelete(uri.toString(), getHeaders(), mContext);
	}
	
	private Uri buildUponUri(String resource, HashMap<String, String> params) {
		// Each call starts from the base URI, so resources and parameters never carry over between
		// builds.
		Uri.Builder b = mUri.buildUpon();
		// A null resource or null params leaves that part of the base URI unchanged.
		if (resource != null) b.appendEncodedPath(resource);
		if (params != null) {
			Set<String> keys = params.keySet();
			// Values are encoded by appendQueryParameter and appear in HashMap iteration order,
			// not insertion order.
			for (String s : keys) {
				b.appendQueryParameter(s, params.get(s));
			}
		}
		return b.build();
	}
}
