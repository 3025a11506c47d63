package com.ixnera.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void tutorialAndGestureHelpShowOnce() {
		// first launch: a new user for the install tracking, and the tutorial is due
		assertFalse(Setting.isTutorialAlreadyShowed(ctx));
		assertTrue(Setting.isShowTutorial(ctx));
		// the splash asks again after the tutorial and must go on to the main screen
		assertTrue(Setting.isTutorialAlreadyShowed(ctx));
		assertFalse(Setting.isShowTutorial(ctx));

		// the design screen asks on every resume, also right after the help closes
		assertTrue(Setting.isShowGestureHelp(ctx));
		assertFalse(Setting.isShowGestureHelp(ctx));
	}

	@Test
	public void savedCouponIsOfferedOnlyWhenSavedSinceTheGivenTime() throws Exception {
		assertNull(Setting.getSavedCouponCodeIfAvailable(ctx, 0L));

		long before = System.currentTimeMillis();
		Setting.saveCouponCode(ctx, "SPRING10");
		assertEquals("SPRING10", Setting.getSavedCouponCodeIfAvailable(ctx, 0L));
		// the cart's two-hour window
		assertEquals("SPRING10", Setting.getSavedCouponCodeIfAvailable(ctx, System.currentTimeMillis() - 7200000L));
		// saved before the given time: too old
		Thread.sleep(5);
		assertNull(Setting.getSavedCouponCodeIfAvailable(ctx, System.currentTimeMillis()));
		// saving again restarts the window
		Setting.saveCouponCode(ctx, "SPRING10");
		assertEquals("SPRING10", Setting.getSavedCouponCodeIfAvailable(ctx, before + 1));
	}

	@Test
	public void priceJsonIsNeverNull() {
		assertEquals(0, Setting.getProductPriceJsonObject(ctx).length());
		Setting.saveProductPriceJsonString(ctx, "{\"Mouse Pad\":{\"salePrice\":795}");
		assertEquals(0, Setting.getProductPriceJsonObject(ctx).length());
		Setting.saveProductPriceJsonString(ctx, "{\"Mouse Pad\":{\"salePrice\":795}}");
		assertEquals(795, Setting.getProductPriceJsonObject(ctx).optJSONObject("Mouse Pad").optInt("salePrice"));
	}

	@Test
	public void anonymousAutomaticUserIsNotLoggedIn() throws Exception {
		// the application starts with Parse's automatic anonymous user
		ParseUser user = ParseUser.getCurrentUser();
		assertNotNull(user);
		assertFalse(Setting.isUserLogin(ctx));
		user.setUsername("ann");
		user.setPassword("secret");
		user.signUp();
		assertTrue(Setting.isUserLogin(ctx));
		// logout falls back to a new anonymous user, as MainView does
		ParseUser.logOut();
		ParseUser.enableAutomaticUser();
		assertNotNull(ParseUser.getCurrentUser());
		assertFalse(Setting.isUserLogin(ctx));
	}
}
