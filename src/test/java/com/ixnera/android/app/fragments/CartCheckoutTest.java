/*
 * Covers MainView's cart, coupon and order screens and the checkout path, using a real Robolectric
 * UI, the local MDatabaseHelper tables and Parse objects. Each test seeds cart rows, coupons or
 * orders, opens a left-menu screen through open(), which sets main, and then drives views through
 * click(), which idles the main looper after each tap. Checkout goes cart, then LoginView when
 * logged out, then CheckoutView, then PaymentActivity, with results handed back by receiveResult
 * or handBack. row(), deleteDialog() and shownUrl() read main, so they need open() or another
 * assignment to main first.
 */
package com.ixnera.android.app.fragments;

import static com.ixnera.android.app.MainLooper.idle;
import static com.ixnera.android.app.MainLooper.waitFor;
import static com.ixnera.android.app.Steps.current;
import static com.ixnera.android.app.Steps.handBack;
import static com.ixnera.android.app.Steps.nextStarted;
import static com.ixnera.android.app.Steps.signUp;
import static com.ixnera.android.app.Steps.startMain;
import static com.ixnera.android.app.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.activities.CheckoutPaypalHolderView;
import com.ixnera.android.app.activities.CheckoutView;
import com.ixnera.android.app.activities.LoginView;
import com.ixnera.android.app.activities.MainView;
import com.ixnera.android.app.activities.TransparentWebInfoActivity;
import com.ixnera.android.app.domain.Address;
import com.ixnera.android.app.domain.Coupon;
import com.ixnera.android.app.domain.Design;
import com.ixnera.android.app.domain.MDatabaseHelper;
import com.ixnera.android.app.domain.Order;
import com.ixnera.android.app.domain.OrderItem;
import com.parse.ParseUser;
import com.paypal.payment.PaymentActivity;
import com.paypal.payment.PaymentTestSwitch;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Cart, coupons, checkout and order history inside MainView, on the Parse stand-in and the
 * payment stand-in (switched to paid only where a test says so).
 */
@RunWith(RobolectricTestRunner.class)
public class CartCheckoutTest {

