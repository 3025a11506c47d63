/*
 * Robolectric tests of what the app does with an incoming GCM message. deliver builds the RECEIVE
 * intent from key/value pairs, broadcasts it, idles the main looper so the app's receiver runs and
 * starts GcmIntentService, then runs that service's handler on the test thread. The tests then
 * read the notification manager and Setting. The last test runs GcmRegisterIntentService directly
 * and checks the GCM id saved on the current Parse user.
 */
package com.ixnera.android.app.receiver;

import static com.ixnera.android.app.Steps.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixnera.android.app.Setting;
import com.ixnera.android.app.activities.SplashView;
import com.ixnera.android.app.service.GcmIntentService;
import com.ixnera.android.app.service.GcmRegisterIntentService;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {

	private Application app;
	private NotificationManager notificationManager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Delivers a GCM message as the device does and runs the service the receiver hands it to. */
	private void deliver(String... keyValues) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// Arguments are read in pairs, key then value, so ("TYPE", "noti") becomes the string
		// extra TYPE=noti; an odd count throws on the last key.
		for (int i = 0; i < keyValues.length; i += 2) message.putExtra(keyValues[i], keyValues[i + 1]);
		// The broadcast is queued on the main looper, and idling it runs the receiver now, before
		// the started service is looked for.
		app.sendOrderedBroadcast(message, null);
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = nextStartedService(GcmIntentService.class);
		// handleIntent calls onHandleIntent on this thread, so whatever it posts or stores exists
		// when deliver returns.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
	}

	@Test
	public void notificationMessageIsPostedAndOpensTheApp() {
		deliver("TYPE", "noti", "TITLE", "Weekend sale", "TEXT", "20% off all canvases");

		assertEquals(1, notificationManager.getActiveNotifications().length);
		Notification n = shadowOf(notificationManager).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Weekend sale", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("20% off all canvases", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The content intent is a PendingIntent; its saved Intent shows that tapping the
		// notification starts SplashView.
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SplashView.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void notificationWithALargeIconThatIsNotBase64IsPostedWithoutIt() {
		// This LARGEICON value cannot be base64-decoded, yet the notification must still be posted
		// with its title, only without a large icon.
		deliver("TYPE", "noti", "TITLE", "Weekend sale", "TEXT", "20% off all canvases", "LARGEICON", "not base64");

		Notification n = shadowOf(notificationManager).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Weekend sale", n.extras.getString(Notification.EXTRA_TITLE));
		assertNull(n.getLargeIcon());
	}

	@Test
	public void messageWithoutTitleOrOfUnknownTypeDoesNothing() {
		// Neither a noti message without TITLE nor one of unknown TYPE may post anything or change
		// the settings, which keep their defaults of 0 and an empty object.
		deliver("TYPE", "noti", "TEXT", "no title");
		deliver("TYPE", "other");

		assertEquals(0, notificationManager.getActiveNotifications().length);
		assertEquals(0, Setting.getMinAppVersion(app));
		assertEquals(0, Setting.getProductPriceJsonObject(app).length());
	}

	@Test
	public void updateMessageStoresMinimumVersionAndPricesFromTheServer() throws Exception {
		// The update message itself holds no values; the version 1 and the price 1995 are what the
		// test expects the app to load from its server, with no notification shown.
		deliver("TYPE", "update");

		assertEquals(1, Setting.getMinAppVersion(app));
		assertEquals(1995, Setting.getProductPriceJsonObject(app).getJSONObject("iPhone 5/5S Case").getInt("salePrice"));
		assertEquals(0, notificationManager.getActiveNotifications().length);
	}

	@Test
	public void registrationStoresTheGcmIdOnTheUser() throws Exception {
		Robolectric.buildIntentService(GcmRegisterIntentService.class, new Intent(app, GcmRegisterIntentService.class))
				.create().handleIntent();

		String regid = ParseUser.getCurrentUser().getString("GCMId");
		assertTrue(regid != null && regid.length() > 20);
		// kept on the server: a fresh query for the user sees it
		assertEquals(regid, new ParseQuery<ParseUser>(ParseUser.class).get(ParseUser.getCurrentUser().getObjectId()).getString("GCMId"));
	}
}
