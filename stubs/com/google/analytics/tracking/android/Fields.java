/*
 * Stand-in for Google Analytics v3 for Android (Fields): the parameter names that callers use.
 */
package com.google.analytics.tracking.android;

public class Fields {
	public static final String SCREEN_NAME = "&cd";

	private Fields() {
	}
}
