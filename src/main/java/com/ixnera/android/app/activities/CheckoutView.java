/*
 * onCreate reads the order and builds the form, and onPayClick validates the form and starts
 * PaymentActivity. onActivityResult hands a paid result to saveOrder, which chains two background
 * saves; each callback either finishes the screen or calls onSaveFailed. The order field is the
 * one object filled across these steps, and its total comes from the JSON and is only read here.
 * Subclasses change only the payment source and the tracked screen name.
 */
package com.ixnera.android.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.localytics.android.LocalyticsSession;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.paypal.payment.PaymentActivity;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.domain.Address;
import com.ixnera.android.app.domain.Design;
import com.ixnera.android.app.domain.MDatabaseHelper;
import com.ixnera.android.app.domain.Order;
import com.ixnera.android.app.domain.OrderItem;
import com.ixnera.android.app.util.StringUtils;
import com.ixnera.android.app.util.TrackingUtil;

import java.util.ArrayList;

/**
 * Card checkout of the cart's order (JSON under EXTRA_ORDER_BUNDLE): a shipping address and email
 * form, then the payment screen. Once paid, the order is saved to Parse, added to the user's
 * "Order" relation, the cart rows are archived and RESULT_OK carries "orderId", "orderNumber" and
 * "email". Any other way out leaves RESULT_CANCELED. CheckoutPaypalHolderView runs the same flow
 * with PayPal as the payment source.
 */
public class CheckoutView extends FragmentActivity {

	private static final boolean DEBUGLOG = Setting.ALL_LOG;

	/**
	 * The extra holds the order as a JSON string. When the extra is missing or can't be read, the
	 * screen ends at once.
	 */
	public static final String EXTRA_ORDER_BUNDLE = "com.dedeniu.cases.CheckoutView.extra_order_bundle";

	/**
	 * onActivityResult matches this code to tell the payment screen's answer apart from other
	 * requests.
	 */
	private static final int REQUEST_PAYMENT = 1;

	private Order order;
	private EditText nameEdit, streetEdit, cityEdit, stateEdit, zipEdit, emailEdit;
	private TextView statusText;
	private Button payButton;
	private LocalyticsSession localyticsSession;

	/**
	 * saveOrder stores this on the paid order. CheckoutPaypalHolderView overrides it to return
	 * "PayPal".
	 */
	protected String getPaymentSource() {
		return "Card";
	}

	/**
	 * Sent as the screen name to Google Analytics in onStart, and to Localytics as both screen and
	 * event in onResume.
	 */
	protected String getScreenName() {
		return TrackingUtil.Event_Show_Checkout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.checkout_view);
		// Set first, so leaving by back, by an unreadable order or by the system reports
		// RESULT_CANCELED. Only the last save callback replaces it.
		setResult(RESULT_CANCELED);

		((TextView) findViewById(R.id.header_center_text)).setText("Checkout");
		ImageButton backButton = (ImageButton) findViewById(R.id.header_left_button);
		backButton.setImageResource(R.drawable.ic_header_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.header_right_button).setVisibility(View.INVISIBLE);

