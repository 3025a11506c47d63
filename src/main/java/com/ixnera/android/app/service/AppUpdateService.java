/*
 * Runs each requested update in turn on the IntentService worker thread, always in the order
 * minimum version, product prices, user. The extras are independent, so one intent can ask for any
 * combination. The Parse and parsing errors each step catches are logged to Crashlytics and don't
 * stop the next step.
 */
package com.ixnera.android.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.util.StringUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background updates through Parse, one per boolean extra: "update_minappversion" stores the
 * minimum app version, "update_product" the product price JSON (the same cloud calls as
 * GcmIntentService), and "update_user" saves the current user.
 */
public class AppUpdateService extends IntentService {

	private static final boolean DEBUGLOG = Setting.ALL_LOG;

	public AppUpdateService() {
		super("AppUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent.getBooleanExtra("update_minappversion", false)) {
			updateMinAppVersion();
		}
		if (intent.getBooleanExtra("update_product", false)) {
			updateProductPriceInfo();
		}
		if (intent.getBooleanExtra("update_user", false)) {
			updateUser();
		}
	}

	private void updateMinAppVersion() {
		try {
			String result = ParseCloud.<String> callFunction("minAppVersion", new HashMap<String, Object>());
			if (DEBUGLOG) Log.i("case", "AppUpdateService minAppVersion returns " + result);
			// A null or non-numeric reply raises NumberFormatException, which is logged and leaves
			// the stored value unchanged.
			int minVersion = Integer.parseInt(result);
			// Zero or negative values are ignored, so only a positive version replaces the stored
			// minimum: "12" stores 12, while "0" keeps the old value.
			if (minVersion > 0) {
				Setting.setMinAppVersion(getApplicationContext(), minVersion);
			}
		} catch (ParseException e) {
			Crashlytics.log(Log.ERROR, "case", "AppUpdateService updateMinAppVersion " + e.getMessage());
			Crashlytics.logException(e);
		} catch (NumberFormatException e) {
			Crashlytics.log(Log.ERROR, "case", "AppUpdateService updateMinAppVersion not a number " + e.getMessage());
			Crashlytics.logException(e);
		}
	}

	private void updateProductPriceInfo() {
		// When isDebuggable is true, the test cloud function is called unless
		// PRODUCT_PRICE_INFO_ALWAYS_PROD forces the production one; otherwise latestProductInfo is
		// always used.
		String function = (Setting.isDebuggable(getApplicationContext()) && !Setting.PRODUCT_PRICE_INFO_ALWAYS_PROD) ? "latestProductInfoTest"
				: "latestProductInfo";
		try {
			String result = ParseCloud.<String> callFunction(function, new HashMap<String, Object>());
			if (DEBUGLOG) Log.i("case", "AppUpdateService " + function + " returns " + result);
			// An empty reply leaves the stored prices as they are.
			if (!StringUtils.isEmptyString(result)) {
				// saved only when it is JSON, so bad data never replaces stored prices
				new JSONObject(result);
				Setting.saveProductPriceJsonString(getApplicationContext(), result);
			}
		} catch (ParseException e) {
			Crashlytics.log(Log.ERROR, "case", "AppUpdateService updateProductPriceInfo " + e.getMessage());
			Crashlytics.logException(e);
		} catch (JSONException e) {
			Crashlytics.log(Log.ERROR, "case", "AppUpdateService updateProductPriceInfo error converting into json");
			Crashlytics.logException(e);
		}
	}

	private void updateUser() {
		try {
			// save() blocks until Parse answers, which is acceptable here because onHandleIntent
			// runs off the UI thread.
			ParseUser.getCurrentUser().save();
		} catch (ParseException e) {
			Crashlytics.log(Log.ERROR, "case", "AppUpdateService updateUser " + e.getMessage());
			Crashlytics.logException(e);
		}
	}
}
