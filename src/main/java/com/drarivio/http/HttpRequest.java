package com.drarivio.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

/**
 * Base custom HttpRequest. This object is used for all HttpRequest's
 *
 */
public abstract class HttpRequest {

	/**
	 * The client connects to send data.
	 *
	 * Whatever HttpRequest object you want to use, it must extend this class
	 * and use this object inside to do all of the connection setup.
	 */
	private HttpURLConnection mConnection;

	/**
	 * The underlying url to the server.
     * If there was an exception thrown in the constructor, then mError will be set,
     * we will abort our connection attempt sending a null response and pass the error.
	 */
	private URL mUrl;

	/**
	 * An error that may occur during this request, if all goes well this is null.
	 */
	private Error mError;

    /**
     * A map of key-value header pairs.
     */
    private HashMap<String, String> mHeaders;

    /**
     * A flag to indicate if we've already checked the error status.
     */
    private boolean mErrorStatusChecked;

    /**
     * Context is used to check network status
     */
    private Context mContext;

    /**
     * String constants
     */
    private static final String ERR_NET_DISCONNECTED = "The Internet connection has been lost.";

	/**
	 * A malformed URL does not throw here; it is stored as mError and mUrl stays null, so send
	 * returns that error without any network work.
	 */
	HttpRequest(String urlString, HashMap<String, String> headers, Context context) {
		try {
			mUrl = new URL(urlString);
		} catch (MalformedURLException e) {
			mError = new Error(e.getMessage(),Arrays.toString(e.getStackTrace()));
		}

        mContext = context;
        mHeaders = headers;
        mErrorStatusChecked = false;

	}

	/**
	 * Send this HttpRequest to the server.
	 *
	 * In this base, HttpRequest we only use this send to set the request headers
	 * defined by the master (mHeaders in this class), and give the child classes
	 * a mConnection to them. Everything else is left up to the child to implement
	 * fully.
	 */
	public HttpResponse send() {

		//first let's handle any previous errors, like a malformed URL string.
		if (mError != null) {
			// Only the error is filled; the status code becomes 0 and the URL null.
			return new HttpResponse(null, null, null, null, mError, null);
		}

        //Now if network is down: return immediately.
        if (networkFail()) {
            // The code 106 goes into both the error message and the status code of the response.
            mError = new Error("Status "+106, ERR_NET_DISCONNECTED);
            return new HttpResponse(null, 106, mUrl.toString(), null, mError, ERR_NET_DISCONNECTED);
        }


		//next let's open an HttpURLConnection.
		try {
			// openConnection does not connect yet, so subclasses can still set the method and
			// output mode.
			mConnection = (HttpURLConnection) mUrl.openConnection();
		} catch (IOException e) {
			mError = new Error(e.getMessage(), Arrays.toString(e.getStackTrace()));
			return new HttpResponse(null, null, null, null, mError, null);
		}

		//good, we got a connection, lets build it up with the master
		//headers(in mHeaders), if any.
		if (mHeaders != null) {
			Set<String> keys = mHeaders.keySet();
			for (String s : keys) {
				mConnection.addRequestProperty(s, mHeaders.get(s));
			}
		}

		//we at least have a url set, let's give that back.
		return new HttpResponse(null, null, mConnection.getURL().toString(), null, null, null);
	}
	
	/**
	 * Add a header to this request.
	 * @param field The field name to add.
	 * @param value The value to add.
	 */
	public void addHeader(String field, String value) {
		mHeaders.put(field, value);
	}
	
	/**
	 * Remove all headers from this request.
	 */
	public void clearHeaders() {
		mHeaders.clear();
	}
	
	/**
	 * Return the map of headers associated with this request.
	 */
	public HashMap<String, String> getHeaders() {
		return mHeaders;
	}

    /**
     * Attempt to read the result stream if there was an
     * error with this request, and create the Error object
     * around it. Will not read if null response, will indicate
     * so if so on Error.mDetail.
     */
    protected final void getErrorStatus() {
        // Only the first call parses; later calls keep whatever error that call stored.
        if (mErrorStatusChecked)
            return;
        mErrorStatusChecked = true;

        final String jsonStatus;
        try {
            // With no error body, getErrorStream returns null and building the reader throws
            // NullPointerException, caught below; a body without a status object fails the same
            // way.
            jsonStatus = fromStream(mConnection.getErrorStream());
            Gson gson = new Gson();
            Error error = gson.fromJson(jsonStatus, Error.class);
            // The message becomes, e.g., Status 404, built from the parsed httpStatus.
            error.setMessage("Status "+error.getStatus().getHttpStatus());
            error.setDetailMessage(error.getStatus().getMessage());
            setError(error);
        } catch (JsonSyntaxException e) {
            Error error = new Error(
                    "JsonSyntaxException when parsing error",
                    e.getMessage());
            setError(error);
        } catch (java.lang.NullPointerException e) {
            Error error = new Error(
                    "Could not create a status from error stream.",
                    e.getMessage());
            setError(error);
        } catch (IOException e) {
            Error error = new Error(
                    "IOError reading error stream.",
                    e.getMessage());
            setError(error);
        }
    }

    /**
     * Check network state and return true if it's not connected
     * and cannot be connected at this point.
     */
    private boolean networkFail() {
        // Needs a non-null context; HttpFactory enforces this.
        ConnectivityManager cm = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network counts as failure.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return true;
        }

        // Fails only when the active network is neither available nor connected; either one alone
        // lets the request proceed.
        if (!(info.isAvailable() || info.isConnected())) {
            return true;
        }
        return false;
    }

	/**
	 * Used to extract the response from the stream
	 * @throws java.io.IOException
	 */
	String fromStream(InputStream in) throws IOException {
		// Lines are joined without separators, so line breaks in the body are dropped; bytes are
		// decoded with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder out = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
		    out.append(line);
		}
		return out.toString();
	}
	
	HttpURLConnection getConnection() {
		return mConnection;
	}

    void setError(Error error) {
        mError = error;
    }

    Error getError() {
        return mError;
    }
}
