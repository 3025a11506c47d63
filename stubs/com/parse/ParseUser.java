/*
 * Stand-in for com.parse.ParseUser (Parse Android SDK 1.x): users of the local store's "_User"
 * class. Sign-up checks that username and email are free and keeps a hash of the password; log-in
 * checks it. With the automatic user enabled, getCurrentUser() gives an anonymous user when nobody
 * is logged in; it is stored on its first save. Signing up while an anonymous user is current
 * turns that account into the new one, as Parse does. The current user survives a restart.
 */
package com.parse;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

@ParseClassName("_User")
public class ParseUser extends ParseObject {
	private static ParseUser current;
	private static boolean automaticUser;

	private String password;

	public ParseUser() {
		super();
	}

	static void reset() {
		automaticUser = false;
		current = null;
		String id = Parse.device().optString("currentUser", null);
		JSONObject record = id == null ? null : Parse.table("_User").optJSONObject(id);
		if (record != null) current = (ParseUser) fromRecord("_User", record);
	}

	public static ParseUser getCurrentUser() {
		synchronized (Parse.LOCK) {
			if (current == null && automaticUser) {
				current = new ParseUser();
				JSONObject authData = new JSONObject();
				Parse.put(authData, "anonymous", new JSONObject());
				Parse.put(authData.optJSONObject("anonymous"), "id", UUID.randomUUID().toString());
				current.put("authData", authData);
			}
			return current;
		}
	}

	public static void enableAutomaticUser() {
		automaticUser = true;
	}

	private static ParseUser logIn(String username, String password) throws ParseException {
		synchronized (Parse.LOCK) {
			JSONObject table = Parse.table("_User");
			for (Iterator<String> it = table.keys(); it.hasNext();) {
				JSONObject record = table.optJSONObject(it.next());
				if (username != null && username.equals(record.optString("username"))
						&& hash(password).equals(record.optString("_hashed_password"))) {
					ParseUser user = (ParseUser) fromRecord("_User", record);
					setCurrent(user);
					return user;
				}
			}
			throw new ParseException("invalid login parameters");
		}
	}

	/**
	 * The log-in runs on the calling thread in this stub, not on a background thread as in the
	 * SDK; only the callback is posted.
	 */
	public static void logInInBackground(String username, String password, final LogInCallback callback) {
		ParseUser user = null;
		ParseException error = null;
		try {
			user = logIn(username, password);
		} catch (ParseException e) {
			error = e;
		}
		final ParseUser u = user;
		final ParseException e = error;
		Parse.post(new Runnable() {
			public void run() {
				callback.done(u, e);
			}
		});
	}

	public static void logOut() {
		synchronized (Parse.LOCK) {
			current = null;
			Parse.device().remove("currentUser");
			Parse.write();
		}
	}

	static void setCurrent(ParseUser user) {
		synchronized (Parse.LOCK) {
			current = user;
			Parse.put(Parse.device(), "currentUser", user.getObjectId());
			Parse.write();
		}
	}

	public void signUp() throws ParseException {
		synchronized (Parse.LOCK) {
			String username = getUsername();
			if (username == null || username.length() == 0) {
				throw new ParseException("Username cannot be missing or blank");
			}
			if (password == null || password.length() == 0) {
				throw new ParseException("Password cannot be missing or blank");
			}
			ParseUser anonymous = ParseAnonymousUtils.isLinked(current) && current.getObjectId() != null ? current : null;
			String ownId = anonymous != null ? anonymous.getObjectId() : getObjectId();
			JSONObject table = Parse.table("_User");
			for (Iterator<String> it = table.keys(); it.hasNext();) {
				JSONObject record = table.optJSONObject(it.next());
				if (record.optString("objectId").equals(ownId)) continue;
				if (username.equals(record.optString("username"))) {
					throw new ParseException("username " + username + " already taken");
				}
				if (getEmail() != null && getEmail().equals(record.optString("email", null))) {
					throw new ParseException("the email address " + getEmail() + " has already been taken");
				}
			}
			if (anonymous != null && anonymous != this) {
				// the anonymous account becomes this account, keeping its fields and id
				Map<String, Object> merged = new LinkedHashMap<String, Object>(anonymous.data);
				merged.putAll(data);
				data.clear();
				data.putAll(merged);
				setObjectId(anonymous.getObjectId());
			}
			JSONObject authData = getJSONObject("authData");
			if (authData != null) {
				authData.remove("anonymous");
				if (authData.length() == 0) remove("authData");
			}
			save();
			setCurrent(this);
		}
	}

	/**
	 * As with log-in, the sign-up and its save run on the calling thread here, unlike the SDK;
	 * only the callback is posted.
	 */
	public void signUpInBackground(final SignUpCallback callback) {
		ParseException error = null;
		try {
			signUp();
		} catch (ParseException e) {
			error = e;
		}
		final ParseException e = error;
		Parse.post(new Runnable() {
			public void run() {
				callback.done(e);
			}
		});
	}

	@Override
	void beforeSave() {
		if (getUsername() == null) setUsername(UUID.randomUUID().toString().replace("-", "").substring(0, 25));
	}

	@Override
	void fillRecord(JSONObject record) {
		if (password != null) Parse.put(record, "_hashed_password", hash(password));
	}

	@Override
	void afterSave() {
		password = null;
		if (this == current) Parse.put(Parse.device(), "currentUser", getObjectId());
	}

	public boolean isAuthenticated() {
		synchronized (Parse.LOCK) {
			return this == current;
		}
	}

	public String getUsername() {
		return getString("username");
	}

	public void setUsername(String username) {
		put("username", username);
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return getString("email");
	}

	public void setEmail(String email) {
		put("email", email);
	}

	private static String hash(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(password).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
