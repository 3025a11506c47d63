/*
 * Runs once per process before any activity starts. It sets up the Parse client, automatic users,
 * the domain subclasses and Facebook login, so every screen finds them ready.
 */
package com.ixnera.android.app;

import android.app.Application;

import com.ixnera.android.app.domain.Coupon;
import com.ixnera.android.app.domain.Design;
import com.ixnera.android.app.domain.Idea;
import com.ixnera.android.app.domain.Order;
import com.ixnera.android.app.domain.OrderItem;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * The application object: sets up the backend and the services every screen uses before any of them runs.
 */
public class MApplication extends Application {
	private static final String PARSE_APPLICATION_ID = "ixnera-app";
	private static final String PARSE_CLIENT_KEY = "ixnera-android";
	private static final String FACEBOOK_APP_ID = "ixnera-facebook";

	@Override
	public void onCreate() {
		super.onCreate();
		Parse.initialize(this, PARSE_APPLICATION_ID, PARSE_CLIENT_KEY);
		// With automatic users on, ParseUser.getCurrentUser() gives an anonymous user when nobody
		// has logged in. Setting.isUserLogin therefore also checks ParseAnonymousUtils, and
		// CheckoutView can use the current user without a null check.
		ParseUser.enableAutomaticUser();
		// Registering each subclass lets Parse queries and fetches hand back these typed objects
		// instead of plain ParseObject instances.
		ParseObject.registerSubclass(Coupon.class);
		ParseObject.registerSubclass(Idea.class);
		ParseObject.registerSubclass(Design.class);
		ParseObject.registerSubclass(Order.class);
		ParseObject.registerSubclass(OrderItem.class);
		ParseFacebookUtils.initialize(FACEBOOK_APP_ID);
	}
}
