package com.drarivio.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.drarivio.http.HttpResponse;

import java.util.Arrays;

/**
 * Handles push services.
 */
public class PushServices extends BaseServices {

    /**
     * Keys in the shared preferences; renaming one leaves stored registrations unreadable and
     * forces a new registration.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME =
            "onServerExpirationTimeMs";

    /**
     * Default lifespan (7 days) of a registration until it is considered expired.
     */
    private static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;

    /**
     * Registers the device for push notifications with the logged-in user.
     * @param context   The context in which to register
     * @param projectId The project id
     * @param callback  The inline callback
     */
    public void register(final Context context,
                         final String projectId,
                         final ServiceCallbacks callback) {
        // Registration needs a logged-in user; without a token the callback gets a locally built
        // error and nothing is stored or sent.
        final com.drarivio.entities.SecurityToken userToken = getUserToken();
        if (userToken == null) {
            HttpResponse res = new HttpResponse(null, null, null, null,
                    new com.drarivio.http.Error("User not logged in", "User must be logged in to register device"), null);
            callback.onRequestReturned(null, res);
            return;
        }
        // An empty ID means none is stored, or it belongs to another app version, or it has
        // expired; only then is a new GCM registration run.
        String regid = getRegistrationId(context);
        if (regid.length() == 0) {
            registerBackground(context, projectId, callback);
        } else {
            String username = ServiceManager.services().getUsername();
            // A stored ID is reused and only attached to the current user again.
            ServiceManager.services().user().addDevice(username, regid, callback);
        }
    }

    /** Gets the current registration ID for application on GCM service, if there is one. */
    private static String getRegistrationId(Context context) {
        SharedPreferences prefs = ServiceManager.services().getPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            return "";
        }

        // A stored ID is only valid for the same app version and until it expires
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        } else if (isRegistrationExpired()) {
            return "";
        }
        return registrationId;
    }

    /** @return Application's version code from the {@code PackageManager}. */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found; if it is not, this surfaces as an
            // unchecked exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /** Determines whether the stored GCM registration ID has expired. */
    private static boolean isRegistrationExpired() {
        SharedPreferences prefs = ServiceManager.services().getPreferences();
        // With no stored time the default of -1 is always in the past, so the ID counts as
        // expired.
        long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        if (System.currentTimeMillis() > expirationTime) {
            return true;
        }
        return false;
    }

    /** Register for push notifications in the background. */
    private void registerBackground(final Context context,
                                    final String projectId,
                                    final ServiceCallbacks callback) {
        // GCM registration blocks on the network, so it runs off the main thread.
        new AsyncTask<Void, String, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String regid = gcm.register(projectId);
                    // The ID is stored before addDevice, so if addDevice fails the next register
                    // reuses this ID and only calls addDevice again.
                    setRegistrationId(context, regid);
                    String username = ServiceManager.services().getUsername();
                    ServiceManager.services().user().addDevice(username, regid, callback);
                } catch (Exception ex) {
                    // Any exception, including one from storing the ID or from addDevice, is
                    // handed to onPostExecute on the main thread.
                    return ex;
                }

                return null;
            }

            protected void onPostExecute(Exception ex) {
                // On success nothing is reported here; the callback fires from addDevice instead.
                if (ex != null) {
                    HttpResponse res = new HttpResponse(null, null, null, null,
                            new com.drarivio.http.Error(ex.toString(), Arrays.toString(ex.getStackTrace())), null);
                    callback.onRequestReturned(null, res);
                }
            }
        }.execute(null, null, null);
    }

    /** Stores the registration ID and app version in the application's shared preferences. */
    private void setRegistrationId(Context context, String regId) {
        SharedPreferences prefs = ServiceManager.services().getPreferences();
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // The expiry is now plus 604,800,000 ms (1000 * 3600 * 24 * 7), which is seven days.
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        // commit writes synchronously, which is acceptable because this runs on the background
        // thread.
        editor.commit();
    }

}