		nameEdit = (EditText) findViewById(R.id.checkout_view_name);
		streetEdit = (EditText) findViewById(R.id.checkout_view_street);
		cityEdit = (EditText) findViewById(R.id.checkout_view_city);
		stateEdit = (EditText) findViewById(R.id.checkout_view_state);
		zipEdit = (EditText) findViewById(R.id.checkout_view_zip);
		emailEdit = (EditText) findViewById(R.id.checkout_view_email);
		statusText = (TextView) findViewById(R.id.checkout_view_status);
		payButton = (Button) findViewById(R.id.checkout_view_pay_btn);
		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPayClick();
			}
		});

		order = new Order();
		// finish() called from onCreate goes straight to onDestroy. The skipped Localytics setup
		// therefore never leaves onResume or onPause with a null session.
		if (!order.loadFromJsonString(getIntent().getStringExtra(EXTRA_ORDER_BUNDLE))) {
			Crashlytics.log(Log.ERROR, "case", "CheckoutView got no readable order");
			finish();
			return;
		}
		((TextView) findViewById(R.id.checkout_view_total)).setText("Total: "
				+ StringUtils.centIntegerToDollorString(order.getmTotalCharge(), false));

		// The session is opened and uploaded here, reopened in onResume, and closed and uploaded
		// in onPause.
		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open();
		localyticsSession.upload();
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(getApplicationContext()).getDefaultTracker()
				.send(MapBuilder.createAppView().set("&cd", getScreenName()).build());
	}

	@Override
	public void onResume() {
		super.onResume();
		localyticsSession.open();
		localyticsSession.tagScreen(getScreenName());
		localyticsSession.tagEvent(getScreenName());
	}

	@Override
	public void onPause() {
		localyticsSession.close();
		localyticsSession.upload();
		super.onPause();
	}

	/**
	 * Every field is required; the first empty one is named in the status line and nothing is
	 * charged.
	 */
	private void onPayClick() {
		// labels[i] names fields[i], so the two arrays must keep the same order. For example, a
		// filled name and a blank street give "Please enter your street address."
		EditText[] fields = { nameEdit, streetEdit, cityEdit, stateEdit, zipEdit, emailEdit };
		String[] labels = { "name", "street address", "city", "state", "ZIP code", "email" };
		for (int i = 0; i < fields.length; i++) {
			// Trimming makes a field holding only spaces count as empty.
			if (fields[i].getText().toString().trim().length() == 0) {
				statusText.setText("Please enter your " + labels[i] + ".");
				fields[i].requestFocus();
				return;
			}
		}
		statusText.setText("");

		Address address = new Address();
		address.name = nameEdit.getText().toString().trim();
		address.street1 = streetEdit.getText().toString().trim();
		address.city = cityEdit.getText().toString().trim();
		address.state = stateEdit.getText().toString().trim();
		address.zip = zipEdit.getText().toString().trim();
		// The same Address serves as both shipping and billing address. Only street1 is filled.
		order.setmShippingAddress(address);
		order.setmBillingAddress(address);
		order.setmUserEmail(emailEdit.getText().toString().trim());

		Intent payment = new Intent(this, PaymentActivity.class);
		// The amount is the total in cents, the same value shown in dollars in the total line.
		payment.putExtra(PaymentActivity.EXTRA_AMOUNT, order.getmTotalCharge());
		payment.putExtra(PaymentActivity.EXTRA_DESCRIPTION, "Order " + order.getmOrderNumber());
		startActivityForResult(payment, REQUEST_PAYMENT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes go to FragmentActivity so its fragments still get their results.
		if (requestCode != REQUEST_PAYMENT) {
			super.onActivityResult(requestCode, resultCode, data);
		} else if (resultCode == Activity.RESULT_OK && data != null) {
			saveOrder(data.getStringExtra(PaymentActivity.EXTRA_TRANSACTION_ID));
		} else {
			// A cancelled or failed payment leaves the order unpaid and the pay button enabled, so
			// the user can try again.
			statusText.setText("The payment was not completed. Your cart is unchanged.");
		}
	}

	/**
	 * Fills the paid order (payment, user, the designs' server ids and thumbnails), saves it and
	 * adds it to the user's "Order" relation, which order history reads.
	 */
	private void saveOrder(String transactionId) {
		// Blocks a second save while the background saves run. onSaveFailed enables the button
		// again.
		payButton.setEnabled(false);
		statusText.setText("Saving your order...");
		final MDatabaseHelper db = MDatabaseHelper.get(getApplicationContext());
		order.setmPaymentPaid(true);
		order.setmPaymentTransactionId(transactionId);
		order.setmPaymentSource(getPaymentSource());
		order.setUser(ParseUser.getCurrentUser());
		final ArrayList<OrderItem> items = order.getmOrderItemList();
		for (OrderItem oi : items) {
			// Only customized items have a local design. A design with no Parse id yet leaves its
			// item's server id and thumbnail unset.
			Design d = oi.getmCustomized() ? db.getDesignFromDatabase(oi.getmDesignIdLocal()) : null;
			if (d != null && d.getmDesignIdParse() != null) {
				oi.setmDesignIdParse(d.getmDesignIdParse());
				oi.setmThumbFileOneServerUrl(d.getmThumbFileOneServerUrl());
			}
		}
		order.setmOrderItemList(items);

		// Adding the relation waits for this save, because a Parse relation can only point at an
		// object that is already saved.
		order.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e != null) {
					onSaveFailed(e);
					return;
				}
				ParseUser user = ParseUser.getCurrentUser();
				// The automatic anonymous user set up in MApplication keeps getCurrentUser
				// non-null here.
				user.getRelation(Order.Order).add(order);
				user.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						if (e != null) {
							onSaveFailed(e);
							return;
						}
						// Cart rows are archived only after both saves succeed. On either failure
						// the cart keeps its rows and the button allows another try.
						for (OrderItem oi : items) {
							db.updateOrderItemStatus(oi.getmDesignIdLocal(), MDatabaseHelper.TABLE_CART_STATUS_ARCHIVE);
						}
						if (DEBUGLOG) Log.i("case", "CheckoutView order saved " + order.getObjectId());
						Intent result = new Intent();
						result.putExtra("orderId", order.getObjectId());
						result.putExtra("orderNumber", order.getmOrderNumber());
						result.putExtra("email", order.getmUserEmail());
						setResult(RESULT_OK, result);
						finish();
					}
				});
			}
		});
	}

	/**
	 * Both save steps use this handler. It shows the Parse message and reports the error to
	 * Crashlytics as a log line and as an exception.
	 */
	private void onSaveFailed(ParseException e) {
		payButton.setEnabled(true);
		statusText.setText("Your order could not be saved. " + e.getMessage());
		Crashlytics.log(Log.ERROR, "case", "CheckoutView saveOrder " + e.getMessage());
		Crashlytics.logException(e);
	}
}
