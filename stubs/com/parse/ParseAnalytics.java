/*
 * Stand-in for com.parse.ParseAnalytics (Parse Android SDK 1.x): no analytics server here; the app
 * open is written to the log.
 */
package com.parse;

import android.content.Intent;
import android.util.Log;

public class ParseAnalytics {
	public static void trackAppOpened(Intent intent) {
		Log.i("Parse", "app opened " + (intent == null ? "" : intent.getAction()));
	}
}
