/*
 * Stand-in for Google Play services' GooglePlayServicesUtil. The stand-ins of this folder are
 * always present, so Play services answer available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
