/*
 * Checks that Setting offers the saved coupon code only when it was saved after the given time:
 * null before any save, the code for a cutoff two hours back, and null again once the cutoff is
 * later than the save.
 */
package com.ixnera.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void savedCouponIsOfferedOnlyWhenSavedSinceTheGivenTime() throws Exception {
		assertNull(Setting.getSavedCouponCodeIfAvailable(ctx, 0L));

		Setting.saveCouponCode(ctx, "SPRING10");
		// the cart's two-hour window
		assertEquals("SPRING10", Setting.getSavedCouponCodeIfAvailable(ctx, System.currentTimeMillis() - 7200000L));
		// saved before the given time: too old
		Thread.sleep(5);
		// The 5 ms sleep puts this cutoff after the save time.
		assertNull(Setting.getSavedCouponCodeIfAvailable(ctx, System.currentTimeMillis()));
	}
}
