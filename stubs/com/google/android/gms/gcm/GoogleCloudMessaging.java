/*
 * Stand-in for Google Cloud Messaging (GoogleCloudMessaging of Google Play services). The GCM
 * service is gone: register makes the registration token on the device (random, kept in the
 * app's preferences per sender, so it stays the same until the app's data is cleared), and
 * getMessageType reads a received intent as GCM does.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_MESSAGE_TYPE = "message_type";

	private static final String TAG = "GCM";
	private static final String PREFS = "gcm_standin";
	private static GoogleCloudMessaging sInstance;

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging(context);
		}
		return sInstance;
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		String key = "regid_" + TextUtils.join(",", senderIds);
		synchronized (GoogleCloudMessaging.class) {
			SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String regid = prefs.getString(key, null);
			if (regid == null) {
				byte[] bytes = new byte[48];
				new SecureRandom().nextBytes(bytes);
				regid = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
				if (!prefs.edit().putString(key, regid).commit()) {
					throw new IOException("SERVICE_NOT_AVAILABLE");
				}
			}
			Log.i(TAG, "registered " + key);
			return regid;
		}
	}

	public String getMessageType(Intent intent) {
		if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
