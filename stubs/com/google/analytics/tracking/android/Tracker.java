/*
 * Stand-in for Google Analytics v3 for Android (Tracker). send writes the hit's fields to
 * android.util.Log and nothing more.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
	private static final String TAG = "GAV3";

	Tracker() {
	}

	public void send(Map<String, String> params) {
		Log.i(TAG, "hit " + new TreeMap<String, String>(params));
	}
}
