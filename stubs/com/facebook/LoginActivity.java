/*
 * Stand-in for com.facebook.LoginActivity (Facebook Android SDK 3.x sign-in screen): no Facebook
 * server here, so it answers at once with RESULT_OK for this device's local Facebook account: its
 * user id and a fresh access token.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class LoginActivity extends Activity {
	public static final String EXTRA_USER_ID = "com.facebook.LoginActivity.userId";
	public static final String EXTRA_ACCESS_TOKEN = "com.facebook.LoginActivity.accessToken";
	/** The local account's Facebook user id. */
	private static final String LOCAL_ACCOUNT_ID = "100000000000001";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.putExtra(EXTRA_USER_ID, LOCAL_ACCOUNT_ID);
		result.putExtra(EXTRA_ACCESS_TOKEN, "local-" + UUID.randomUUID());
		setResult(RESULT_OK, result);
		finish();
	}
}
