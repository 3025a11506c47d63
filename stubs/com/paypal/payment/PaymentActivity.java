// Stand-in for the PayPal payment SDK's payment screen (billing). No payment can be made here:
// it answers unpaid (RESULT_CANCELED) to every request. Only code among the tests may switch it to
// paid (the switch is package-private and set from the test sources); then it answers RESULT_OK
// with a new transaction id.
package com.paypal.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class PaymentActivity extends Activity {

	/** Amount to charge in cents (int). */
	public static final String EXTRA_AMOUNT = "com.paypal.payment.amount";
	/** What is bought, shown to the payer (String). */
	public static final String EXTRA_DESCRIPTION = "com.paypal.payment.description";
	/** Result: the id of the completed payment (String). */
	public static final String EXTRA_TRANSACTION_ID = "com.paypal.payment.transactionId";

	/** Set only by the tests; the app has no way to pay through this stand-in. */
	static boolean paid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int amount = getIntent().getIntExtra(EXTRA_AMOUNT, -1);
		if (paid && amount >= 0) {
			String transactionId = "PAY-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
			Log.i("PaymentStandIn", "paid " + amount + " cents for " + getIntent().getStringExtra(EXTRA_DESCRIPTION) + ": " + transactionId);
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_TRANSACTION_ID, transactionId));
		} else {
			Log.i("PaymentStandIn", "unpaid: " + amount + " cents for " + getIntent().getStringExtra(EXTRA_DESCRIPTION));
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
