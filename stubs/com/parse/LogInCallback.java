/*
 * Stand-in for com.parse.LogInCallback (Parse Android SDK 1.x): called on the main thread with the
 * logged-in user, or with the error. A cancelled Facebook log-in gives null and null.
 */
package com.parse;

public abstract class LogInCallback {
	public abstract void done(ParseUser user, ParseException e);
}
