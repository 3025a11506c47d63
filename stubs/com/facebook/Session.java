/*
 * Stand-in for com.facebook.Session (Facebook Android SDK 3.x): the access token of a Facebook
 * sign-in made through the stand-in com.facebook.LoginActivity.
 */
package com.facebook;

public class Session {
	private String accessToken;

	public Session(String accessToken) {
		this.accessToken = accessToken;
	}

	/** Null once the session is closed. */
	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
	}
}
