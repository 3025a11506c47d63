/*
 * Stand-in for Google Analytics v3 for Android (GoogleAnalytics). No analytics server can be
 * reached here: the default tracker writes each hit to android.util.Log. getDefaultTracker()
 * is never null.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	private final Tracker mDefaultTracker = new Tracker();

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public Tracker getDefaultTracker() {
		return mDefaultTracker;
	}
}
