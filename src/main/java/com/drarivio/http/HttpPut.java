package com.drarivio.http;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Custom HttpPut
 * 
 */
public class HttpPut extends HttpRequest {

	/**
	 * Stored by reference; the array is read only when send runs.
	 */
	private byte[] mPayload;

	HttpPut(String urlString, HashMap<String, String> headers, Context context) {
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
			if (mPayload != null) {
				getConnection().setDoOutput(true);
				// setDoOutput and the fixed length must come before getOutputStream, which starts
				// the connection; the length must equal the bytes written.
				getConnection().setFixedLengthStreamingMode(mPayload.length);
				getConnection().setRequestMethod("PUT");
				BufferedOutputStream out = new BufferedOutputStream(
						getConnection().getOutputStream());
				out.write(mPayload);
				out.flush();
				out.close();
			} else {
				// A null payload sends PUT with no body.
				getConnection().setRequestMethod("PUT");
			}

			ret.setStatusCode(getConnection().getResponseCode());
			ret.setStatusMessage(getConnection().getResponseMessage());
			if (ret.getStatusCode() / 100 != 2) {
				getErrorStatus();
				ret.setError(getError());
				return ret;
			}
			String stringResponse = fromStream(getConnection()
					.getInputStream());
			ret.setResponse(stringResponse);
			ret.setHeaders(getConnection().getHeaderFields());

		} catch (IOException e) {
			// try to at least get some error info, will
			// just leave response blank.
			getErrorStatus();
			ret.setError(getError());
			// Status is null when the error body could not be parsed; then the code and message
			// stay as they were.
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

	/**
	 * Set the payload that will be sent during this request.
	 * 
	 * @param payload
	 *            A byte[] containing the payload to send.
	 */
	public void setPayload(byte[] payload) {
		mPayload = payload;
	}
}
