/*
 * Runs the design image chooser's three web sources (image search, Facebook and Instagram) against
 * WebApiServer, which is started before each test. A flow opens the chooser with tapSource and
 * builds each activity that MainView or the previous screen started, using open. It then taps grid
 * cells and passes each result back with handBack until MainView shows DesignChooseProductFragment
 * with the chosen image URL. The paging checks depend on the server's page sizes and on a trailing
 * load-more or status cell with a null item. Other tests cover overlapping searches, an
 * unreachable server, lifecycle changes during a load, Instagram re-authorization and a dialog
 * that survives recreation.
 */
package com.ixnera.android.app.fragments;

import static com.ixnera.android.app.MainLooper.idle;
import static com.ixnera.android.app.MainLooper.waitFor;
import static com.ixnera.android.app.MainLooper.waitForTasks;
import static com.ixnera.android.app.Steps.current;
import static com.ixnera.android.app.Steps.handBack;
import static com.ixnera.android.app.Steps.nextStarted;
import static com.ixnera.android.app.Steps.press;
import static com.ixnera.android.app.Steps.signUp;
import static com.ixnera.android.app.Steps.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.facebook.LoginActivity;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.WebApiSetting;
import com.ixnera.android.app.activities.FacebookAlbumView;
import com.ixnera.android.app.activities.FacebookPhotoDetailsView;
import com.ixnera.android.app.activities.FacebookPhotoView;
import com.ixnera.android.app.activities.ImageSearchDetailsView;
import com.ixnera.android.app.activities.ImageSearchView;
import com.ixnera.android.app.activities.InstagramAuthView;
import com.ixnera.android.app.activities.InstagramPhotosView;
import com.ixnera.android.app.activities.LoginView;
import com.ixnera.android.app.activities.MainView;
import com.ixnera.android.app.bing.BingImage;
import com.ixnera.android.app.facebook.FbPhoto;
import com.ixnera.android.app.stubs.WebApiServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The chooser's three web sources against the stand-in web server, up to the product chooser. */
@RunWith(RobolectricTestRunner.class)
public class WebImageSourcesTest {

	/**
	 * The base URL returned by WebApiServer.start, and every chosen image URL must begin with it
	 * followed by "/img/".
	 */
	private String server;
	private MainView main;

	@Before
	public void startServer() throws Exception {
		server = WebApiServer.start();
	}

	/** MainView showing the image chooser, after a tap on one source button. */
	private void tapSource(int button) {
		// Starts a fresh MainView and switches it to the design image chooser before tapping the
		// source.
		main = startMain(new Intent());
		main.onLeftMenuClick("design");
		idle();
		main.findViewById(button).performClick();
		idle();
	}

	/** Runs the activity that from started for a result. */
	private static <T extends Activity> T open(Activity from, Class<T> type) {
		// Builds the activity from the intent that `from` started for that class, and setup takes
		// it through create, start and resume.
		return Robolectric.buildActivity(type, nextStarted(from, type)).setup().get();
	}

	private static AdapterView<?> grid(Activity a, int id) {
		return (AdapterView<?>) a.findViewById(id);
	}

	private static int count(AdapterView<?> grid) {
		return grid.getAdapter().getCount();
	}

	private static void tap(AdapterView<?> grid, int position) {
		grid.performItemClick(null, position, position);
		idle();
	}

	private void assertProductChooserWith(String url) {
		Fragment shown = current(main);
		// An exact class match, so a subclass of the product chooser would fail.
		assertEquals(DesignChooseProductFragment.class, shown.getClass());
		assertEquals(url, shown.getArguments().getString("url"));
		assertTrue(url, url.startsWith(server + "/img/"));
	}

	private static void search(ImageSearchView search, String query) {
		((EditText) search.findViewById(R.id.image_search_view_edit_query)).setText(query);
		search.findViewById(R.id.image_search_view_search_btn).performClick();
		idle();
	}

