/*
 * Stand-in for Google Analytics v3 for Android (MapBuilder). Builds the real map of a hit's
 * fields (Measurement Protocol parameter names); fields given as null are left out.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Every factory sets "&t" to its hit type and then chains set. Passing null to set also removes an
 * earlier value for that name. build returns a copy, so later calls to set leave maps already
 * built unchanged.
 */
public class MapBuilder {
	private final Map<String, String> mMap = new HashMap<String, String>();

	private MapBuilder(String hitType) {
		set("&t", hitType);
	}

	public static MapBuilder createAppView() {
		return new MapBuilder("appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder("event").set("&ec", category).set("&ea", action).set("&el", label)
				.set("&ev", str(value));
	}

	public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name,
			String label) {
		return new MapBuilder("timing").set("&utc", category).set("&utt", str(intervalInMilliseconds))
				.set("&utv", name).set("&utl", label);
	}

	public static MapBuilder createTransaction(String transactionId, String affiliation, Double revenue,
			Double tax, Double shipping, String currencyCode) {
		return new MapBuilder("transaction").set("&ti", transactionId).set("&ta", affiliation)
				.set("&tr", str(revenue)).set("&tt", str(tax)).set("&ts", str(shipping))
				.set("&cu", currencyCode);
	}

	public static MapBuilder createItem(String transactionId, String name, String sku, String category,
			Double price, Long quantity, String currencyCode) {
		return new MapBuilder("item").set("&ti", transactionId).set("&in", name).set("&ic", sku)
				.set("&iv", category).set("&ip", str(price)).set("&iq", str(quantity))
				.set("&cu", currencyCode);
	}

	public MapBuilder set(String paramName, String paramValue) {
		if (paramValue != null) {
			mMap.put(paramName, paramValue);
		} else {
			mMap.remove(paramName);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}

	private static String str(Object value) {
		return value == null ? null : String.valueOf(value);
	}
}
