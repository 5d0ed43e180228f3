/*
 * Runs a GET on the connection that HttpRequest.send prepared after rejecting a bad URL or a
 * missing network and applying the factory headers. A 2xx reply yields the body and headers. Any
 * other reply, or an IOException, parses the error stream into an attached Error. Once the
 * connection is open, it is disconnected on every path.
 */
package com.drarivio.http;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;

/**
 * Custom HttpGet
 *
 */
public class HttpGet extends HttpRequest {

	HttpGet(String urlString, HashMap<String, String> headers, Context context) {
		super(urlString, headers, context);
	}

	@Override
	public HttpResponse send() {
        HttpResponse ret = super.send();
        if (ret.getError() != null) {
            //Then just return the super's class, there was an error.
            return ret;
        }
		try {
            // GET is the connection's default method, so none is set; reading the code sends the
            // request and can throw IOException.
            ret.setStatusCode(getConnection().getResponseCode());
            ret.setStatusMessage(getConnection().getResponseMessage());
            // Integer division picks the status class: 204 gives 2 and reads the body, while 404
            // gives 4 and takes the error path.
            if (ret.getStatusCode()/100 != 2) {
                getErrorStatus();
                ret.setError(getError());
                return ret;
            }
            String stringResponse = fromStream(getConnection().getInputStream());
            ret.setResponse(stringResponse);
            ret.setHeaders(getConnection().getHeaderFields());

        } catch (IOException e) {
            //try to at least get some error info, will
            //just leave response blank.
            getErrorStatus();
            ret.setError(getError());
            if (getError().getStatus() != null) {
                // When the error body parsed, its own status replaces whatever code the connection
                // gave.
                ret.setStatusCode(getError().getStatus().getHttpStatus());
                ret.setStatusMessage(getError().getStatus().getMessage());
            }
            return ret;
        } finally {
            getConnection().disconnect();
        }

		return ret;
	}
}
