/*
 * Stand-in for com.parse.ParseClassName (Parse Android SDK 1.x): names the Parse class a
 * ParseObject subclass is stored as.
 */
package com.parse;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParseClassName {
	String value();
}
