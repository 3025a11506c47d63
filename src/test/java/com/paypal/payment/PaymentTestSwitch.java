package com.paypal.payment;

/** Test-only switch of the payment stand-in: lets a test make the next payments succeed. */
public final class PaymentTestSwitch {

	private PaymentTestSwitch() {
	}

	public static void setPaid(boolean paid) {
		PaymentActivity.paid = paid;
	}
}
