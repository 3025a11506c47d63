/*
 * Stand-in for the Crashlytics 1.x SDK (crash reporting). No crash server can be reached here:
 * every call writes to android.util.Log and nothing more.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void start(Context context) {
		Log.i(TAG, "start");
	}

	public static void log(int priority, String tag, String msg) {
		Log.println(priority, tag, String.valueOf(msg));
	}

	public static void logException(Throwable throwable) {
		Log.w(TAG, "logException", throwable);
	}

	public static void setUserIdentifier(String identifier) {
		Log.i(TAG, "user " + identifier);
	}

	public static void setUserEmail(String email) {
		Log.i(TAG, "email " + email);
	}
}
