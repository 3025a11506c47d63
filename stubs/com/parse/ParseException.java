/*
 * Stand-in for com.parse.ParseException (Parse Android SDK 1.x): an error of the backend, with the
 * server's message.
 */
package com.parse;

public class ParseException extends Exception {
	ParseException(String message) {
		super(message);
	}
}
