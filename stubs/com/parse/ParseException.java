/*
 * Stand-in for com.parse.ParseException (Parse Android SDK 1.x): an error of the backend, with
 * Parse's error codes for the cases the local store raises.
 */
package com.parse;

public class ParseException extends Exception {
	public static final int OTHER_CAUSE = -1;
	public static final int OBJECT_NOT_FOUND = 101;
	public static final int SCRIPT_ERROR = 141;
	public static final int USERNAME_MISSING = 200;
	public static final int PASSWORD_MISSING = 201;
	public static final int USERNAME_TAKEN = 202;
	public static final int EMAIL_TAKEN = 203;
	public static final int ACCOUNT_ALREADY_LINKED = 208;

	private final int code;

	public ParseException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
