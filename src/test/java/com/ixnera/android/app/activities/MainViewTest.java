/*
 * Tests MainView, which swaps screen fragments into its content frame, through its header buttons,
 * left menu rows, dialogs and the intents it starts. Each test first adds local data or settings,
 * then starts MainView with an intent and idles the main looper. Helpers read the fragment shown
 * in the frame and the titles of the menu rows, and tap rows by title. Links are checked through
 * the intent MainView last started, since Robolectric records started activities rather than
 * opening them. Further tests cover dialogs across recreation and pause, store links with and
 * without a store app, cache cleaning off the main thread, and logout.
 */
package com.ixnera.android.app.activities;

import static com.ixnera.android.app.MainLooper.idle;
import static com.ixnera.android.app.MainLooper.waitFor;
import static com.ixnera.android.app.Steps.current;
import static com.ixnera.android.app.Steps.nextStartedService;
import static com.ixnera.android.app.Steps.press;
import static com.ixnera.android.app.Steps.signUp;
import static com.ixnera.android.app.Steps.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.domain.MDatabaseHelper;
import com.ixnera.android.app.domain.OrderItem;
import com.ixnera.android.app.service.GcmRegisterIntentService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainViewTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private MainView main;

	/**
	 * Compares screens by the simple class name of the fragment in the content frame.
	 */
	private String shown() {
		return current(main).getClass().getSimpleName();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		idle();
	}

	private List<String> rows() {
		ListView list = (ListView) main.findViewById(android.R.id.list);
		List<String> titles = new ArrayList<>();
		// The adapter count includes the header views, so titles start after them; each row view
		// is built fresh from the adapter, so rows scrolled out of sight count too.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.leftmenu_row_title)).getText().toString());
		}
		return titles;
	}

	private void tapRow(String title) {
		ListView list = (ListView) main.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		// rows() leaves out the headers, so their count is added back: with one header, the title
		// at index 1 is position 2, and a missing title gives -1 + 1 = 0, below the header count.
		int i = rows().indexOf(title) + list.getHeaderViewsCount();
		if (i < list.getHeaderViewsCount()) fail("no menu row " + title);
		// performItemClick goes through the list's item click listener, as a tap would, with the
		// row's adapter position and id.
		list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
		idle();
	}

	/**
	 * A cart line with count 1 stored straight in the local database; the header badge counts
	 * these lines.
	 */
	private void addCartRow(String designId) {
		OrderItem item = new OrderItem();
		item.setmDesignIdLocal(designId);
		item.setmCount(1);
		MDatabaseHelper.get(app).addOrderItem(item);
	}

	@Test
	public void headerBadgeAndMenuRowsOpenTheScreens() {
		// Added before start so the first badge already reads 1.
		addCartRow("d1");
		main = startMain(new Intent());
		assertEquals("HomeFragment", shown());
		assertEquals("Home", text(R.id.header_center_text));
		assertEquals("1", text(R.id.header_right_button_overlay_text));
		assertEquals(View.VISIBLE, main.findViewById(R.id.header_right_button_overlay_text).getVisibility());
		// The min app version setting is not raised here, so no update dialog is expected.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("appUpdateDialog"));
		// Starting MainView also starts the GCM registration service; nextStartedService fails if
		// it never was.
		nextStartedService(GcmRegisterIntentService.class);

		assertFalse(main.findViewById(R.id.menu_frame).isShown());
		click(R.id.header_left_button);
		assertTrue(main.findViewById(R.id.menu_frame).isShown());
		// Each pair is a menu row title and the fragment it must show; Home comes last so the
		// header buttons below start from the home screen.
		String[][] screens = { { "Cart", "CartFragment" }, { "Coupons", "CouponFragment" },
				{ "Order History", "OrderHistoryFragment" }, { "Settings", "PrefFragment" }, { "About", "AboutFragment" },
				{ "Home", "HomeFragment" } };
		for (String[] screen : screens) {
			tapRow(screen[0]);
			assertEquals(screen[1], shown());
		}
		assertFalse(main.findViewById(R.id.menu_frame).isShown());
		click(R.id.leftmenu_top_design);
		assertEquals("DesignChooseImageFragment", shown());
		click(R.id.leftmenu_top_gallery);
		assertEquals("IdeasCategoryFragment", shown());
		click(R.id.header_right_button);
		assertEquals("CartFragment", shown());

		tapRow("Contact");
		// Contact opens a web page rather than a screen.
		assertEquals("http://www.photoprint.example/contact-us/", shadowOf(main).getNextStartedActivity().getDataString());
		tapRow("Login");
		IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginView.class.getName(), login.intent.getComponent().getClassName());
		// LoginView is started for a result with request code 7788.
		assertEquals(7788, login.requestCode);
	}

	@Test
	public void logoutRowAsksThenLogsOutAndEmptiesTheCart() throws Exception {
		main = startMain(new Intent());
		// The menu shows Login or Logout by the current user; signUp below makes a current user.
		assertTrue(rows().contains("Login"));
		signUp("ann@example.com");
		addCartRow("d1");
		// The row was added after start, so the badge only shows 1 once refreshCartCount reads it
		// again.
		main.refreshCartCount();
		assertEquals("1", text(R.id.header_right_button_overlay_text));
		click(R.id.header_left_button);
		assertTrue(rows().contains("Logout"));
		assertFalse(rows().contains("Login"));

		tapRow("Logout");
		// The negative button must close the dialog and keep the user logged in.
		press(main, "logoutdialog", DialogInterface.BUTTON_NEGATIVE);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("logoutdialog"));
		assertTrue(Setting.isUserLogin(app));

		tapRow("Logout");
		// Confirming logs out, empties the local cart, hides the badge and returns home.
		press(main, "logoutdialog", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Logout", ShadowToast.getTextOfLatestToast());
		assertFalse(Setting.isUserLogin(app));
		assertEquals(0, MDatabaseHelper.get(app).getOrderItemList(0).size());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.header_right_button_overlay_text).getVisibility());
		assertEquals("HomeFragment", shown());
		click(R.id.header_left_button);
		assertTrue(rows().contains("Login"));
	}

	@Test
	public void anOutdatedAppOffersTheStorePage() {
		// A min version one above the running one makes MainView show the update dialog when it
		// starts.
		Setting.setMinAppVersion(app, Setting.getCurrentAppVersion(app) + 1);
		main = startMain(new Intent());
		press(main, "appUpdateDialog", DialogInterface.BUTTON_POSITIVE);
		// Robolectric records this start without checking that anything can open the link; the
		// store test further down covers the case where nothing can.
		assertEquals("market://details?id=com.ixnera.android.app", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void theUpdateDialogIsRestoredWithARecreatedActivity() {
		Setting.setMinAppVersion(app, Setting.getCurrentAppVersion(app) + 1);
		ActivityController<MainView> running = Robolectric.buildActivity(MainView.class, new Intent()).setup();
		idle();
		main = running.recreate().get();
		idle();
		// Exactly one update dialog must be there after recreate, so a restored dialog is not
		// shown a second time beside a new one.
		assertEquals(1, main.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof MainView.AppUpdateDialogFragment).count());
		press(main, "appUpdateDialog", DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.ixnera.android.app", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void aLoadingDialogHiddenWhilePausedIsGoneOnResume() {
		ActivityController<MainView> running = Robolectric.buildActivity(MainView.class, new Intent()).setup();
		idle();
		main = running.get();
		main.showLoadingDialog(true);
		idle();
		running.pause();
		// The dialog is hidden while paused; after resume no fragment may be left under the
		// loadingdialog tag.
		main.showLoadingDialog(false);
		running.resume();
		idle();
		assertNull(main.getSupportFragmentManager().findFragmentByTag("loadingdialog"));
	}

	@Test
	public void aSharedImageOpensTheProductChooser() throws Exception {
		// Two PNG shares of a real 40 by 30 bitmap, each in its own cache file, so the second can
		// be told apart by its URI.
		Intent[] shares = new Intent[2];
		for (int i = 0; i < shares.length; i++) {
			File image = new File(app.getCacheDir(), "shared" + i + ".png");
			try (FileOutputStream out = new FileOutputStream(image)) {
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			shares[i] = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
		}
		ActivityController<MainView> running = Robolectric.buildActivity(MainView.class, shares[0]).setup();
		idle();
		main = running.get();
		assertEquals("DesignChooseProductFragment", shown());
		// a share while the app runs reaches the same MainView (singleTask) through onNewIntent
		running.newIntent(shares[1]);
		idle();
		assertEquals("DesignChooseProductFragment", shown());
		// The fragment's uri argument must be the second share's stream, not the first's.
		assertEquals(shares[1].getParcelableExtra(Intent.EXTRA_STREAM).toString(), current(main).getArguments().getString("uri"));
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheStoreAndSocialPages() {
		main = startMain(new Intent());
		// onLeftMenuClick with the key opens the screen directly, as a menu row would.
		main.onLeftMenuClick("about");
		idle();
		assertEquals("About", text(R.id.header_center_text));
		assertEquals("ExampleApp Android v1.0", text(R.id.about_frag_version_text));
		int[] buttons = { R.id.about_frag_review_app_btn, R.id.about_frag_facebook_btn, R.id.about_frag_twitter_btn };
		String[] pages = { "market://details?id=com.ixnera.android.app", "https://www.facebook.com/ExampleApp",
				"https://www.twitter.com/exampleapp" };
		// Each button must start a view intent for the matching page, read in turn from the
		// recorded starts.
		for (int i = 0; i < buttons.length; i++) {
			click(buttons[i]);
			assertEquals(pages[i], shadowOf(main).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void storeLinksOpenTheStoresWebPageWhenNoStoreAppIsThere() {
		// With checkActivities on, startActivity throws for an intent no activity resolves, so the
		// market link fails and MainView must fall back to the https store page, which the browser
		// entry below can open.
		shadowOf(app).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ixnera.android.app"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		main = startMain(new Intent());
		main.onLeftMenuClick("about");
		idle();
		click(R.id.about_frag_review_app_btn);
		assertEquals(web.getDataString(), shadowOf(main).getNextStartedActivity().getDataString());
		Setting.setMinAppVersion(app, Setting.getCurrentAppVersion(app) + 1);
		main = startMain(new Intent());
		// The update dialog must use the same fallback to the web page.
		press(main, "appUpdateDialog", DialogInterface.BUTTON_POSITIVE);
		assertEquals(web.getDataString(), shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void settingsShowTheAccountCleanTheCacheAndOpenThePolicies() throws Exception {
		File old = new File(app.getCacheDir(), "old.jpg");
		File fresh = new File(app.getCacheDir(), "fresh.jpg");
		for (File f : new File[] { old, fresh }) {
			new FileOutputStream(f).close();
		}
		// 2 * 24 * 3600 * 1000 = 172,800,000 ms, so the old file is two days old while the fresh
		// one was just written; cleaning must delete only the old one.
		old.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		main = startMain(new Intent());
		main.onLeftMenuClick("setting");
		idle();
		assertEquals("Settings", text(R.id.header_center_text));
		// Without a logged-in user the account reads Anonymous and the revoke row is hidden.
		assertEquals("Anonymous", text(R.id.pref_frag_accountinfo_summary));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.pref_frag_revokeplus_block).getVisibility());

		click(R.id.pref_frag_cleancache_block);
		// Cleaning runs off the main thread, so the test waits, up to 20 s, for the toast instead
		// of idling once.
		waitFor(() -> "cache cleaned".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(old.exists());
		assertTrue(fresh.exists());
		// The loading dialog must be gone once the clean ends.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("loading"));

		click(R.id.pref_frag_terms_title);
		assertEquals("http://www.photoapp.example/terms/", shadowOf(main).getNextStartedActivity().getDataString());
		click(R.id.pref_frag_privacy_title);
		assertEquals("http://www.photoapp.example/privacy-policy/", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void revokingGooglePlusLogsOutAndGoesHome() throws Exception {
		signUp("plus.user@example.com");
		// A plusid on the saved user makes Settings show the revoke row.
		ParseUser.getCurrentUser().put("plusid", "104857600000000000001");
		ParseUser.getCurrentUser().save();
		main = startMain(new Intent());
		main.onLeftMenuClick("setting");
		idle();
		assertEquals("plus.user@example.com", text(R.id.pref_frag_accountemail_summary));
		assertEquals(View.VISIBLE, main.findViewById(R.id.pref_frag_revokeplus_block).getVisibility());

		// Revoking shows a toast, logs the user out and returns to the home screen.
		click(R.id.pref_frag_revokeplus_block);
		assertEquals("Google Plus revoked.", ShadowToast.getTextOfLatestToast());
		assertFalse(Setting.isUserLogin(app));
		assertEquals("HomeFragment", shown());
	}
}
