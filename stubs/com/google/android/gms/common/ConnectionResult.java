/*
 * Stand-in for Google Play services' ConnectionResult: the outcome of a connection or of the
 * PlusClient stand-in's revoke.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;

	private final int mStatusCode;

	public ConnectionResult(int statusCode) {
		mStatusCode = statusCode;
	}

	public boolean isSuccess() {
		return mStatusCode == SUCCESS;
	}
}
