/*
 * Stand-in for Google Cloud Messaging's client (com.google.android.gms.gcm), which is not served
 * here and needs Google's device services. It holds only what PushServices calls: getInstance and
 * register, which hands out a new registration id made from the sender id, without any network.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging sInstance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) sInstance = new GoogleCloudMessaging();
		return sInstance;
	}

	/** Returns a registration id for the sender ids, a different one on each call. */
	public String register(String... senderIds) {
		return senderIds[0] + ":" + UUID.randomUUID();
	}
}
