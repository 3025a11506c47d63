/*
 * Stand-in for com.parse.SaveCallback (Parse Android SDK 1.x): called on the main thread after a
 * save, with null on success.
 */
package com.parse;

public abstract class SaveCallback {
	public abstract void done(ParseException e);
}
