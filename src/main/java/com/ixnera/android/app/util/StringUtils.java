package com.ixnera.android.app.util;

import java.util.List;

/**
 * String helpers shared by the screens.
 */
public class StringUtils {

	/**
	 * true for null, "" or only white space
	 */
	public static boolean isEmptyString(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * "Galaxy S4 Case" gives "Galaxy-S4-Case" (push channel names)
	 */
	public static String spaceToHyphen(String s) {
		return s == null ? null : s.replace(' ', '-');
	}

	/**
	 * 2595 gives "$25.95". With freeForZero, 0 gives "FREE" (shipping fee text).
	 */
	public static String centIntegerToDollorString(int cents, boolean freeForZero) {
		if (freeForZero && cents == 0) {
			return "FREE";
		}
		long abs = Math.abs((long) cents);
		return (cents < 0 ? "-$" : "$") + (abs / 100) + "." + (abs % 100 < 10 ? "0" : "") + (abs % 100);
	}

	/**
	 * Index of the first element whose toString() equals value; 0 when there is none.
	 */
	public static int getIndexFromList(List<?> list, String value) {
		if (list != null && value != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i) != null && value.equals(list.get(i).toString())) {
					return i;
				}
			}
		}
		return 0;
	}
}
