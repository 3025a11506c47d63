/*
 * Runs the splash activity under Robolectric through a first run, later runs and deep links, a
 * pause and resume while loading, an unusable price answer in the Parse config, and a push open
 * that carries a coupon. Each test starts SplashView with a chosen intent and lets the main looper
 * run. It then checks the activities the splash started, the prices Setting holds, and the log
 * lines, clipboard and toasts left behind.
 */
package com.ixnera.android.app.activities;

import static com.ixnera.android.app.MainLooper.waitFor;
import static com.ixnera.android.app.MainLooper.waitForTasks;
import static com.ixnera.android.app.Steps.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.parse.Parse;
import com.parse.ParseUser;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashViewTest {

	@Before
	public void framesOnlyAsTheClockAdvances() {
		// the tutorial's and the splash text's animations never end; this keeps idle() finite
		ShadowChoreographer.setPaused(true);
	}

	/**
	 * The application context is shared by every test, for reading and seeding Setting.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup() runs create, start and resume, so by the time this returns the splash has begun its
	 * loading work.
	 */
	private SplashView startSplash(Intent intent) {
		return Robolectric.buildActivity(SplashView.class, intent).setup().get();
	}

	/**
	 * Matches by substring against every log line kept for the tag, so one matching entry is
	 * enough.
	 */
	private static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
	}

	@Test
	public void firstRunStoresPricesAndShowsTheTutorialThenMainView() throws Exception {
		SplashView splash = startSplash(new Intent(Intent.ACTION_MAIN));
		// No earlier isShowTutorial call here, so this is a first run and the tracker logs an
		// install.
		assertTrue(logged("MobileAppTracker", "install"));
		nextStartedService(intent -> intent.getBooleanExtra("update_minappversion", false));

		// Moves the looper clock 2.5 s so the loading text has time to change while the work is
		// still running.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("Still loading, just a moment...",
				((TextView) splash.findViewById(R.id.splashview_text)).getText().toString());

		waitFor(() -> shadowOf(splash).peekNextStartedActivityForResult() != null);
		IntentForResult tutorial = shadowOf(splash).getNextStartedActivityForResult();
		assertEquals(TutorialSwipeView.class.getName(), tutorial.intent.getComponent().getClassName());
		// The tutorial is already up before the prices arrive, so the test waits separately until
		// some price JSON is stored.
		waitFor(() -> Setting.getProductPriceJsonObject(app).length() > 0);
		nextStartedService(intent -> intent.getBooleanExtra("update_product", false));
		assertFalse(splash.isFinishing());

		// back out of the tutorial: MainView all the same
		shadowOf(splash).receiveResult(tutorial.intent, Activity.RESULT_CANCELED, null);
		// A cancelled tutorial still leads to MainView, and the splash finishes itself.
		assertEquals(MainView.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void laterRunAndDeepLinkGoStraightToMainView() throws Exception {
		// Calling isShowTutorial once before the splash starts gives a later run: the splash skips
		// the tutorial and goes straight to MainView.
		Setting.isShowTutorial(app);
		// A plain launch and a VIEW deep link must both end in MainView.
		for (Intent intent : new Intent[] { new Intent(Intent.ACTION_MAIN),
				new Intent(Intent.ACTION_VIEW, Uri.parse("onlystarfish://home")) }) {
			SplashView splash = startSplash(intent);
			waitFor(splash::isFinishing);
			assertEquals(MainView.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		}
		// On a later run the tracker logs an update instead of an install.
		assertTrue(logged("MobileAppTracker", "update"));
	}

	@Test
	public void leavingAndComingBackStillStartsMainViewOnce() throws Exception {
		Setting.isShowTutorial(app);
		// The controller is kept so the running splash can be paused and resumed while it loads.
		ActivityController<SplashView> running = Robolectric.buildActivity(SplashView.class, new Intent(Intent.ACTION_MAIN)).setup();
		SplashView splash = running.get();
		running.pause().resume();
		// the 6 s timeout passes while the prices are still on their way, then every fetch ends
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(splash.isFinishing());
		waitForTasks();
		int mainViews = 0;
		// getNextStartedActivity removes each intent it returns, so this loop drains all started
		// activities and counts the MainView ones.
		for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null;) {
			if (MainView.class.getName().equals(started.getComponent().getClassName())) mainViews++;
		}
		assertEquals(1, mainViews);
	}

	@Test
	public void invalidPriceStringKeepsTheStoredPrices() throws Exception {
		// the server's price function answers something that is not JSON
		File store = new File(app.getFilesDir(), "parse/store.json");
		JSONObject root = new JSONObject(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8));
		// Both price keys in the config are replaced with text that is not JSON.
		root.getJSONObject("config").put("latestProductInfo", "Service Unavailable").put("latestProductInfoTest", "Service Unavailable");
		Files.write(store.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
		// Parse is initialized after the file is written, so it sets up from the edited store.
		Parse.initialize(app, "test", "test");
		ParseUser.enableAutomaticUser();
		Setting.isShowTutorial(app);
		// These are the prices stored before launch. A bad answer must leave 1999 in place.
		Setting.saveProductPriceJsonString(app, "{\"iphone5\":{\"salePrice\":1999}}");

		SplashView splash = startSplash(new Intent(Intent.ACTION_MAIN));
		waitFor(splash::isFinishing);
		assertEquals(1999, Setting.getProductPriceJsonObject(app).getJSONObject("iphone5").getInt("salePrice"));
	}

	@Test
	public void pushOpenPassesTagAndCouponToSplashView() throws Exception {
		// The push payload travels as a JSON string under the com.parse.Data extra, as a Parse
		// push open delivers it.
		Intent push = new Intent(app, PushActivity.class).putExtra("com.parse.Data",
				"{\"alert\":\"10% off today\",\"tag\":\"spring\",\"action\":\"coupon\",\"coupon\":\"SPRING10\"}");
		PushActivity pushActivity = Robolectric.buildActivity(PushActivity.class, push).setup().get();
		// PushActivity only forwards: it finishes at once and starts SplashView with the push tag.
		assertTrue(pushActivity.isFinishing());
		Intent open = shadowOf(pushActivity).getNextStartedActivity();
		assertEquals(SplashView.class.getName(), open.getComponent().getClassName());
		assertEquals("spring", open.getStringExtra(SplashView.PUSH_TAG));

		SplashView splash = startSplash(open);
		// Starting from the push intent logs a push_open event and copies the coupon code to the
		// clipboard with a toast.
		assertTrue(logged("GAV3", "push_open"));
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE);
		assertEquals("SPRING10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Coupon SPRING10 copied", ShadowToast.getTextOfLatestToast());
		// There was no earlier isShowTutorial call, so after a push open the splash still goes on
		// to start the tutorial for a result.
		waitFor(() -> shadowOf(splash).peekNextStartedActivityForResult() != null);
	}
}
