/*
 * Stand-in for Google+ (Play services) Person: the signed-in account's profile, as far as the
 * PlusClient stand-in gives it.
 */
package com.google.android.gms.plus.model.people;

public interface Person {
	String getId();
}
