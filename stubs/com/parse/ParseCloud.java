/*
 * Stand-in for com.parse.ParseCloud (Parse Android SDK 1.x) and the server's cloud functions:
 * minAppVersion gives the configured version number as a String, latestProductInfo and
 * latestProductInfoTest the configured product price JSON as a String (keyed by Device id:
 * salePrice, listPrice, saleStandardShip in cents, promotion). The config is the store's "config"
 * (from the seed). Any other name fails as an unknown function does.
 */
package com.parse;

import org.json.JSONObject;

import java.util.Map;

public class ParseCloud {
	@SuppressWarnings("unchecked")
	public static <T> T callFunction(String name, Map<String, ?> params) throws ParseException {
		synchronized (Parse.LOCK) {
			JSONObject config = Parse.root().optJSONObject("config");
			if (("minAppVersion".equals(name) || "latestProductInfo".equals(name) || "latestProductInfoTest".equals(name))
					&& config.has(name)) {
				return (T) config.opt(name).toString();
			}
			throw new ParseException("Invalid function: \"" + name + "\"");
		}
	}
}
