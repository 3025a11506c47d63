/*
 * Stand-in for com.parse.SignUpCallback (Parse Android SDK 1.x): called on the main thread after
 * ParseUser.signUpInBackground, with null on success.
 */
package com.parse;

public abstract class SignUpCallback {
	public abstract void done(ParseException e);
}
