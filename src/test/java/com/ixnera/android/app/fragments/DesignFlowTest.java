/*
 * Drives MainView through the design flow under Robolectric: picking a picture from a chooser or
 * the camera-roll grid, choosing a product in the category pager, editing with options and shapes,
 * finishing into cache previews, then buying into the cart and uploading through UploadService.
 * Pictures come from picture(); some are also registered with MediaProvider so that their content
 * URIs read back the same files. setUp empties MediaProvider's static list and creates a provider
 * under the "media" authority before every test. Most tests call startMain after arranging
 * settings and pictures, then steer the activity through its callbacks and check the fragment it
 * shows and what it stores. The remaining tests check TouchImageView drawing, re-uploads by a
 * running UploadService, and Device catalogue values directly.
 */
package com.ixnera.android.app.fragments;

import static com.ixnera.android.app.MainLooper.idle;
import static com.ixnera.android.app.MainLooper.waitFor;
import static com.ixnera.android.app.Steps.current;
import static com.ixnera.android.app.Steps.nextStartedService;
import static com.ixnera.android.app.Steps.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.activities.GestureHelpActivity;
import com.ixnera.android.app.activities.MainView;
import com.ixnera.android.app.activities.ProductInfoActivity;
import com.ixnera.android.app.activities.ProductOptionActivity;
import com.ixnera.android.app.activities.ProductShapeOptionActivity;
import com.ixnera.android.app.components.TouchImageView;
import com.ixnera.android.app.domain.Design;
import com.ixnera.android.app.domain.Device;
import com.ixnera.android.app.domain.MDatabaseHelper;
import com.ixnera.android.app.domain.OrderItem;
import com.ixnera.android.app.service.UploadService;
import com.ixnera.android.app.util.BitmapUtils;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.viewpagerindicator.IconPagerAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The design flow inside MainView, from the picture to the cart, on pictures made here: files on
 * disk and content URIs served by a stand-in MediaStore provider.
 */
@RunWith(RobolectricTestRunner.class)
public class DesignFlowTest {

	/**
	 * Device id of the male shirt. The price JSON, the editor arguments, the cart design and the
	 * uploaded design all key on this one id.
	 */
	private static final String MALE_SHIRT = "shirt_t64000_male";

