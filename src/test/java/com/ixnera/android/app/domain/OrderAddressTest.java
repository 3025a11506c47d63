package com.ixnera.android.app.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderAddressTest {

	@Test
	public void addressesSurviveTheOrderJsonPassedToCheckout() {
		Order order = Order.emptyOrder();
		Address a = new Address();
		a.name = "Ann Lee";
		a.street1 = "1 Main St";
		a.city = "Springfield";
		a.state = "IL";
		a.zip = "62701";
		a.country = "US";
		order.setmShippingAddress(a);

		Order back = new Order();
		assertTrue(back.loadFromJsonString(order.toJsonString()));
		Address b = back.getmShippingAddress();
		assertEquals("Ann Lee", b.name);
		assertEquals("1 Main St", b.street1);
		assertEquals("62701", b.zip);
		// the order history appends it right after the ship date
		assertEquals("\nAnn Lee, 1 Main St, Springfield, IL 62701, US", b.getSummary());
		// the empty billing address of a new order comes back empty
		assertEquals("", back.getmBillingAddress().name);
	}
}
