package com.ixnera.android.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ixnera.android.app.Setting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened by a Parse push (the payload JSON in the extra "com.parse.Data"). It passes the payload's
 * "tag" and "action" on to SplashView as PUSH_TAG and PUSH_ACTION, saves a "coupon" code it
 * carries, and finishes.
 */
public class PushActivity extends FragmentActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent splash = new Intent(this, SplashView.class);
		String data = getIntent().getStringExtra("com.parse.Data");
		if (data != null) {
			try {
				JSONObject payload = new JSONObject(data);
				if (payload.has("tag")) {
					splash.putExtra(SplashView.PUSH_TAG, payload.getString("tag"));
				}
				if (payload.has("action")) {
					splash.putExtra(SplashView.PUSH_ACTION, payload.getString("action"));
				}
				if (payload.has("coupon")) {
					Setting.saveCouponCode(this, payload.getString("coupon"));
				}
			} catch (JSONException e) {
				Crashlytics.log(Log.ERROR, "case", "PushActivity payload is not JSON " + data);
				Crashlytics.logException(e);
			}
		}
		startActivity(splash);
		finish();
	}
}