	private Context ctx;
	/**
	 * Kept so tests can drive the lifecycle (pause, stop, restart, recreate) of the same activity
	 * they started.
	 */
	private ActivityController<MainView> controller;
	/**
	 * Reassigned after controller.recreate(), because the recreated activity is a new instance.
	 */
	private MainView main;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// The list is static, so it outlives a test; clearing it keeps older files out of the
		// Camera bucket and restarts the ids handed out by add() at 1.
		MediaProvider.files.clear();
		// "media" is MediaStore's authority, so queries on MediaStore.Images.Media URIs made by
		// the app reach this provider.
		Robolectric.buildContentProvider(MediaProvider.class).create("media");
	}

	private void startMain() {
		// setup() runs create, start and resume, so anything the activity reads while starting
		// must already be in place.
		controller = Robolectric.buildActivity(MainView.class).setup();
		main = controller.get();
		idle();
	}

	@Test
	public void galleryPickAndCameraRollCellOpenTheProductChooser() throws Exception {
		// First registered file, so its content URI ends in id 1, the list size after add().
		File shot = picture(ctx.getFilesDir(), "IMG_0001.png", 64, 48);
		Uri shotUri = MediaProvider.add(shot);
		startMain();
		main.onLeftMenuClick("design");
		idle();

		// The local button starts a chooser whose wrapped GET_CONTENT intent sits under
		// EXTRA_INTENT.
		current(main).getView().findViewById(R.id.design_image_frag_local_btn_block).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// The result is delivered against the chooser intent that was started, as if the gallery
		// had returned shotUri.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(shotUri));
		idle();
		assertTrue(current(main) instanceof DesignChooseProductFragment);
		// A gallery pick travels as the "uri" argument, with "url" left unset.
		assertEquals(shotUri.toString(), current(main).getArguments().getString("uri"));
		assertNull(current(main).getArguments().getString("url"));

		// Back to the picture screen. The grid fills later from MediaProvider's Camera query, so
		// the test waits for the single cell of the one added file.
		main.getSupportFragmentManager().popBackStackImmediate();
		idle();
		final GridView grid = (GridView) current(main).getView().findViewById(R.id.design_image_frag_thumb_gridview);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		grid.performItemClick(null, 0, 0);
		idle();
		assertTrue(current(main) instanceof DesignChooseProductFragment);
		// The grid cell passes a file URI built from the _data path, not the content URI the
		// gallery pick used.
		assertEquals(Uri.fromFile(shot).toString(), current(main).getArguments().getString("uri"));
	}

	@Test
	public void productTabsListPricesAndOpenTheEditor() throws Exception {
		// the male shirt is on sale below its list price and ships free; the female one has no entry
		Setting.saveProductPriceJsonString(ctx, "{\"" + MALE_SHIRT + "\":{\"listPrice\":3995,"
				+ "\"salePrice\":2995,\"saleStandardShip\":0,\"promotion\":\"Spring <b>sale</b>\"}}");
		// Passed as a file URI; the male shirt's price entry was saved before startMain so the
		// product list can read it.
		Uri picture = Uri.fromFile(picture(ctx.getFilesDir(), "shirt.png", 80, 80));
		startMain();
		// The "Tshirt" category is expected to open the pager on page 1.
		main.onDesignImageSelected(picture, null, "Tshirt");
		idle();

		Fragment chooser = current(main);
		ViewPager pager = (ViewPager) chooser.getView().findViewById(R.id.design_device_frag_pager);
		// One page per entry of Device.CATEGORY_ARRAY, each with a title and an icon.
		assertEquals(Device.CATEGORY_ARRAY.length, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertEquals("TSHIRT", pager.getAdapter().getPageTitle(1).toString());
		assertEquals(R.drawable.ic_category_tshirt_selector, ((IconPagerAdapter) pager.getAdapter()).getIconResId(1));

		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", which is
		// how page 1's list is found here.
		ListFragment page = (ListFragment) chooser.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + pager.getId() + ":1");
		final ListView list = page.getListView();
		// At least the header and the first product row must be laid out before children are read.
		waitFor(() -> list.getChildCount() >= 2);
		// the spacer header above the first row is 10dp high, and a tap on it chooses nothing
		assertEquals(Math.round(10 * ctx.getResources().getDisplayMetrics().density), list.getChildAt(0).getHeight());
		// A tap at y = 5 lands inside the 10dp header. Idling for a second lets the pressed state
		// and tap timeouts pass, so any click would already have run.
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the pressed state
		assertTrue(current(main) instanceof DesignChooseProductFragment);

		View male = list.getChildAt(1);
		assertEquals("Male Tshirt", text(male, R.id.device_list_frag_row_title));
		// 2995 and 3995 cents read $29.95 and $39.95; the list price is the one struck through,
		// hence a single StrikethroughSpan.
		assertEquals("$29.95 $39.95", text(male, R.id.device_list_frag_row_price));
		Spanned malePrice = (Spanned) ((TextView) male.findViewById(R.id.device_list_frag_row_price)).getText();
		assertEquals(1, malePrice.getSpans(0, malePrice.length(), StrikethroughSpan.class).length);
		// The promotion's HTML is rendered, so "Spring <b>sale</b>" shows as plain "Spring sale".
		assertEquals("Spring sale", text(male, R.id.device_list_frag_row_promotion));
		// saleStandardShip of 0 shows the free-shipping icon.
		assertEquals(View.VISIBLE, male.findViewById(R.id.device_list_frag_row_freeshipping_icon).getVisibility());

		// Built straight from the adapter, since row 2 need not be laid out. Without a JSON entry
		// the row shows a single unstruck price and hides the icon.
		View female = list.getAdapter().getView(2, null, list);
		assertEquals("$29.95", text(female, R.id.device_list_frag_row_price));
		Spanned femalePrice = (Spanned) ((TextView) female.findViewById(R.id.device_list_frag_row_price)).getText();
		assertEquals(0, femalePrice.getSpans(0, femalePrice.length(), StrikethroughSpan.class).length);
		assertEquals(View.INVISIBLE, female.findViewById(R.id.device_list_frag_row_freeshipping_icon).getVisibility());

		// Clicking the male row hands its device id and the unchanged picture URI to the editor.
		list.performItemClick(male, 1, 0);
		idle();
		assertTrue(current(main) instanceof DesignEditFragment);
		assertEquals(MALE_SHIRT, current(main).getArguments().getString("deviceid"));
		assertEquals(picture.toString(), current(main).getArguments().getString("uri"));
	}

	@Test
	public void customizeWithOptionAndShapeThenFinishWritesThePreviews() throws Exception {
		// 200 px wide, far below the shirt's 2000 px, so the low-resolution warning is expected
		// later.
		File original = picture(ctx.getFilesDir(), "small.png", 200, 150);
		Uri source = MediaProvider.add(original);
		startMain();
		main.onDesignDeviceSelected(source.toString(), null, MALE_SHIRT);
		idle();
		final DesignEditFragment edit = (DesignEditFragment) current(main);
		View v = edit.getView();

		// the gesture help shows on the first resume only
		Intent helpRequest = shadowOf(main).getNextStartedActivity();
		assertEquals(GestureHelpActivity.class.getName(), helpRequest.getComponent().getClassName());
		// Built from the requested intent, the help screen closes when its OK text is clicked.
		GestureHelpActivity help = Robolectric.buildActivity(GestureHelpActivity.class, helpRequest).setup().get();
		help.findViewById(R.id.design_frag_help_video_view_text_ok).performClick();
		assertTrue(help.isFinishing());
		// A second resume must not start the help again; the assertNull below checks that.
		controller.pause().resume();
		idle();
		assertNull(shadowOf(main).getNextStartedActivity());

		// a drag places the picture, and the placement outlives the editor's stop and start
		TouchImageView image = (TouchImageView) v.findViewById(R.id.design_frag_image_preview);
		// A drag from (40,40) to (70,55), 30 px right and 15 px down, moves the picture's matrix.
		long now = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 40, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 70, 55, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 70, 55, 0));
		// All nine matrix values must match within 0.001 after a full stop and restart.
		float[] placed = new float[9];
		image.getImageMatrix().getValues(placed);
		controller.pause().stop().restart().resume();
		idle();
		float[] restarted = new float[9];
		image.getImageMatrix().getValues(restarted);
		assertArrayEquals(placed, restarted, 0.001f);

		// 200px wide is far below the shirt's 2000px
		final View warning = v.findViewById(R.id.design_frag_image_warning_block);
		// Waited for, as the warning depends on the picture having loaded.
		waitFor(() -> warning.getVisibility() == View.VISIBLE);
		// Clicking the warning shows a WarningDialogFragment tagged "imageWarningDialog".
		warning.performClick();
		idle();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("imageWarningDialog") instanceof WarningDialogFragment);
		// the threshold: 200 source pixels across a 300px view shown 30px wide give exactly 2000
		edit.onImageZoomed(new Rect(0, 0, 300, 300), new Rect(0, 0, 30, 23));
		assertEquals(View.GONE, warning.getVisibility());
		// By the same ratio, 200 × 300 / 31 ≈ 1935, below 2000, so the warning returns.
		edit.onImageZoomed(new Rect(0, 0, 300, 300), new Rect(0, 0, 31, 23));
		assertEquals(View.VISIBLE, warning.getVisibility());

		v.findViewById(R.id.design_frag_buttons_info_block).performClick();
		Intent info = shadowOf(main).getNextStartedActivity();
		// The info activity loads the device's product-details URL into its WebView.
		ProductInfoActivity infoActivity = Robolectric.buildActivity(ProductInfoActivity.class, info).setup().get();
		WebView web = (WebView) infoActivity.findViewById(R.id.product_info_view_webview);
		assertEquals(Device.getDeviceById(MALE_SHIRT).getProductDetailsUrl(), shadowOf(web).getLastLoadedUrl());

		// options: Ashgrey and size L come back
		v.findViewById(R.id.design_frag_buttons_option_block).performClick();
		Intent optionRequest = shadowOf(main).getNextStartedActivity();
		// The request carries the current colour, "White", under the male-shirt colour key.
		assertEquals("White", optionRequest.getStringExtra(ProductOptionActivity.OPTION_REQUEST_TSHIRT_COLOR_MALE));
		ProductOptionActivity options = Robolectric.buildActivity(ProductOptionActivity.class, optionRequest).setup().get();
		((Spinner) options.findViewById(R.id.product_option_view_tshirtcolor_spinner)).setSelection(2);
		((Spinner) options.findViewById(R.id.product_option_view_tshirtsize_spinner)).setSelection(3);
		options.findViewById(R.id.product_option_view_save_btn).performClick();
		// The option screen's result code and intent are replayed into MainView, as the system
		// would return them.
		shadowOf(main).receiveResult(optionRequest, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
		idle();
		// Each option is followed by a space, hence the trailing space.
		assertEquals("Ashgrey Size L ", text(v, R.id.design_frag_product_description));

		// shapes: the heart comes back and is what the next request starts from
		v.findViewById(R.id.design_frag_buttons_shape_block).performClick();
		Intent shapeRequest = shadowOf(main).getNextStartedActivity();
		ProductShapeOptionActivity shapes = Robolectric.buildActivity(ProductShapeOptionActivity.class, shapeRequest).setup().get();
		((GridView) shapes.findViewById(R.id.product_shape_option_view_grid)).performItemClick(null, 2, 2);
		shapes.findViewById(R.id.product_shape_option_view_save_btn).performClick();
		shadowOf(main).receiveResult(shapeRequest, shadowOf(shapes).getResultCode(), shadowOf(shapes).getResultIntent());
		idle();
		// Reopening the shapes screen shows the chosen heart is now the current shape the request
		// carries.
		v.findViewById(R.id.design_frag_buttons_shape_block).performClick();
		assertEquals(R.drawable.template_shirt_male_heart, shadowOf(main).getNextStartedActivity()
				.getIntExtra("ProductShapeOptionActivity.OptionShapeRequestCurrentShape", 0));

		// Finishing saves the files and switches fragments later, so the test waits for the
		// preview.
		v.findViewById(R.id.design_frag_finish_btn).performClick();
		waitFor(() -> current(main) instanceof DesignPreviewFragment);
		// The preview name is the device name, a space, then the option description.
		assertEquals("Male Tshirt Ashgrey Size L ", text(current(main).getView(), R.id.design_finish_frag_name));
		// Finish writes previews with a "pre" prefix and the source with "sour" into the cache
		// directory.
		File[] previews = ctx.getCacheDir().listFiles((dir, name) -> name.startsWith("pre"));
		assertEquals(1, previews.length); // a shirt has no second preview
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(previews[0].getPath(), bounds);
		// The preview is 300dp square in pixels; at density 1 that is 300.
		int side = Math.round(300 * ctx.getResources().getDisplayMetrics().density);
		assertEquals(side, bounds.outWidth);
		assertEquals((byte) 0xFF, Files.readAllBytes(previews[0].toPath())[0]); // a JPEG
		File[] sources = ctx.getCacheDir().listFiles((dir, name) -> name.startsWith("sour"));
		// The source is copied byte for byte, not decoded and re-encoded.
		assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(sources[0].toPath()));
	}

	@Test
	public void previewSharesAndBuyStoresCartRowAndUploadsTheDesign() throws Exception {
		// A finished design made by hand; its files use the same "pre1" and "sour" names and cache
		// directory that finish writes.
		Design design = Design.newDesign();
		String id = design.getmDesignIdLocal();
		design.setmDeviceId(MALE_SHIRT);
		design.setmDeviceName("Male Tshirt");
		design.setmOptions(Arrays.asList("Navy", "Size M"));
		design.setmPrice(2995);
		File thumb = picture(ctx.getCacheDir(), "pre1" + id + ".jpg", 60, 60);
		File source = picture(ctx.getCacheDir(), "sour" + id + ".png", 90, 70);
		byte[] sourceBytes = Files.readAllBytes(source.toPath());
		design.setmThumbFileOneLocal(thumb.getPath());
		// Both slots on one file; with that, the preview screen hides its second image.
		design.setmThumbFileTwoLocal(thumb.getPath());
		design.setmSourceFileLocal(source.getPath());
		startMain();
		main.onPreviewDesign(design);
		idle();

		View v = current(main).getView();
		assertEquals(View.GONE, v.findViewById(R.id.design_finish_frag_image_pre2).getVisibility());
		// The price of 2995 cents is shown as $29.95.
		assertEquals("$29.95", text(v, R.id.design_finish_frag_buy_text));
		assertTrue(text(v, R.id.design_finish_frag_info_shipping_value).contains("$5.50"));

		v.findViewById(R.id.design_finish_frag_share_block).performClick();
		// Share goes through a chooser; the wrapped SEND intent streams the first preview's file
		// URI.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(thumb), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// Buying copies the design's files and opens the cart; exactly one active cart row must
		// hold this design.
		v.findViewById(R.id.design_finish_frag_buy_btn).performClick();
		waitFor(() -> current(main) instanceof CartFragment);
		MDatabaseHelper db = MDatabaseHelper.get(ctx);
		ArrayList<OrderItem> cart = db.getOrderItemList(MDatabaseHelper.TABLE_CART_STATUS_ACTIVE);
		assertEquals(1, cart.size());
		assertEquals(id, cart.get(0).getmDesignIdLocal());
		Design stored = db.getDesignFromDatabase(id);
		// The preview moved out of the cache into the files directory that getFileStreamPath
		// resolves into.
		assertEquals(ctx.getFileStreamPath("pre1" + id + ".jpg").getPath(), stored.getmThumbFileOneLocal());
		// without a second preview both slots stay on the one file
		assertEquals(stored.getmThumbFileOneLocal(), stored.getmThumbFileTwoLocal());
		assertArrayEquals(sourceBytes, Files.readAllBytes(new File(stored.getmSourceFileLocal()).toPath()));

		// Buying starts UploadService; the test runs the started intent itself with start id 1 and
		// waits for the stored upload status to read 100.
		Intent upload = nextStartedService(UploadService.class);
		Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
		waitFor(() -> db.getDesignFromDatabase(id).getmUploadStatus() == 100);

		// The design is fetched from the backend by the Parse id the upload stored in the
		// database.
		Design uploaded = new ParseQuery<Design>(Design.class).get(db.getDesignFromDatabase(id).getmDesignIdParse());
		assertEquals(id, uploaded.getString(Design.DesignIdLocal));
		assertArrayEquals(sourceBytes, bytes(uploaded.getParseFile(Design.SourceFileServer)));
		assertTrue(bytes(uploaded.getParseFile(Design.ThumbFileOneServer)).length > 0);
		// With both slots on one file, no second thumbnail is saved to the backend.
		assertNull(uploaded.getParseFile(Design.ThumbFileTwoServer));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels
	public void finishOfACaseWithTwoPreviewsLeavesTheEditorAsItWasAndSavesAPlainPathSource() throws Exception {
		File original = picture(ctx.getFilesDir(), "plain.png", 200, 150);
		// A plain file path as source, on a case, which gets two previews.
		TouchImageView image = openEditor(original.getPath(), "Galaxy S4 Case");
		long now = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 40, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 70, 55, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 70, 55, 0));
		// The editor's drawing after the drag, to compare once finish has rendered its previews.
		Bitmap before = snapshot(image);

		current(main).getView().findViewById(R.id.design_frag_finish_btn).performClick();
		waitFor(() -> current(main) instanceof DesignPreviewFragment || ShadowToast.getTextOfLatestToast() != null);
		assertTrue(current(main) instanceof DesignPreviewFragment);
		assertEquals(2, ctx.getCacheDir().listFiles((dir, name) -> name.startsWith("pre")).length);
		// the editor's view is back on the case's own frame and the user's placement
		assertTrue(before.sameAs(snapshot(image)));
		File[] sources = ctx.getCacheDir().listFiles((dir, name) -> name.startsWith("sour"));
		// A plain path source is copied byte for byte just like a content URI.
		assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(sources[0].toPath()));
	}

	@Test
	public void finishEndingWhileTheAppIsLeftShowsThePreviewOnReturn() throws Exception {
		openEditor(Uri.fromFile(picture(ctx.getFilesDir(), "left.png", 200, 150)).toString(), MALE_SHIRT);
		current(main).getView().findViewById(R.id.design_frag_finish_btn).performClick();
		// State is saved while finish still runs; the source file appearing shows its work is
		// under way.
		controller.pause().stop().saveInstanceState(new Bundle());
		waitFor(() -> ctx.getCacheDir().listFiles((dir, name) -> name.startsWith("sour")).length == 1);
		// Five rounds of 50 ms sleep and idle, 250 ms in all, give finish time to complete while
		// the activity is stopped.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(50);
			idle(); // the finish ends while the app is left
		}
		// The switch to the preview is held back while state is saved; restart and resume then
		// show it, with the loading dialog gone.
		assertTrue(current(main) instanceof DesignEditFragment);
		controller.restart().resume();
		waitFor(() -> current(main) instanceof DesignPreviewFragment);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("loadingdialog"));
	}

	@Test
	public void remoteSourceMissingAtFinishStaysOnTheEditorWithAMessage() throws Exception {
		// Binding port 0 on loopback yields a free port; closing it at once makes connections to
		// it fail.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		openEditor("http://127.0.0.1:" + closed.getLocalPort() + "/img/gone.png", MALE_SHIRT);
		current(main).getView().findViewById(R.id.design_frag_finish_btn).performClick();
		waitFor(() -> current(main) instanceof DesignPreviewFragment || ShadowToast.getTextOfLatestToast() != null);
		// The failed download shows this toast, keeps the editor and removes the loading dialog.
		assertEquals("The picture could not be saved. Please try again.", ShadowToast.getTextOfLatestToast());
		assertTrue(current(main) instanceof DesignEditFragment);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("loadingdialog"));
	}

	@Test
	public void buyWithAnEmptySecondSlotThenLeavingThePreviewStillFillsTheCart() throws Exception {
		String id = openPreview(); // of a design whose second preview slot is empty
		current(main).getView().findViewById(R.id.design_finish_frag_buy_btn).performClick();
		// Leaving the preview right after the click must not stop the copy or the cart insert.
		main.getSupportFragmentManager().popBackStackImmediate(); // back, while the files are copied
		MDatabaseHelper db = MDatabaseHelper.get(ctx);
		waitFor(() -> db.getOrderItemList(MDatabaseHelper.TABLE_CART_STATUS_ACTIVE).size() == 1);
		Design stored = db.getDesignFromDatabase(id);
		assertEquals(ctx.getFileStreamPath("pre1" + id + ".jpg").getPath(), stored.getmThumbFileOneLocal());
		// The empty second slot is filled with the first slot's path.
		assertEquals(stored.getmThumbFileOneLocal(), stored.getmThumbFileTwoLocal());
	}

	@Test
	public void previewRecreatedWithTheScreenStillBuysItsDesign() throws Exception {
		String id = openPreview();
		// Recreation builds a new MainView whose restored preview must still carry the design and
		// its price.
		controller.recreate(); // e.g. the screen is turned
		main = controller.get();
		idle();
		assertEquals("$29.95", text(current(main).getView(), R.id.design_finish_frag_buy_text));
		current(main).getView().findViewById(R.id.design_finish_frag_buy_btn).performClick();
		MDatabaseHelper db = MDatabaseHelper.get(ctx);
		waitFor(() -> db.getOrderItemList(MDatabaseHelper.TABLE_CART_STATUS_ACTIVE).size() == 1);
		// The cart row belongs to the same design id the preview was opened for.
		assertEquals(id, db.getOrderItemList(MDatabaseHelper.TABLE_CART_STATUS_ACTIVE).get(0).getmDesignIdLocal());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels
	public void touchImageViewLaidOutAgainOrGivenAFrameOfAnotherSizeDrawsAsIfNew() {
		TouchImageView view = touchImageView(R.drawable.frame_s4_side_nobg);
		layOut(view, 100);
		// The first draw at 100 px; the redraw at 200 px must equal a view that was only ever laid
		// out at 200 px.
		snapshot(view); // drawn once at 100px
		layOut(view, 200);
		assertTrue(snapshot(view).sameAs(snapshot(layOut(touchImageView(R.drawable.frame_s4_side_nobg), 200))));
		// a 160px art in place of the 600px frame
		view.updateFrameRes(R.drawable.thumb_category_tshirt_men, 0);
		// Swapping the frame on a laid-out view must draw like a new view given that frame from
		// the start.
		assertTrue(snapshot(view).sameAs(snapshot(layOut(touchImageView(R.drawable.thumb_category_tshirt_men), 200))));
	}

	@Test
	public void aDesignChangedAfterItsUploadIsUploadedAgainByTheRunningService() throws Exception {
		Design design = Design.newDesign();
		String id = design.getmDesignIdLocal();
		design.setmDeviceId(MALE_SHIRT);
		design.setmOptions(Arrays.asList("Navy", "Size M"));
		MDatabaseHelper db = MDatabaseHelper.get(ctx);
		// Stored before queuing, so the service finds the design in the database.
		db.addDesignToDatabase(design);
		UploadService.addDesignToUpload(design, ctx);
		// The service instance is kept so the second start command goes to the same running
		// service.
		UploadService service = Robolectric.buildService(UploadService.class, nextStartedService(UploadService.class))
				.create().startCommand(0, 1).get();
		waitFor(() -> db.getDesignFromDatabase(id).getmUploadStatus() == 100);

		// The options change after the first upload finished; queuing again with start id 2 must
		// upload the new options.
		design.setmOptions(Arrays.asList("Navy", "Size L"));
		UploadService.addDesignToUpload(design, ctx);
		service.onStartCommand(nextStartedService(UploadService.class), 0, 2);
		idle();
		Design uploaded = new ParseQuery<Design>(Design.class).get(db.getDesignFromDatabase(id).getmDesignIdParse());
		assertEquals(Arrays.asList("Navy", "Size L"), uploaded.getmOptions());
	}

	@Test
	public void stampVarianceSetsPriceFrameAndShippingAndAshgreyIsGrey() {
		Device stamp = Device.getDeviceById("Custom Stamp");
		// The shipping text before any variance change, to compare afterwards.
		String postcardShipping = stamp.getShipping(ctx.getResources(), null).toString();
		assertFalse(postcardShipping.isEmpty());
		try {
			// Selecting a variance by id returns true when found; it sets price, frame and name,
			// but leaves shipping unchanged.
			assertTrue(stamp.getDeviceVarianceManager().setSelectedDeviceVarianceById("20 Stamps 98 Cents"));
			assertEquals(2755, stamp.getPrice(null));
			assertEquals(R.drawable.frame_stamp_98_bg, stamp.getFrameMaskRes());
			assertEquals("20 USPS Stamps", stamp.getNonVarienceName());
			assertEquals(postcardShipping, stamp.getShipping(ctx.getResources(), null).toString());
		} finally {
			// Restores the "20 Stamps 34 Cents" variance even when an assertion fails, so later
			// tests see that selection.
			stamp.getDeviceVarianceManager().setSelectedDeviceVarianceById("20 Stamps 34 Cents");
		}
		// "Ashgrey" maps to rgb(219, 219, 219).
		assertEquals(Color.rgb(219, 219, 219), ProductOptionActivity.colorIntFromColorName("Ashgrey"));
	}

	@Test
	public void scaledTransformPointsLeaveTheCatalogueUntouched() {
		float[] catalogue = Device.getDeviceById("Galaxy S3 Case").getSecondTransformPoints()[0];
		float[] before = catalogue.clone();
		// the product list scales them to its 300dp preview, twice per row and again on every bind
		float[] scaled = BitmapUtils.getScalarArray(catalogue, 0.5f);
		BitmapUtils.getScalarArray(catalogue, 0.5f);
		// scaled[0] is exactly half of the catalogue value, for example 100 becomes 50.
		assertEquals(before[0] * 0.5f, scaled[0], 0f);
		assertArrayEquals(before, Device.getDeviceById("Galaxy S3 Case").getSecondTransformPoints()[0], 0f);
	}

	// ---- helpers ----

	/** MainView showing the preview of a finished shirt design with one preview; the design's id. */
	private String openPreview() throws Exception {
		// Only the first preview slot is set, so the second stays empty. This helper calls
		// startMain itself, so callers must not.
		Design design = Design.newDesign();
		String id = design.getmDesignIdLocal();
		design.setmDeviceId(MALE_SHIRT);
		design.setmDeviceName("Male Tshirt");
		design.setmOptions(Arrays.asList("Navy", "Size M"));
		design.setmPrice(2995);
		design.setmThumbFileOneLocal(picture(ctx.getCacheDir(), "pre1" + id + ".jpg", 60, 60).getPath());
		design.setmSourceFileLocal(picture(ctx.getCacheDir(), "sour" + id + ".png", 90, 70).getPath());
		startMain();
		main.onPreviewDesign(design);
		idle();
		return id;
	}

	/** MainView showing the editor for the picture (a URI, URL or plain path) on the device; its image view. */
	private TouchImageView openEditor(String source, String deviceId) {
		// Starts MainView itself; the source string reaches onDesignDeviceSelected unchanged.
		startMain();
		main.onDesignDeviceSelected(source, null, deviceId);
		idle();
		return (TouchImageView) current(main).getView().findViewById(R.id.design_frag_image_preview);
	}

	/** A TouchImageView with the frame over a plain picture, as the editor sets it up. */
	private TouchImageView touchImageView(int frameRes) {
		TouchImageView view = new TouchImageView(ctx);
		view.setFrameDrawableResource(true, frameRes, 0, 0, 0, 255, 255, 255);
		// Same 80 × 60 blue picture for every view, so two drawings differ only by layout and
		// frame.
		Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(30, 120, 200));
		view.setImageBitmap(picture);
		return view;
	}

	private static TouchImageView layOut(TouchImageView view, int side) {
		// EXACTLY specs force a side × side size whatever the drawable's size; the view is
		// returned for chaining.
		int exactly = View.MeasureSpec.makeMeasureSpec(side, View.MeasureSpec.EXACTLY);
		view.measure(exactly, exactly);
		view.layout(0, 0, side, side);
		return view;
	}

	/** What the view draws, at its size. */
	private static Bitmap snapshot(View view) {
		// The bitmap takes the view's current size, so the view must be laid out first; a zero
		// size makes createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot;
	}

	/** The bytes of a file saved to the backend, read from its file:// URL. */
	private static byte[] bytes(ParseFile file) throws Exception {
		return Files.readAllBytes(new File(Uri.parse(file.getUrl()).getPath()).toPath());
	}

	/** A plain picture written as PNG or JPEG, by its name. */
	private static File picture(File dir, String name, int width, int height) throws Exception {
		File file = new File(dir, name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(30, 120, 200));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A ".jpg" name gives JPEG at quality 90; any other name gives PNG.
			bitmap.compress(name.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
		}
		return file;
	}

	/** Stand-in MediaStore: the "Camera" bucket lists the files added here; their content URIs read the files. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Shared by add() and the provider instance: the file at position i has id i + 1.
		 */
		static final List<File> files = new ArrayList<>();

		static Uri add(File file) {
			files.add(file);
			// The id is the list size after adding: the first file gets 1, the second 2.
			Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size());
			// The resolver opens the URI by reading the file; a file deleted since add() yields
			// null.
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
				try {
					return new FileInputStream(file);
				} catch (java.io.FileNotFoundException e) {
					return null;
				}
			});
			return uri;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// With no projection, the columns are _id and _data.
			String[] columns = projection != null ? projection : new String[] {"_id", "_data"};
			MatrixCursor cursor = new MatrixCursor(columns);
			// Rows come only for a selection that includes "Camera"; any other query gets an empty
			// cursor.
			if (args != null && Arrays.asList(args).contains("Camera")) {
				for (int i = 0; i < files.size(); i++) {
					Object[] row = new Object[columns.length];
					for (int c = 0; c < columns.length; c++) {
						// _data carries the file's path; every other column gets the 1-based id.
						row[c] = "_data".equals(columns[c]) ? files.get(i).getPath() : (Object) (i + 1);
					}
					cursor.addRow(row);
				}
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI reports image/png, whatever file it points to.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported: insert returns null, and delete and update report 0 rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
