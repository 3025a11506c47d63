/*
 * Stand-in for the Localytics 2.x Android SDK (LocalyticsSession). No analytics server can be
 * reached here: every call writes to android.util.Log and nothing more.
 */
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * All three tagEvent forms end in the four-argument one. Its log line leaves out null attributes,
 * null dimensions and a zero value increase.
 */
public class LocalyticsSession {
	private static final String TAG = "Localytics";

	public LocalyticsSession(Context context) {
		Log.i(TAG, "session for " + context.getPackageName());
	}

	public void open() {
		Log.i(TAG, "open");
	}

	public void close() {
		Log.i(TAG, "close");
	}

	public void upload() {
		Log.i(TAG, "upload");
	}

	public void setCustomerId(String customerId) {
		Log.i(TAG, "customer " + customerId);
	}

	public void tagScreen(String screen) {
		Log.i(TAG, "screen " + screen);
	}

	public void tagEvent(String event) {
		tagEvent(event, null, null, 0);
	}

	public void tagEvent(String event, Map<String, String> attributes) {
		tagEvent(event, attributes, null, 0);
	}

	public void tagEvent(String event, Map<String, String> attributes, List<String> customDimensions,
			long customerValueIncrease) {
		Log.i(TAG, "event " + event + (attributes == null ? "" : " " + attributes)
				+ (customDimensions == null ? "" : " " + customDimensions)
				+ (customerValueIncrease == 0 ? "" : " value +" + customerValueIncrease));
	}
}
