package com.ixnera.android.app;

import android.content.Context;

import com.mobileapptracker.MobileAppTracker;

/**
 * Holds the one MobileAppTracker of the process, made on first use with the advertiser's
 * credentials.
 */
public class MATShared {
	private static final String MAT_ADVERTISER_ID = "YOUR_MAT_ADVERTISER_ID";
	private static final String MAT_CONVERSION_KEY = "YOUR_MAT_CONVERSION_KEY";

	private static MobileAppTracker mobileAppTracker;

	public static synchronized MobileAppTracker getMAT(Context ctx) {
		if (mobileAppTracker == null) {
			mobileAppTracker = new MobileAppTracker(ctx.getApplicationContext(), MAT_ADVERTISER_ID,
					MAT_CONVERSION_KEY);
		}
		return mobileAppTracker;
	}
}
