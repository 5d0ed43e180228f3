package com.drarivio.http;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Custom HttpPost
 *
 */
public class HttpPost extends HttpRequest {

    /**
     * Held by reference, so changes to the array before send alter the body; null means no body.
     */
    private byte[] mPayload;

	HttpPost(String urlString, HashMap<String, String> headers, Context context) {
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
            if (mPayload != null) {
                // Output mode and the fixed length must be set before getOutputStream; the body
                // then goes out as exactly payload.length bytes, unchunked.
                getConnection().setDoOutput(true);
                getConnection().setFixedLengthStreamingMode(mPayload.length);
                getConnection().setRequestMethod("POST");
                BufferedOutputStream out = new BufferedOutputStream(getConnection().getOutputStream());
                out.write(mPayload);
                out.flush();
                out.close();
            } else {
                // Without a payload the POST goes out with no body.
                getConnection().setRequestMethod("POST");
            }

            ret.setStatusCode(getConnection().getResponseCode());
            ret.setStatusMessage(getConnection().getResponseMessage());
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
            // getErrorStatus parses at most once per request, so a later failure keeps the first
            // error.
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

    /**
     * Set the payload that will be sent during this request.
     * @param payload A byte[] containing the payload to send.
     */
    public void setPayload(byte[] payload) {
        mPayload = payload;
    }
}