	@Test
	public void bingImageGoesFromSearchThroughDetailsToTheProductChooser() throws Exception {
		tapSource(R.id.design_image_frag_web_btn_block);
		ImageSearchView search = open(main, ImageSearchView.class);
		AdapterView<?> grid = grid(search, R.id.image_search_view_gridview);

		// 40 cats: a page of 30 plus the load-more cell, then the last 10 appended
		search(search, "cat");
		// 31 cells: 30 results plus a load-more cell whose item is null at position 30.
		waitFor(() -> count(grid) == 31 && grid.getAdapter().getItem(30) == null);
		tap(grid, 30);
		// 41 cells: all 40 results, with no load-more cell after the last page.
		waitFor(() -> count(grid) == 41);
		// a new query starts again from the first result
		search(search, "red dog");
		// A new query resets the paging, and "red dog" has four results.
		waitFor(() -> count(grid) == 4);
		BingImage image = (BingImage) grid.getAdapter().getItem(0);
		assertEquals("Red dog 8", image.getTitle());

		tap(grid, 0);
		ImageSearchDetailsView details = open(search, ImageSearchDetailsView.class);
		details.findViewById(R.id.image_search_details_view_button_use).performClick();
		// Each result is handed back one screen at a time, from details to search and then from
		// search to MainView.
		handBack(search, details);
		handBack(main, search);
		assertProductChooserWith(image.getMediaUrl());
	}

