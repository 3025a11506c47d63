/*
 * Calls AppUpdateService.onHandleIntent on the test thread three times, each with one boolean
 * extra, and after each call checks what it wrote to Setting or to the Parse server. The order
 * matters: the empty price object after the first call holds only because update_product has not
 * run yet.
 */
package com.ixnera.android.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.parse.ParseCloud;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.ixnera.android.app.Setting;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateServiceTest {

	@Test
	public void eachExtraDoesItsUpdateThroughParse() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppUpdateService service = Robolectric.buildService(AppUpdateService.class).create().get();

		service.onHandleIntent(new Intent(app, AppUpdateService.class).putExtra("update_minappversion", true));
		// The expected version is fetched as a string from the same cloud function, so it is not
		// fixed in the test.
		String minAppVersion = ParseCloud.callFunction("minAppVersion", new HashMap<String, Object>());
		assertEquals(Integer.parseInt(minAppVersion), Setting.getMinAppVersion(app));
		assertEquals(0, Setting.getProductPriceJsonObject(app).length());

		service.onHandleIntent(new Intent(app, AppUpdateService.class).putExtra("update_product", true));
		assertTrue(Setting.getProductPriceJsonObject(app).length() > 0);

		ParseUser user = ParseUser.getCurrentUser();
		// RunCount is changed only locally; the fresh server query sees 3 only if update_user
		// saves the current user.
		user.put("RunCount", 3);
		service.onHandleIntent(new Intent(app, AppUpdateService.class).putExtra("update_user", true));
		assertEquals(3, new ParseQuery<ParseUser>(ParseUser.class).get(user.getObjectId()).getInt("RunCount"));
	}
}
