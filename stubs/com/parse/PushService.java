/*
 * Stand-in for com.parse.PushService (Parse Android SDK 1.x): no push server here. Subscriptions
 * (channel -> activity to open) and the default push activity are kept in this device's state in
 * the local store, and the channels on the installation, as Parse keeps them.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PushService {
	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
		synchronized (Parse.LOCK) {
			Parse.put(Parse.device(), "defaultPushCallback", cls.getName());
			Parse.write();
		}
	}

	public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
		synchronized (Parse.LOCK) {
			JSONObject subscriptions = subscriptions();
			Parse.put(subscriptions, channel, cls.getName());
			Parse.write();
			ParseInstallation installation = ParseInstallation.getCurrentInstallation();
			installation.addUnique("channels", channel);
			installation.saveInBackground();
		}
	}

	public static Set<String> getSubscriptions(Context context) {
		synchronized (Parse.LOCK) {
			Set<String> channels = new HashSet<String>();
			for (Iterator<String> it = subscriptions().keys(); it.hasNext();) channels.add(it.next());
			return channels;
		}
	}

	private static JSONObject subscriptions() {
		JSONObject subscriptions = Parse.device().optJSONObject("subscriptions");
		if (subscriptions == null) {
			subscriptions = new JSONObject();
			Parse.put(Parse.device(), "subscriptions", subscriptions);
		}
		return subscriptions;
	}
}