	@Test
	public void aNewQueryWhileASearchRunsShowsOnlyTheNewResults() throws Exception {
		// Built directly rather than through MainView, because only the search screen is under
		// test here.
		ImageSearchView search = Robolectric.buildActivity(ImageSearchView.class).setup().get();
		EditText query = (EditText) search.findViewById(R.id.image_search_view_edit_query);
		query.setText("cat");
		search.findViewById(R.id.image_search_view_search_btn).performClick();
		query.setText("red dog");
		// The second search starts before the first one's task finishes. After waitForTasks only
		// the "red dog" results may remain.
		search.findViewById(R.id.image_search_view_search_btn).performClick();
		waitForTasks();
		AdapterView<?> grid = grid(search, R.id.image_search_view_gridview);
		assertEquals(4, count(grid));
		assertEquals("Red dog 8", ((BingImage) grid.getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void failedOrEmptySearchOnlyShowsAToast() throws Exception {
		// Binding and then closing gives a loopback port on which nothing listens, so requests
		// fail to connect.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		// Points the web API base URL at the closed port through the system property.
		System.setProperty(WebApiSetting.BASE_URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
		try {
			ImageSearchView search = Robolectric.buildActivity(ImageSearchView.class).setup().get();
			// A query of blanks is rejected before any request is made.
			search(search, "  ");
			assertEquals("enter some to search", ShadowToast.getTextOfLatestToast());
			search(search, "cat");
			waitFor(() -> "Oops, error while searching...Please check internet connection".equals(ShadowToast.getTextOfLatestToast()));
			// A failed search leaves the grid empty.
			assertEquals(0, count(grid(search, R.id.image_search_view_gridview)));
			// An error keeps the search screen open.
			assertFalse(search.isFinishing());
		} finally {
			WebApiServer.start();
		}
	}

	@Test
	public void facebookPhotoGoesFromConnectThroughAlbumsToTheProductChooser() throws Exception {
		signUp("fb@example.com");
		tapSource(R.id.design_image_frag_facebook_btn_block);
		// Accepts the Facebook connect dialog, which MainView shows under that tag.
		press(main, "facebook_connect_request_dialog", DialogInterface.BUTTON_POSITIVE);
		// the link's sign-in result comes back to MainView, which passes request 55 on
		handBack(main, open(main, LoginActivity.class));
		// The sign-in result has to mark the user as Facebook-linked before the album screen
		// opens.
		assertTrue(Setting.isUserFacebookLinked(main));

		FacebookAlbumView albums = open(main, FacebookAlbumView.class);
		waitFor(() -> count(albums.getListView()) == 3);
		// The second album opens the photo screen.
		tap(albums.getListView(), 1);
		FacebookPhotoView photos = open(albums, FacebookPhotoView.class);
		AdapterView<?> grid = grid(photos, R.id.fb_photo_gridview);
		// 30 photos: 25 and the status cell, then the next URL's 5 and no cell
		waitFor(() -> count(grid) == 26);
		tap(grid, 25);
		// Tapping the status cell loads the next URL, which adds 5 photos and leaves no cell: 30
		// in all, so 29 is the last photo.
		waitFor(() -> count(grid) == 30);
		FbPhoto photo = (FbPhoto) grid.getAdapter().getItem(29);

		tap(grid, 29);
		FacebookPhotoDetailsView details = open(photos, FacebookPhotoDetailsView.class);
		details.findViewById(R.id.fb_photo_details_view_button_use).performClick();
		handBack(photos, details);
		handBack(albums, photos);
		handBack(main, albums);
		// The product chooser receives the photo's source image URL, not its thumbnail.
		assertProductChooserWith(photo.getSourceImageUrl());
	}

	@Test
	public void screensThatComeBackWhileAPageLoadsFetchItOnce() throws Exception {
		signUp("fb@example.com");
		tapSource(R.id.design_image_frag_facebook_btn_block);
		press(main, "facebook_connect_request_dialog", DialogInterface.BUTTON_POSITIVE);
		handBack(main, open(main, LoginActivity.class));

		// the album screen restarts and the photo screen resumes while their first page loads
		FacebookAlbumView albums = Robolectric.buildActivity(FacebookAlbumView.class, nextStarted(main, FacebookAlbumView.class))
				.create().start().stop().restart().resume().visible().get();
		waitForTasks();
		// Three albums, not six, so the restart did not append a second copy of the page.
		assertEquals(3, count(albums.getListView()));
		tap(albums.getListView(), 1);
		FacebookPhotoView photos = Robolectric.buildActivity(FacebookPhotoView.class, nextStarted(albums, FacebookPhotoView.class))
				.create().start().resume().pause().resume().visible().get();
		waitForTasks();
		// 26 cells means one page plus the status cell, not two pages.
		assertEquals(26, count(grid(photos, R.id.fb_photo_gridview)));
	}

	@Test
	public void rejectedInstagramTokenIsAuthorizedAgainThenAPhotoIsChosen() throws Exception {
		signUp("ig@example.com");
		// Stores a token the server rejects, so the photo screen's first request fails.
		Setting.saveInstagramAccessToken(RuntimeEnvironment.getApplication(), "no-longer-valid");
		tapSource(R.id.design_image_frag_instagram_btn_block);
		InstagramPhotosView rejected = open(main, InstagramPhotosView.class);
		// The photo screen finishes itself when the token is rejected.
		waitFor(rejected::isFinishing);
		assertEquals(InstagramPhotosView.RESULT_REAUTHORIZE, shadowOf(rejected).getResultCode());
		// Handing back RESULT_REAUTHORIZE makes MainView start InstagramAuthView.
		handBack(main, rejected);

		// the WebView's part: load the authorize page, follow its redirect to the app
		InstagramAuthView auth = open(main, InstagramAuthView.class);
		WebView web = (WebView) auth.findViewById(R.id.instagram_auth_view_webview);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the Location header of the authorize page can be read.
		page.setInstanceFollowRedirects(false);
		String redirect = page.getHeaderField("Location");
		assertTrue(redirect, redirect.startsWith(InstagramAuthView.REDIRECT_URI + "#access_token="));
		// The client takes over the redirect to the app's URI and saves the token from its
		// fragment, which links the user.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
		assertTrue(Setting.isUserInstagramLinked(auth));
		handBack(main, auth);

		InstagramPhotosView photos = open(main, InstagramPhotosView.class);
		AdapterView<?> grid = grid(photos, R.id.instagram_photos_view_gridview);
		// 26 photos: 20 and the load-more cell, then next_url's 6 and no cell
		waitFor(() -> count(grid) == 21);
		tap(grid, 20);
		// next_url adds 6 photos with no cell after them: 26 in all.
		waitFor(() -> count(grid) == 26);
		// Position 25 is the last photo, and tapping it finishes the screen with that photo's full
		// URL.
		tap(grid, 25);
		handBack(main, photos);
		assertProductChooserWith(shadowOf(photos).getResultIntent().getStringExtra(InstagramPhotosView.EXTRA_IMAGE_FULL_URL));
	}

	@Test
	public void instagramRegisterResultReachesTheChooser() {
		tapSource(R.id.design_image_frag_instagram_btn_block);
		// Accepting the register dialog starts LoginView for a result.
		press(main, "instagram_register_account_dialog", DialogInterface.BUTTON_POSITIVE);
		Intent login = nextStarted(main, LoginView.class);
		// A cancelled result with no data must still reach the chooser and show the cancel toast.
		shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("Account Signup canceled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void requestDialogOutlivesTheActivityBeingRecreated() {
		// Keeps the controller so that the activity can be recreated and the new instance fetched.
		ActivityController<MainView> controller = Robolectric.buildActivity(MainView.class, new Intent()).setup();
		main = controller.get();
		main.onLeftMenuClick("design");
		idle();
		main.findViewById(R.id.design_image_frag_instagram_btn_block).performClick();
		idle();
		controller.recreate(); // e.g. the screen is turned
		// After recreate the old instance is gone, so the new one is read back from the
		// controller.
		main = controller.get();
		idle();
		// The dialog is found by its tag on the recreated activity, and its result is still
		// delivered to the chooser.
		press(main, "instagram_register_account_dialog", DialogInterface.BUTTON_POSITIVE);
		shadowOf(main).receiveResult(nextStarted(main, LoginView.class), Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("Account Signup canceled", ShadowToast.getTextOfLatestToast());
	}
}
