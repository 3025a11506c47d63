/*
 * Stand-in for com.parse.FindCallback (Parse Android SDK 1.x): called on the main thread with the
 * objects a query found, or with the error.
 */
package com.parse;

import java.util.List;

public abstract class FindCallback<T extends ParseObject> {
	public abstract void done(List<T> objects, ParseException e);
}