	/**
	 * Set before each test, together with db, so helpers can write files and database rows.
	 */
	private Application app;
	private MDatabaseHelper db;
	/**
	 * Replaced by every open() call and by tests that build MainView themselves. The dialog and
	 * URL helpers look things up through it.
	 */
	private MainView main;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = MDatabaseHelper.get(app);
	}

	@After
	public void tearDown() {
		// The paid switch is turned off after every test, so a paid answer never carries over into
		// a later test.
		PaymentTestSwitch.setPaid(false);
	}

	@Test
	public void cartRowsCountUpAndDownButNeverBelowOneAndTheHeaderOpensThePolicy() throws Exception {
		addDesignToCart("Galaxy S4 Case", 1500, 350);
		addDesignToCart("Heart Puzzle", 800, 350);
		Fragment cart = open("cart");
		// 1500 + 800 + two shipping charges of 350 gives 3000 cents, shown as $30.00.
		waitForText(cart, R.id.cart_frag_bottom_total_value, "$30.00");
		assertEquals("$7.00", text(cart.getView(), R.id.cart_frag_bottom_shipping_value));

		View row = row(cart, 0);
		assertEquals("Galaxy S4 Case design", text(row, R.id.cart_frag_card_title));
		assertEquals("$15.00", text(row, R.id.cart_frag_card_price));
		// At count 1 the decrease leaves the count at 1, both on screen and in the database.
		click(row, R.id.cart_frag_card_decrease_btn);
		assertEquals(1, db.getOrderItemList(0).get(0).getmCount());
		click(row(cart, 0), R.id.cart_frag_card_increase_btn);
		click(row(cart, 0), R.id.cart_frag_card_increase_btn);
		assertEquals("3", text(row(cart, 0), R.id.cart_frag_card_count));
		assertEquals(3, db.getOrderItemList(0).get(0).getmCount());
		waitForText(cart, R.id.cart_frag_bottom_total_value, "$67.00"); // 4500 + 800 + 4 x 350
		click(row(cart, 0), R.id.cart_frag_card_decrease_btn);
		// With a count of 2, 3000 + 800 + 3 x 350 = 4850 cents, shown as $48.50.
		waitForText(cart, R.id.cart_frag_bottom_total_value, "$48.50");

		ListView list = list(cart);
		// Position 0 of the adapter is the shipping and return policy header, not a cart row.
		list.getAdapter().getView(0, null, list).performClick();
		Intent policy = shadowOf(main).getNextStartedActivity();
		assertEquals(TransparentWebInfoActivity.class.getName(), policy.getComponent().getClassName());
		TransparentWebInfoActivity web = Robolectric.buildActivity(TransparentWebInfoActivity.class, policy).setup().get();
		assertEquals("http://cdn.example/info_ship_return_policy.html",
				shadowOf((WebView) web.findViewById(R.id.transparent_web_info_webview)).getLastLoadedUrl());
	}

	@Test
	public void removeAsksAgainAfterACountChangeAndDeletesTheRowAndItsDesignFilesOnConfirm() throws Exception {
		Design design = addDesignToCart("Galaxy S4 Case", 1500, 350);
		Fragment cart = open("cart");
		// One item: 1500 + 350 shipping = 1850 cents.
		waitForText(cart, R.id.cart_frag_bottom_total_value, "$18.50");

		click(row(cart, 0), R.id.cart_frag_card_remove_btn);
		AlertDialog dialog = deleteDialog();
		dialog.cancel(); // Back: no button was pressed, the item stays
		idle();
		// A count change after the cancelled dialog, followed by a new remove tap, must bring the
		// dialog up again before anything is deleted.
		click(row(cart, 0), R.id.cart_frag_card_increase_btn);
		click(row(cart, 0), R.id.cart_frag_card_remove_btn);
		assertEquals("a quantity change cancels the pending remove", 1, db.getOrderItemList(0).size());
		deleteDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Remove"
		idle();

		assertEquals(0, db.getOrderItemList(0).size());
		// The count includes the header, so 0 after subtracting it means no cart rows are left.
		assertEquals(0, list(cart).getAdapter().getCount() - 1);
		// Confirming the remove also deletes the design's two thumbnails and its source file from
		// disk.
		for (String path : Arrays.asList(design.getmThumbFileOneLocal(), design.getmThumbFileTwoLocal(),
				design.getmSourceFileLocal())) {
			assertFalse(path, new File(path).exists());
		}
	}

	@Test
	public void backOnTheRemoveDialogKeepsTheItemAndTheNextRemoveAsksAgain() throws Exception {
		addDesignToCart("Galaxy S4 Case", 1500, 350);
		Fragment cart = open("cart");
		waitForText(cart, R.id.cart_frag_bottom_total_value, "$18.50");
		click(row(cart, 0), R.id.cart_frag_card_remove_btn);
		deleteDialog().cancel();
		idle();
		click(row(cart, 0), R.id.cart_frag_card_remove_btn);
		assertEquals(1, db.getOrderItemList(0).size());
		// deleteDialog asserts the dialog is showing again, so a Back does not skip the next
		// confirmation.
		deleteDialog();
	}

	@Test
	public void theRemoveDialogOutlivesARotationAndStillRemoves() throws Exception {
		addDesignToCart("Galaxy S4 Case", 1500, 350);
		ActivityController<MainView> running = Robolectric.buildActivity(MainView.class, new Intent()).setup();
		main = running.get();
		main.onLeftMenuClick("cart");
		idle();
		waitForText(current(main), R.id.cart_frag_bottom_total_value, "$18.50");
		click(row(current(main), 0), R.id.cart_frag_card_remove_btn);
		// Recreates the activity while the dialog is up. main must then point to the new instance,
		// because deleteDialog searches main's fragment manager.
		running.recreate();
		idle();
		main = running.get();
		deleteDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Remove"
		idle();
		assertEquals(0, db.getOrderItemList(0).size());
	}

	@Test
	public void leavingTheCartBeforeTheCouponAnswerShowsSkipsItsToast() throws Exception {
		addDesignToCart("Galaxy S4 Case", 1500, 350);
		Fragment cart = open("cart");
		waitForText(cart, R.id.cart_frag_bottom_total_value, "$18.50");
		((EditText) cart.getView().findViewById(R.id.cart_frag_coupon_edittext)).setText("NOSUCH");
		cart.getView().findViewById(R.id.cart_frag_coupon_apply_btn).performClick();
		// the answer is posted to the main looper, then Back leaves the cart before it runs
		for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
		// Leaves the cart before the queued answer runs. The toast must then never appear.
		main.getSupportFragmentManager().popBackStackImmediate();
		idle();
		assertTrue(current(main) instanceof HomeFragment);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSavedPercentageCouponIsOfferedAndTakenOffMatchingItemsAndAnUnknownCodeIsReported() throws Exception {
		// The coupon starts unsaved, is given its code and saved, so the cart's lookup can find
		// it.
		Coupon coupon = coupon(Coupon.TypePercentage, 20, 0, "Galaxy S4 Case");
		coupon.setCode("SAVE20");
		coupon.save();
		addDesignToCart("Galaxy S4 Case", 2995, 350);
		addDesignToCart("Heart Puzzle", 1795, 350);
		// The code is saved in lower case. The cart prefills it as stored and still matches SAVE20
		// when applied.
		Setting.saveCouponCode(app, "save20");

		Fragment cart = open("cart");
		// Waits for any total first, so the prefilled code is in place before Apply is tapped.
		waitFor(() -> text(cart.getView(), R.id.cart_frag_bottom_total_value).length() > 0);
		assertEquals("save20", text(cart.getView(), R.id.cart_frag_coupon_edittext));
		click(cart.getView(), R.id.cart_frag_coupon_apply_btn);
		// 20% of the case only: 599; 2995 + 1795 + 700 - 599
		waitForText(cart, R.id.cart_frag_bottom_total_value, "$48.91");
		assertEquals("-$5.99", text(cart.getView(), R.id.cart_frag_bottom_coupon_value));

		((EditText) cart.getView().findViewById(R.id.cart_frag_coupon_edittext)).setText("NOSUCH");
		click(cart.getView(), R.id.cart_frag_coupon_apply_btn);
		// An unknown code clears the discount: 2995 + 1795 + 700 = 5490 cents.
		waitForText(cart, R.id.cart_frag_bottom_total_value, "$54.90");
		assertEquals("Coupon Not Found. Please double check your coupon code.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void couponValueFollowsItsTypeMinimumExpiryAndProducts() {
		// cash: its value once the subtotal reaches the minimum, whatever the products
		Coupon cash = coupon(Coupon.TypeCash, 500, 2000, "Heart Puzzle");
		// The cash coupon needs a 2000-cent minimum. One item at 1995 gives 0; two give 3990,
		// which earns the 500.
		assertEquals(0, cash.calculateSaveValue(items(item("Galaxy S4 Case", 1995, 1))));
		assertEquals(500, cash.calculateSaveValue(items(item("Galaxy S4 Case", 1995, 2))));
		assertEquals(0, cash.calculateSaveValue(new ArrayList<OrderItem>()));
		// Expired one second ago, so even a qualifying cart gets 0.
		cash.setExpirationTimeLong(System.currentTimeMillis() - 1000);
		assertEquals(0, cash.calculateSaveValue(items(item("Galaxy S4 Case", 1995, 2))));

		// percentage: "All" in the list counts every product
		Coupon percent = coupon(Coupon.TypePercentage, 20, 0, "All");
		// 20% of 2595 + 1995 = 4590 gives 918.
		assertEquals(918, percent.calculateSaveValue(items(item("iPhone 5/5S Case", 2595, 1), item("Heart Puzzle", 1995, 1))));

		// free item: needs a listed product, and "All" is no wildcard here
		Coupon free = coupon(Coupon.TypeFreeItem, 1995, 3000, "Heart Puzzle");
		// The 3990 subtotal passes the 3000 minimum and a Heart Puzzle is present, so the save
		// equals the coupon value, 1995.
		assertEquals(1995, free.calculateSaveValue(items(item("Heart Puzzle", 1995, 2))));
		free.setProducts(new ArrayList<String>(Arrays.asList("All")));
		assertEquals(0, free.calculateSaveValue(items(item("iPhone 5/5S Case", 2595, 2))));
	}

	@Test
	public void paidPayPalCheckoutAfterLoginSavesTheOrderArchivesTheCartAndShowsTheOrderNumber() throws Exception {
		Design design = addDesignToCart("Galaxy S4 Case", 1500, 350);
		// Server id and thumbnail URL are set on the design so the saved order item can be checked
		// against them.
		db.updateDesignInDatabase(design.getmDesignIdLocal(), "DesignIdParse", "DesignOnServer1");
		db.updateDesignInDatabase(design.getmDesignIdLocal(), "Thumb1ServerUrl", "file:///server/thumb1.png");
		Fragment cart = open("cart");
		waitForText(cart, R.id.cart_frag_bottom_total_value, "$18.50");

		// Logged out, the PayPal button shows a login toast and starts LoginView instead of
		// checkout.
		click(cart.getView(), R.id.cart_frag_bottom_button_paypal);
		assertEquals("Please login to checkout.", ShadowToast.getTextOfLatestToast());
		Intent login = nextStarted(main, LoginView.class);
		signUp("buyer@example.com");
		// After sign-up the login result is delivered to MainView, which then goes on to checkout.
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, login);
		idle();

		Intent checkoutIntent = nextStarted(main, CheckoutPaypalHolderView.class);
		CheckoutView checkout = Robolectric.buildActivity(CheckoutPaypalHolderView.class, checkoutIntent).setup().get();
		fillAddress(checkout, "Ann Buyer", "1 Main St", "Springfield", "IL", "62701", "ann@example.com");
		click(checkout.getWindow().getDecorView(), R.id.checkout_view_pay_btn);
		// Set after Pay is tapped but before PaymentActivity is built, so the payment it hands
		// back counts as paid.
		PaymentTestSwitch.setPaid(true);
		Intent payIntent = nextStarted(checkout, PaymentActivity.class);
		// The amount is in cents: 1500 + 350.
		assertEquals(1850, payIntent.getIntExtra(PaymentActivity.EXTRA_AMOUNT, 0));
		handBack(checkout, Robolectric.buildActivity(PaymentActivity.class, payIntent).setup().get());

		ShadowActivity checkoutShadow = shadowOf(checkout);
		assertTrue(checkout.isFinishing());
		assertEquals(Activity.RESULT_OK, checkoutShadow.getResultCode());
		Intent result = checkoutShadow.getResultIntent();
		assertEquals("ann@example.com", result.getStringExtra("email"));
		// On a paid order the cart row moves from the active status to the archive status.
		assertEquals(0, db.getOrderItemList(MDatabaseHelper.TABLE_CART_STATUS_ACTIVE).size());
		assertEquals(1, db.getOrderItemList(MDatabaseHelper.TABLE_CART_STATUS_ARCHIVE).size());

		// The order is found through the current user's Order relation, so the checkout must have
		// linked it to the user.
		List<Order> orders = ParseUser.getCurrentUser().<Order> getRelation("Order").getQuery().find();
		assertEquals(1, orders.size());
		Order order = orders.get(0);
		assertEquals(result.getStringExtra("orderId"), order.getObjectId());
		assertEquals(result.getIntExtra("orderNumber", 0), order.getmOrderNumber());
		assertTrue(order.getmPaymentPaid());
		assertEquals("PayPal", order.getmPaymentSource());
		assertTrue(order.getmPaymentTransactionId().length() > 0);
		assertEquals(1850, order.getmTotalCharge());
		assertEquals("Springfield", order.getmShippingAddress().city);
		assertEquals(ParseUser.getCurrentUser().getObjectId(), order.getParseUser(Order.User).getObjectId());
		OrderItem item = order.getmOrderItemList().get(0);
		assertEquals("DesignOnServer1", item.getmDesignIdParse());
		assertEquals("file:///server/thumb1.png", item.getmThumbFileOneServerUrl());

		// Passes the checkout result to MainView, which shows the order-complete dialog with the
		// order number and email.
		shadowOf(main).receiveResult(checkoutIntent, checkoutShadow.getResultCode(), result);
		idle();
		DialogFragment done = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ordercompletedialog");
		assertTrue(text(done.getView(), R.id.order_complete_dialog_msg)
				.startsWith("Your order # is " + order.getmOrderNumber() + ". We will send an order confirmation email to ann@example.com"));
		click(done.getView(), R.id.order_complete_dialog_btn);
		assertTrue(current(main) instanceof HomeFragment);
	}

	@Test
	public void anEmptyFieldIsRefusedAndAnUnpaidAnswerLeavesCartAndOrdersUnchanged() throws Exception {
		addDesignToCart("Galaxy S4 Case", 1500, 350);
		// Signed in before the cart opens, so the plain pay button goes straight to CheckoutView.
		signUp("buyer2@example.com");
		Fragment cart = open("cart");
		waitForText(cart, R.id.cart_frag_bottom_total_value, "$18.50");
		click(cart.getView(), R.id.cart_frag_bottom_button_pay);
		Intent checkoutIntent = nextStarted(main, CheckoutView.class);
		CheckoutView checkout = Robolectric.buildActivity(CheckoutView.class, checkoutIntent).setup().get();

		// The city is a single space, so blank text counts as missing and stops the checkout.
		fillAddress(checkout, "Bo Buyer", "2 Oak Ave", " ", "CA", "90001", "bo@example.com");
		click(checkout.getWindow().getDecorView(), R.id.checkout_view_pay_btn);
		assertEquals("Please enter your city.", text(checkout.getWindow().getDecorView(), R.id.checkout_view_status));
		assertNull(shadowOf(checkout).getNextStartedActivityForResult());

		((EditText) checkout.findViewById(R.id.checkout_view_city)).setText("Los Angeles");
		click(checkout.getWindow().getDecorView(), R.id.checkout_view_pay_btn);
		Intent payIntent = nextStarted(checkout, PaymentActivity.class);
		// The paid switch is off, so PaymentActivity answers unpaid and checkout stays open with
		// the cart as it was.
		handBack(checkout, Robolectric.buildActivity(PaymentActivity.class, payIntent).setup().get());
		assertFalse(checkout.isFinishing());
		assertEquals("The payment was not completed. Your cart is unchanged.",
				text(checkout.getWindow().getDecorView(), R.id.checkout_view_status));
		assertEquals(1, db.getOrderItemList(MDatabaseHelper.TABLE_CART_STATUS_ACTIVE).size());
		assertEquals(0, ParseUser.getCurrentUser().getRelation("Order").getQuery().find().size());

		checkout.onBackPressed();
		// Back sends the checkout's result to MainView, which reports the cancel in a toast.
		handBack(main, checkout);
		assertEquals("payment canceled", ShadowToast.getTextOfLatestToast());
		assertEquals(1, db.getOrderItemList(MDatabaseHelper.TABLE_CART_STATUS_ACTIVE).size());
	}

	@Test
	public void couponsListThePublicOnesShareACodeAndSignUpOpensLoginWhenLoggedOut() throws Exception {
		// The public flag is stored as 1 or 0, and only public coupons are listed.
		saveCoupon("PUBLIC9", 1);
		saveCoupon("HIDDEN9", 0);
		Fragment coupons = open("coupon");
		ListView list = list(coupons);
		List<String> codes = new ArrayList<String>();
		int shown = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String code = text(list.getAdapter().getView(i, null, list), R.id.coupon_frag_card_code_text);
			codes.add(code);
			// Remembers the row of the public code so its share button can be tapped afterwards.
			if (code.equals("CODE: PUBLIC9")) shown = i;
		}
		assertTrue(codes.toString(), shown >= 0);
		assertFalse(codes.contains("CODE: HIDDEN9"));

		click(list.getAdapter().getView(shown, null, list), R.id.coupon_frag_card_share_btn);
		// The share goes through a chooser, so the ACTION_SEND intent sits inside the started
		// intent's EXTRA_INTENT.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("PUBLIC9"));

		assertEquals("Sign Up and Get Coupon Alerts", text(coupons.getView(), R.id.coupon_frag_newsletter_signup_text));
		// Logged out, the newsletter block opens LoginView.
		click(coupons.getView(), R.id.coupon_frag_newsletter_block);
		nextStarted(main, LoginView.class);
	}

	@Test
	public void orderHistoryNeedsLoginAndListsTheUsersOrdersWithPreviewAndTrackingLinks() throws Exception {
		Fragment orders = open("order");
		assertEquals("Please login first.", ShadowToast.getTextOfLatestToast());

		// This order is never added to the user's relation, so the refreshed list must leave it
		// out.
		saveOrder(false); // someone else's
		ParseUser user = signUp("buyer3@example.com");
		Order mine = saveOrder(true);
		user.getRelation("Order").add(mine);
		user.save();
		// Refresh reloads the list now that the user is signed in and linked to one order.
		click(orders.getView(), R.id.order_frag_text_refresh);
		ListView list = list(orders);
		assertEquals(1, list.getAdapter().getCount());

		View card = list.getAdapter().getView(0, null, list);
		assertEquals("9000123", text(card, R.id.order_frag_card_ordernumber_value));
		assertEquals("$12.34", text(card, R.id.order_frag_card_ordertotal_value));
		assertEquals(Order.SHIP_STATUS_PENDING, text(card, R.id.order_frag_card_status));
		assertTrue(text(card, R.id.order_frag_card_shipping_value).contains("Springfield"));
		LinearLayout items = (LinearLayout) card.findViewById(R.id.order_frag_card_items_value);
		assertEquals("2 x Galaxy S4 Case design", ((TextView) items.getChildAt(0)).getText().toString());
		// The item line's second child opens the item's server preview in the web info activity.
		items.getChildAt(1).performClick();
		assertEquals("file:///server/preview.png", shownUrl());
		LinearLayout tracking = (LinearLayout) card.findViewById(R.id.order_frag_card_tracknumber_value);
		assertEquals("9400111", ((TextView) tracking.getChildAt(0)).getText().toString());
		// The tracking number's link opens a tracking page with the number added as a query
		// parameter.
		tracking.getChildAt(1).performClick();
		assertEquals("https://tools.usps.com/go/TrackConfirmAction?qtc_tLabels1=9400111", shownUrl());
	}

	// ---- helpers ----

	private static ListView list(Fragment f) {
		// The cart, coupon and order screens are all ListFragments, so the cast holds for each of
		// them.
		return ((ListFragment) f).getListView();
	}

	/**
	 * Starts a fresh MainView on every call, picks the menu entry and idles so the fragment is in
	 * place before it is returned.
	 */
	private Fragment open(String operation) {
		main = startMain(new Intent());
		main.onLeftMenuClick(operation);
		idle();
		return current(main);
	}

	/** A design with its three local files in the cart, count 1, as the preview's Buy adds it. */
	private Design addDesignToCart(String deviceId, int price, int ship) throws Exception {
		Design d = Design.newDesign();
		d.setmDeviceId(deviceId);
		d.setmDeviceName(deviceId + " design");
		d.setmPrice(price);
		String[] paths = new String[3];
		// Writes three small files named by the design's local id and an index 0 to 2: two
		// thumbnails and the source.
		for (int i = 0; i < 3; i++) {
			File f = new File(app.getFilesDir(), d.getmDesignIdLocal() + "_" + i + ".png");
			FileOutputStream out = new FileOutputStream(f);
			out.write(new byte[] { 1, 2, 3 });
			out.close();
			paths[i] = f.getPath();
		}
		d.setmThumbFileOneLocal(paths[0]);
		d.setmThumbFileTwoLocal(paths[1]);
		d.setmSourceFileLocal(paths[2]);
		db.addDesignToDatabase(d);
		// The cart row holds the design with a count of 1 and standard shipping of `ship` cents
		// per unit.
		db.addOrderItem(new OrderItem(d, 1, OrderItem.SHIP_STANDARD, ship, ship * 2));
		return d;
	}

	/** An unsaved coupon that expires in an hour. */
	private static Coupon coupon(String type, int value, int minOrderValue, String... products) {
		Coupon c = new Coupon();
		c.setType(type);
		c.setValue(value);
		c.setMinOrderValue(minOrderValue);
		c.setProducts(new ArrayList<String>(Arrays.asList(products)));
		c.setExpirationTimeLong(System.currentTimeMillis() + 3600000L);
		return c;
	}

	/**
	 * Builds an unsaved design and item with shipping 350, for value checks that never touch the
	 * database.
	 */
	private static OrderItem item(String deviceId, int price, int count) {
		Design design = Design.newDesign();
		design.setmDeviceId(deviceId);
		design.setmPrice(price);
		return new OrderItem(design, count, OrderItem.SHIP_STANDARD, 350, 700);
	}

	private static ArrayList<OrderItem> items(OrderItem... items) {
		return new ArrayList<OrderItem>(Arrays.asList(items));
	}

	private void saveCoupon(String code, int isPublic) throws Exception {
		Coupon c = new Coupon();
		c.setTitle(code + " title");
		c.setDescription("test coupon");
		c.setCode(code);
		c.setImageUrl("");
		c.setShareUrl("http://cdn.example/c/" + code);
		// The Public flag is an int, so the list tests 1 against 0.
		c.put(Coupon.Public, isPublic);
		c.save();
	}

	private Order saveOrder(boolean withTracking) throws Exception {
		Order o = Order.emptyOrder();
		// A fixed number and a total of 1234 cents, shown on the card as 9000123 and $12.34.
		o.setmOrderNumber(9000123);
		Address a = new Address();
		a.name = "Ann Buyer";
		a.city = "Springfield";
		o.setmShippingAddress(a);
		o.setmTotalCharge(1234);
		OrderItem oi = new OrderItem(Design.newDesign(), 2, OrderItem.SHIP_STANDARD, 350, 700);
		oi.setmDeviceName("Galaxy S4 Case design");
		oi.setmThumbFileOneServerUrl("file:///server/preview.png");
		o.setmOrderItemList(new ArrayList<OrderItem>(Arrays.asList(oi)));
		// Without tracking the list is empty rather than null.
		o.setmTrackingNumberArray(withTracking ? Arrays.asList("9400111") : new ArrayList<String>());
		o.save();
		return o;
	}

	/**
	 * Values go in the order name, street, city, state, zip, email. Fewer than six would throw.
	 */
	private static void fillAddress(Activity a, String... values) {
		int[] ids = { R.id.checkout_view_name, R.id.checkout_view_street, R.id.checkout_view_city,
				R.id.checkout_view_state, R.id.checkout_view_zip, R.id.checkout_view_email };
		for (int i = 0; i < ids.length; i++) {
			((EditText) a.findViewById(ids[i])).setText(values[i]);
		}
	}

	private View row(Fragment cart, int position) {
		ListView list = list(cart);
		// Adds 1 to skip the policy header, so position 0 is the first cart row.
		return list.getAdapter().getView(position + 1, null, list); // after the policy header
	}

	/**
	 * Also works as an assertion: it fails unless the remove dialog exists and is showing.
	 */
	private AlertDialog deleteDialog() {
		DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("deleteConfirmDialog");
		assertNotNull("the remove is confirmed first", f);
		assertTrue(f.getDialog().isShowing());
		return (AlertDialog) f.getDialog();
	}

	private String shownUrl() {
		// Takes and removes the next started activity, checks it is the web info screen, and
		// returns the URL it was given.
		Intent shown = shadowOf(main).getNextStartedActivity();
		assertEquals(TransparentWebInfoActivity.class.getName(), shown.getComponent().getClassName());
		return shown.getStringExtra(TransparentWebInfoActivity.EXTRA_URL);
	}

	private static void click(View root, int id) {
		// The looper is idled after every click, so any posted view updates happen before the next
		// assertion.
		root.findViewById(id).performClick();
		idle();
	}

	private static void waitForText(Fragment f, int id, String expected) throws InterruptedException {
		// Totals are recalculated asynchronously, so the test waits for the text and then asserts
		// it, which shows both texts on a mismatch.
		waitFor(() -> expected.equals(text(f.getView(), id)));
		assertEquals(expected, text(f.getView(), id));
	}
}
