package com.drarivio.http;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;

/**
 * Custom HttpDelete
 * 
 */
public class HttpDelete extends HttpRequest {

	HttpDelete(String urlString, HashMap<String, String> headers, Context context) {
		super(urlString, headers, context);
	}

	@Override
	public HttpResponse send() {
		HttpResponse ret = super.send();
		if (ret.getError() != null) {
			// Then just return the super's class, there was an error.
			return ret;
		}
		try {
			// The method must be set before getResponseCode, which sends the request; the base
			// send has already added the headers.
			getConnection().setRequestMethod("DELETE");
			ret.setStatusCode(getConnection().getResponseCode());
			if (ret.getStatusCode() / 100 != 2) {
				// The error stream is read here, before the finally block disconnects.
				getErrorStatus();
				ret.setError(getError());
				return ret;
			}
			String stringResponse = fromStream(getConnection().getInputStream());
			ret.setResponse(stringResponse);
			ret.setHeaders(getConnection().getHeaderFields());

		} catch (IOException e) {
			// try to at least get some error info, will
			// just leave response blank.
			getErrorStatus();
			ret.setError(getError());
			if (getError().getStatus() != null) {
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
