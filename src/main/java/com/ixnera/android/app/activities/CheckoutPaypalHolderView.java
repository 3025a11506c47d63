package com.ixnera.android.app.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.ixnera.android.app.R;
import com.ixnera.android.app.util.TrackingUtil;

/**
 * PayPal checkout: the same address, payment and order flow as CheckoutView, with PayPal as the
 * payment source.
 */
public class CheckoutPaypalHolderView extends CheckoutView {

	@Override
	protected String getPaymentSource() {
		return "PayPal";
	}

	@Override
	protected String getScreenName() {
		return TrackingUtil.Event_Show_Checkout_PayPal;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.header_center_text)).setText("PayPal Checkout");
	}
}
