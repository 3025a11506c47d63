/*
 * Stand-in for com.parse.ParseFacebookUtils (Parse Android SDK 1.x with Facebook SDK 3.x): link and
 * log-in start the sign-in stand-in com.facebook.LoginActivity for a result with the caller's
 * request code; the caller hands that result to finishAuthentication, which links the Facebook
 * account to the user (ending its anonymity) or logs in its user (made on first use), then calls
 * back on the main thread. One Facebook account belongs to one user.
 */
package com.parse;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.LoginActivity;
import com.facebook.Session;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Iterator;

public final class ParseFacebookUtils {
	private static Session session;
	private static ParseUser sessionUser;

	/** The link or log-in waiting for LoginActivity's result. */
	private static int pendingRequestCode;
	private static ParseUser pendingLinkUser;
	private static SaveCallback pendingLinkCallback;
	private static LogInCallback pendingLogInCallback;

	private ParseFacebookUtils() {
	}

	public static void initialize(String appId) {
		Log.i("ParseFacebookUtils", "initialized for Facebook app " + appId);
	}

	static void reset() {
		session = null;
		sessionUser = null;
		pendingLinkCallback = null;
		pendingLogInCallback = null;
	}

	/** The Facebook session of the current user; null when that user is not linked. */
	public static Session getSession() {
		synchronized (Parse.LOCK) {
			ParseUser user = ParseUser.getCurrentUser();
			if (session == null || sessionUser != user) {
				JSONObject facebook = facebookAuth(user);
				session = facebook == null ? null : new Session(facebook.optString("access_token"));
				sessionUser = user;
			}
			return session;
		}
	}

	public static boolean isLinked(ParseUser user) {
		return facebookAuth(user) != null;
	}

	public static void link(ParseUser user, Collection<String> permissions, Activity activity, int activityCode, SaveCallback callback) {
		synchronized (Parse.LOCK) {
			pendingRequestCode = activityCode;
			pendingLinkUser = user;
			pendingLinkCallback = callback;
			pendingLogInCallback = null;
		}
		start(activity, activityCode);
	}

	public static void logIn(Collection<String> permissions, Activity activity, int activityCode, LogInCallback callback) {
		synchronized (Parse.LOCK) {
			pendingRequestCode = activityCode;
			pendingLinkUser = null;
			pendingLinkCallback = null;
			pendingLogInCallback = callback;
		}
		start(activity, activityCode);
	}

	/** The local account grants every permission, so the permissions asked for are not passed on. */
	private static void start(Activity activity, int activityCode) {
		activity.startActivityForResult(new Intent(activity, LoginActivity.class), activityCode);
	}

	public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
		final SaveCallback linkCallback;
		final LogInCallback logInCallback;
		ParseUser user = null;
		ParseException error = null;
		synchronized (Parse.LOCK) {
			if (requestCode != pendingRequestCode || (pendingLinkCallback == null && pendingLogInCallback == null)) return;
			linkCallback = pendingLinkCallback;
			logInCallback = pendingLogInCallback;
			pendingLinkCallback = null;
			pendingLogInCallback = null;
			String facebookId = data == null ? null : data.getStringExtra(LoginActivity.EXTRA_USER_ID);
			if (resultCode != Activity.RESULT_OK || facebookId == null) {
				if (linkCallback != null) error = new ParseException("Facebook sign-in was cancelled");
			} else {
				JSONObject facebook = new JSONObject();
				Parse.put(facebook, "id", facebookId);
				Parse.put(facebook, "access_token", data.getStringExtra(LoginActivity.EXTRA_ACCESS_TOKEN));
				ParseUser owner = findUser(facebookId);
				try {
					if (linkCallback != null) {
						user = pendingLinkUser;
						if (owner != null && !owner.getObjectId().equals(user.getObjectId())) {
							throw new ParseException("this auth is already used");
						}
					} else {
						user = owner != null ? owner : new ParseUser();
					}
					JSONObject authData = user.getJSONObject("authData");
					if (authData == null) authData = new JSONObject();
					authData.remove("anonymous");
					Parse.put(authData, "facebook", facebook);
					user.put("authData", authData);
					user.save();
					if (logInCallback != null) ParseUser.setCurrent(user);
					session = null;
				} catch (ParseException e) {
					error = e;
					user = null;
				}
			}
		}
		final ParseUser u = user;
		final ParseException e = error;
		Parse.post(new Runnable() {
			public void run() {
				if (linkCallback != null) linkCallback.done(e);
				else logInCallback.done(u, e);
			}
		});
	}

	private static ParseUser findUser(String facebookId) {
		JSONObject table = Parse.table("_User");
		for (Iterator<String> it = table.keys(); it.hasNext();) {
			JSONObject record = table.optJSONObject(it.next());
			JSONObject authData = record.optJSONObject("authData");
			JSONObject facebook = authData == null ? null : authData.optJSONObject("facebook");
			if (facebook != null && facebookId.equals(facebook.optString("id"))) {
				return (ParseUser) ParseObject.fromRecord("_User", record);
			}
		}
		return null;
	}

	private static JSONObject facebookAuth(ParseUser user) {
		JSONObject authData = user == null ? null : user.getJSONObject("authData");
		return authData == null ? null : authData.optJSONObject("facebook");
	}
}
