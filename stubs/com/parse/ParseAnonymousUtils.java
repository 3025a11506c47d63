/*
 * Stand-in for com.parse.ParseAnonymousUtils (Parse Android SDK 1.x): tells the automatic
 * anonymous user apart from a signed-up or Facebook user.
 */
package com.parse;

import org.json.JSONObject;

public final class ParseAnonymousUtils {
	private ParseAnonymousUtils() {
	}

	public static boolean isLinked(ParseUser user) {
		JSONObject authData = user == null ? null : user.getJSONObject("authData");
		return authData != null && authData.has("anonymous");
	}
}
