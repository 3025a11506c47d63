/*
 * Plain JUnit checks of the cents-to-dollars formatter and of the option index lookup.
 */
package com.ixnera.android.app.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void centsFormatAsDollarsAndFreeShipping() {
		// 2595 cents gives $25.95 and 5 gives $0.05, always with two decimals; with the flag set,
		// 0 becomes FREE while 350 still prints as dollars.
		assertEquals("$25.95", StringUtils.centIntegerToDollorString(2595, false));
		assertEquals("$0.05", StringUtils.centIntegerToDollorString(5, false));
		assertEquals("$3.50", StringUtils.centIntegerToDollorString(350, true));
		assertEquals("FREE", StringUtils.centIntegerToDollorString(0, true));
	}

	@Test
	public void unknownOptionValueSelectsTheFirstEntry() {
		assertEquals(2, StringUtils.getIndexFromList(Arrays.asList("S", "M", "L"), "L"));
		// An absent or null value gives index 0, not -1.
		assertEquals(0, StringUtils.getIndexFromList(Arrays.asList("S", "M", "L"), "XXL"));
		assertEquals(0, StringUtils.getIndexFromList(Arrays.asList("S", "M", "L"), null));
	}
}
