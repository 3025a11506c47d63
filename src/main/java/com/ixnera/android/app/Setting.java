package com.ixnera.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide switches and the values the app keeps between runs (SharedPreferences), behind static
 * calls.
 */
public class Setting {

	public static final boolean ALL_LOG = false;

	/** true: idea queries answer from the Parse cache when it is young enough */
	public static final boolean ENABLE_CACHE = true;
	/** max age in ms of a cached idea list query */
	public static final long IDEA_QUERY_CACHE_AGE = 30 * 60 * 1000L;
	/** max age in ms of a cached single idea */
	public static final long SINGLE_IDEA_OBJECT_CACHE_AGE = 30 * 60 * 1000L;
	/** true: debuggable builds too call latestProductInfo, not latestProductInfoTest */
	public static final boolean PRODUCT_PRICE_INFO_ALWAYS_PROD = false;
	/** true: a design starts uploading when it is added to the cart */
	public static final boolean UPLOAD_UPON_ADD_TO_CART = true;

	private static final String PREFS_NAME = "com.ixnera.android.app.setting";
	private static final String KEY_TUTORIAL_SHOWED = "tutorial_showed";
	private static final String KEY_GESTURE_HELP_SHOWED = "gesture_help_showed";
	private static final String KEY_APP_VERSION = "app_version";
	private static final String KEY_MIN_APP_VERSION = "min_app_version";
	private static final String KEY_PRODUCT_PRICE_JSON = "product_price_json";
	private static final String KEY_COUPON_CODE = "coupon_code";
	private static final String KEY_COUPON_SAVE_TIME = "coupon_save_time";
	private static final String KEY_INSTAGRAM_TOKEN = "instagram_access_token";

	private static SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * true for a real account; the anonymous automatic user counts as logged out.
	 */
	public static boolean isUserLogin(Context ctx) {
		ParseUser user = ParseUser.getCurrentUser();
		return user != null && !ParseAnonymousUtils.isLinked(user);
	}

	public static boolean isUserFacebookLinked(Context ctx) {
		ParseUser user = ParseUser.getCurrentUser();
		return user != null && ParseFacebookUtils.isLinked(user);
	}

	/**
	 * true once InstagramAuthView has stored an access token.
	 */
	public static boolean isUserInstagramLinked(Context ctx) {
		return getInstagramAccessToken(ctx) != null;
	}

	/** null or "" forgets the token */
	public static void saveInstagramAccessToken(Context ctx, String token) {
		getPrefs(ctx).edit().putString(KEY_INSTAGRAM_TOKEN, token == null || token.length() == 0 ? null : token).commit();
	}

	/** the stored token, or null */
	public static String getInstagramAccessToken(Context ctx) {
		return getPrefs(ctx).getString(KEY_INSTAGRAM_TOKEN, null);
	}

	public static boolean isTutorialAlreadyShowed(Context ctx) {
		return getPrefs(ctx).getBoolean(KEY_TUTORIAL_SHOWED, false);
	}

	/**
	 * true only the first time; the tutorial then counts as shown.
	 */
	public static boolean isShowTutorial(Context ctx) {
		return checkAndSetOnce(ctx, KEY_TUTORIAL_SHOWED);
	}

	/**
	 * true only the first time; the gesture help then counts as shown.
	 */
	public static boolean isShowGestureHelp(Context ctx) {
		return checkAndSetOnce(ctx, KEY_GESTURE_HELP_SHOWED);
	}

	private static boolean checkAndSetOnce(Context ctx, String key) {
		SharedPreferences prefs = getPrefs(ctx);
		if (prefs.getBoolean(key, false)) {
			return false;
		}
		prefs.edit().putBoolean(key, true).commit();
		return true;
	}

	/** the version code stored by syncCurrentAppVersion, 0 if none */
	public static int getRememberedAppVersion(Context ctx) {
		return getPrefs(ctx).getInt(KEY_APP_VERSION, 0);
	}

	public static int getCurrentAppVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			Crashlytics.log(Log.ERROR, "case", "Setting getCurrentAppVersion " + e.getMessage());
			return 0;
		}
	}

	public static void syncCurrentAppVersion(Context ctx) {
		getPrefs(ctx).edit().putInt(KEY_APP_VERSION, getCurrentAppVersion(ctx)).commit();
	}

	public static int getMinAppVersion(Context ctx) {
		return getPrefs(ctx).getInt(KEY_MIN_APP_VERSION, 0);
	}

	public static void setMinAppVersion(Context ctx, int minAppVersion) {
		getPrefs(ctx).edit().putInt(KEY_MIN_APP_VERSION, minAppVersion).commit();
	}

	public static boolean isDebuggable(Context ctx) {
		return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void saveProductPriceJsonString(Context ctx, String json) {
		getPrefs(ctx).edit().putString(KEY_PRODUCT_PRICE_JSON, json).commit();
	}

	/**
	 * The stored price JSON, keyed by device id; an empty object when nothing valid is stored.
	 */
	public static JSONObject getProductPriceJsonObject(Context ctx) {
		String json = getPrefs(ctx).getString(KEY_PRODUCT_PRICE_JSON, null);
		if (json != null) {
			try {
				return new JSONObject(json);
			} catch (JSONException e) {
				Crashlytics.log(Log.ERROR, "case", "Setting getProductPriceJsonObject " + e.getMessage());
			}
		}
		return new JSONObject();
	}

	/**
	 * Stores the code with the current time.
	 */
	public static void saveCouponCode(Context ctx, String code) {
		getPrefs(ctx).edit().putString(KEY_COUPON_CODE, code)
				.putLong(KEY_COUPON_SAVE_TIME, System.currentTimeMillis()).commit();
	}

	/**
	 * The saved code if it was saved at or after notSavedBeforeMillis, otherwise null.
	 */
	public static String getSavedCouponCodeIfAvailable(Context ctx, long notSavedBeforeMillis) {
		SharedPreferences prefs = getPrefs(ctx);
		String code = prefs.getString(KEY_COUPON_CODE, null);
		if (code == null || code.length() == 0
				|| prefs.getLong(KEY_COUPON_SAVE_TIME, 0L) < notSavedBeforeMillis) {
			return null;
		}
		return code;
	}

	/**
	 * Shipping in cents for count units of one cart line.
	 */
	public static int getMultipleShippingFee(int feePerItemInCents, int count) {
		return feePerItemInCents * count;
	}

	/** property animations need API 11 */
	public static boolean supportAnimation() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
