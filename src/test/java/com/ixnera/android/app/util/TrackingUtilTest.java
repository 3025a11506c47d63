/*
 * Robolectric tests of TrackingUtil. The country lookup is driven through the shadow
 * TelephonyManager, changing one setting at a time, and amounts go through the bucketing map
 * builder.
 */
package com.ixnera.android.app.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class TrackingUtilTest {

	@Test
	@Config(qualifiers = "en-rGB")
	public void countryCodeTriesSimThenNetworkThenLocale() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

		tm.setSimCountryIso("US");
		tm.setNetworkCountryIso("FR");
		// The SIM country wins over the network country and comes back lower-cased.
		assertEquals("us", TrackingUtil.getCountryCode(context));

		tm.setSimCountryIso("");
		tm.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		assertEquals("fr", TrackingUtil.getCountryCode(context));

		// a CDMA phone's network country is not trusted
		tm.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		assertEquals("Locale-GB", TrackingUtil.getCountryCode(context));

		tm.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		tm.setNetworkCountryIso("FRA");
		// A three-letter network code is not taken either, so the locale is used again.
		assertEquals("Locale-GB", TrackingUtil.getCountryCode(context));
	}

	@Test
	public void amountsGoIntoTenDollarBuckets() {
		// 2599 cents is $25.99, which falls in bucket 2; 999 cents is $9.99, which falls in bucket
		// 0.
		assertEquals("below 2", TrackingUtil.buildHashMapWithBucket("Amount", 2599).get("Amount"));
		assertEquals("below 0", TrackingUtil.buildHashMapWithBucket("Amount", 999).get("Amount"));
	}
}
