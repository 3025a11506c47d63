package com.ixnera.android.app.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** The domain classes stored in and read from the Parse backend (the stand-in's store and seed). */
@RunWith(RobolectricTestRunner.class)
public class ParseBackendTest {

	@Test
	public void designSavedInBackgroundIsFoundAgainAfterRestart() throws Exception {
		Design design = Design.newDesign();
		design.setmDeviceId("Galaxy S3 Case");
		design.setmPrice(2595);
		design.setmOptions(Arrays.asList("Glossy"));
		design.setmOptions(Arrays.asList("Matte"));
		design.setmUser(ParseUser.getCurrentUser());
		final ParseException[] saved = { new ParseException(0, "callback not called") };
		design.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				saved[0] = e;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(saved[0]);
		assertNotNull(design.getmDesignIdParse());

		// the app starts again on the same files
		Parse.initialize(RuntimeEnvironment.getApplication(), "test", "test");
		Design found = new ParseQuery<Design>(Design.class)
				.whereEqualTo(Design.DesignIdLocal, design.getmDesignIdLocal()).getFirst();
		assertEquals(design.getmDesignIdParse(), found.getmDesignIdParse());
		assertEquals(Arrays.asList("Matte"), found.getmOptions());
		assertEquals(2595, found.getmPrice());
		assertEquals(design.getCreatedAt(), found.getCreatedAt());
	}

	@Test
	public void orderInTheUsersOrderRelationReadsBackAsOrderForThatUserOnly() throws Exception {
		Order order = Order.emptyOrder();
		Address address = new Address();
		address.name = "Ann Lee";
		order.setmShippingAddress(address);
		order.setmOrderItemList(new ArrayList<OrderItem>(Arrays.asList(item("Heart Puzzle", 1995, 2))));
		ParseUser user = ParseUser.getCurrentUser();
		order.setUser(user);
		order.save();
		user.getRelation(Order.Order).add(order);
		user.saveInBackground();

		List<Order> orders = ordersOfCurrentUser();
		assertEquals(1, orders.size());
		Order back = orders.get(0);
		assertEquals(order.getObjectId(), back.getObjectId());
		assertNotNull(back.getCreatedAt());
		assertEquals("Ann Lee", back.getmShippingAddress().name);
		assertEquals("Heart Puzzle", back.getmOrderItemList().get(0).getmDeviceId());
		assertEquals(2, back.getmOrderItemList().get(0).getmCount());

		ParseUser.logOut();
		assertTrue(ordersOfCurrentUser().isEmpty());
	}

	@Test
	public void couponsFromTheCouponListAndTheCartCodeQuery() throws Exception {
		final List<Coupon> listed = new ArrayList<Coupon>();
		ParseQuery<Coupon> query = new ParseQuery<Coupon>(Coupon.class);
		query.whereEqualTo("Public", 1);
		query.findInBackground(new FindCallback<Coupon>() {
			@Override
			public void done(List<Coupon> results, ParseException e) {
				listed.addAll(results);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		HashSet<String> codes = new HashSet<String>();
		for (Coupon c : listed) codes.add(c.getCode());
		assertEquals(new HashSet<String>(Arrays.asList("WELCOME5", "CASE20")), codes);

		// cash: its value once the subtotal reaches the minimum, whatever the products
		Coupon cash = byCode(" welcome5 ");
		assertEquals(0, cash.calculateSaveValue(items(item("Galaxy S4 Case", 1995, 1))));
		assertEquals(500, cash.calculateSaveValue(items(item("Galaxy S4 Case", 1995, 2))));
		assertEquals(0, cash.calculateSaveValue(new ArrayList<OrderItem>()));
		cash.setExpirationTimeLong(System.currentTimeMillis() - 1000);
		assertEquals(0, cash.calculateSaveValue(items(item("Galaxy S4 Case", 1995, 2))));

		// percentage: only the listed products count, unless the list holds "All"
		Coupon percent = byCode("case20");
		ArrayList<OrderItem> mixed = items(item("iPhone 5/5S Case", 2595, 1), item("Heart Puzzle", 1995, 1));
		assertEquals(519, percent.calculateSaveValue(mixed));
		percent.setProducts(new ArrayList<String>(Arrays.asList("All")));
		assertEquals(918, percent.calculateSaveValue(mixed));

		// free item (a private code): needs a listed product and the minimum; "All" is no wildcard here
		Coupon free = byCode("PuzzleFree");
		assertEquals(1995, free.calculateSaveValue(items(item("Heart Puzzle", 1995, 2))));
		assertEquals(0, free.calculateSaveValue(items(item("Heart Puzzle", 1995, 1))));
		free.setProducts(new ArrayList<String>(Arrays.asList("All")));
		assertEquals(0, free.calculateSaveValue(items(item("iPhone 5/5S Case", 2595, 2))));

		try {
			byCode("NOSUCHCODE");
			fail("unknown code found");
		} catch (ParseException expected) {
		}
	}

	/** CartFragment's query for a typed code. */
	private static Coupon byCode(String typed) throws ParseException {
		ParseQuery<Coupon> couponQuery = new ParseQuery<Coupon>(Coupon.class);
		couponQuery.whereEqualTo("Code", typed.trim().toUpperCase(Locale.ENGLISH));
		return couponQuery.getFirst();
	}

	/** OrderHistoryFragment's query. */
	private static List<Order> ordersOfCurrentUser() {
		final List<Order> found = new ArrayList<Order>();
		ParseRelation<Order> orderRelation = ParseUser.getCurrentUser().getRelation("Order");
		ParseQuery<Order> query = orderRelation.getQuery();
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
		query.findInBackground(new FindCallback<Order>() {
			@Override
			public void done(List<Order> newOrderlist, ParseException e) {
				found.addAll(newOrderlist);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		return found;
	}

	private static OrderItem item(String deviceId, int price, int count) {
		Design design = Design.newDesign();
		design.setmDeviceId(deviceId);
		design.setmPrice(price);
		return new OrderItem(design, count, "Standard Shipping", 350, 695);
	}

	private static ArrayList<OrderItem> items(OrderItem... items) {
		return new ArrayList<OrderItem>(Arrays.asList(items));
	}
}
