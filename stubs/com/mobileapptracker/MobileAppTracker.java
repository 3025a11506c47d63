/*
 * Stand-in for the MobileAppTracker (MAT) Android SDK, reached only through the app's own
 * MATShared. No attribution server can be reached here: every call writes to android.util.Log
 * and nothing more.
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
	private static final String TAG = "MobileAppTracker";

	public MobileAppTracker(Context context, String advertiserId, String conversionKey) {
		Log.i(TAG, "tracker for advertiser " + advertiserId + " in " + context.getPackageName());
	}

	public void setReferralSources(Activity activity) {
		Log.i(TAG, "referral " + activity.getCallingPackage());
	}

	public void setUserId(String userId) {
		Log.i(TAG, "user " + userId);
	}

	public void trackInstall() {
		Log.i(TAG, "install");
	}

	public void trackUpdate() {
		Log.i(TAG, "update");
	}

	public void trackAction(String eventName) {
		Log.i(TAG, "action " + eventName);
	}
}
