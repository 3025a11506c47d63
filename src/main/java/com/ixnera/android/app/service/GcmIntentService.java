/*
 * Handles incoming GCM push messages on a background worker thread and always releases the wake
 * lock taken by GcmBroadcastReceiver when it finishes. onHandleIntent routes each data message by
 * its TYPE extra. A "noti" message becomes a system notification through sendNotification, with an
 * optional Base64 large icon decoded by decodeImage. An "update" message makes two blocking Parse
 * Cloud calls that refresh the stored minimum app version and the product price JSON through
 * Setting. Send-error, deleted and unknown-type messages are only logged to Crashlytics.
 */
package com.ixnera.android.app.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.activities.SplashView;
import com.ixnera.android.app.receiver.GcmBroadcastReceiver;
import com.ixnera.android.app.util.StringUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

	/**
	 * Gates only the informational logs; error paths log to Crashlytics whatever this flag is.
	 */
	private static final boolean DEBUGLOG = Setting.ALL_LOG;
	
	/**
	 * Matched exactly against the TYPE extra of a message; any other value goes to the
	 * unknown-type branch.
	 */
	private static final String TYPE_NOTIFICATION = "noti";
	private static final String TYPE_UPDATE_PRODUCT_AND_APP_VERSION = "update";
	
	private static final String NOTI_KEY_TYPE = "TYPE";
	private static final String NOTI_KEY_TITLE = "TITLE";
	private static final String NOTI_KEY_TEXT = "TEXT";
	private static final String NOTI_KEY_LARGEICON = "LARGEICON";

	/**
	 * The notification id is fixed, so posting a new message replaces one still on screen instead
	 * of stacking a second one.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
  

	public GcmIntentService() {
		super("GcmIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		 
		// A message with no extras skips all handling but still reaches completeWakefulIntent
		// below.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				Crashlytics.log(Log.ERROR, "case", "GCM ERROR MSG. " + extras.toString());
				
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				Crashlytics.log(Log.ERROR, "case", "GCM DELETED MSG. " + extras.toString());
				
				// If it's a regular GCM message, do some work.
				
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				if (DEBUGLOG) Log.i("case", "GCM DELETED MSG. " + extras.toString());
				
				// create notification if msg is all set or update values
				String type = extras.getString(NOTI_KEY_TYPE, "unknown");
				// getString falls back to "unknown" when the TYPE key is missing, which sends such
				// messages to the error log branch.
				if (type.equals(TYPE_NOTIFICATION)) sendNotification(extras);
				else if (type.equals(TYPE_UPDATE_PRODUCT_AND_APP_VERSION)) {
					
					// Both calls block this worker thread on the network. Each catches its own
					// ParseException, so a failed version fetch still lets the price refresh run.
					updateMinAppVersion();
					updateProductPriceInfo();
					
				} else {
					Crashlytics.log(Log.ERROR, "case", "GCM MSG unknown type. " + extras.toString());
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(Bundle messageBundle) {
	
		// Title and text are both required, and the icon is optional; a message missing either
		// required key is only logged.
		if (messageBundle.containsKey(NOTI_KEY_TITLE) && messageBundle.containsKey(NOTI_KEY_TEXT)) {
			
			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		  
			Intent intent = new Intent(this, SplashView.class);
			// Tapping opens SplashView; request code 0 and no flags are passed.
			PendingIntent contentIntent =PendingIntent.getActivity(this, 0, intent, 0);

			// setAutoCancel dismisses the notification once the user taps it.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
		    		this).setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_launcher)
		    		.setContentTitle(messageBundle.getString(NOTI_KEY_TITLE))
		    		.setContentText(messageBundle.getString(NOTI_KEY_TEXT)).setAutoCancel(true);
			
			// add bitmap if has
			if (messageBundle.containsKey(NOTI_KEY_LARGEICON)) {
				String large_icon_data = messageBundle.getString(NOTI_KEY_LARGEICON);
				// A null result leaves the builder without a large icon rather than failing the
				// notification.
				Bitmap large_icon = decodeImage(large_icon_data);
				if (large_icon != null)
					mBuilder.setLargeIcon(large_icon);
			}
		  
			// The same text is set again as big text so the full message shows when the
			// notification is expanded, beyond the single collapsed line.
			NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
			notiStyle.bigText(messageBundle.getString(NOTI_KEY_TEXT));
			mBuilder.setStyle(notiStyle);
		  
			mNotificationManager.notify(NOTIFICATION_ID,
		      mBuilder.build());
			
			if (DEBUGLOG) Log.i("case", "GcmIntentService notification show");
		}
		else {
			Crashlytics.log(Log.ERROR, "case", "GCM notification msg missing values. " + messageBundle.toString());
		}
	}
	
	private void updateMinAppVersion() {
		
		if (DEBUGLOG) Log.i("case", "GcmIntentService-updateMinAppVersion starting");
		
		try {
			// The cloud function takes no parameters, and its result is cast straight to String.
			String result = (String) ParseCloud.callFunction("minAppVersion", new HashMap<String, Object>());
		
			if (DEBUGLOG) Log.i("case", "GcmIntentService-updateMinAppVersion returns " + result);
			// -1 acts as "no value": a non-numeric or null result fails parseInt and keeps -1, and
			// only positive numbers are stored. For example "12" saves 12, while "0" or "abc"
			// leave the stored minimum unchanged.
			int minVersion = -1;
			try {
				minVersion = Integer.parseInt(result);
			} catch (Exception e1) { 
				Crashlytics.log(Log.ERROR, "case", "GcmIntentService-updateMinAppVersion parsing Integer error when convert " 
							+ result);
				Crashlytics.logException(e1);
			}
			if (minVersion > 0) {
				Setting.setMinAppVersion(getApplicationContext(), minVersion);
			}
		} catch (ParseException e) {
			Crashlytics.log(Log.ERROR, "case", "GcmIntentService-updateMinAppVersion " + e.getMessage());
			Crashlytics.logException(e);
			// no update if error
		}
	}
	
	private void updateProductPriceInfo() {
		if (DEBUGLOG) Log.i("case", "GcmIntentService-updateProductPriceInfo starting");
		String productPriceInfoCloudName;
		// Debuggable builds select the "Test" cloud function, unless the PRODUCT_PRICE_INFO_ALWAYS_PROD
		// flag is set.
		if ( Setting.isDebuggable(getApplicationContext()) && !Setting.PRODUCT_PRICE_INFO_ALWAYS_PROD)
			productPriceInfoCloudName = "latestProductInfoTest";
		else productPriceInfoCloudName = "latestProductInfo";
		
		try {
			String result = (String) ParseCloud.callFunction(productPriceInfoCloudName, new HashMap<String, Object>());
			
			if (DEBUGLOG) Log.i("case", "GcmIntentService-updateProductPriceInfo returns " + result);
			// An empty result keeps the previously saved price info.
			if ( ! StringUtils.isEmptyString(result)) {
				try {
					// The parsed object is discarded; parsing only checks that the text is valid
					// JSON, so malformed text never replaces the saved raw string.
					new JSONObject(result);
					Setting.saveProductPriceJsonString(getApplicationContext(), result);
					Log.d("case", "product price info updated");
				} catch (JSONException e) {
					Crashlytics.log(Log.ERROR, "case", "GcmIntentService updateProdutPriceInfo error converting into json");
					Crashlytics.logException(e);
				}
			}
		} catch (ParseException e) {
			Crashlytics.log(Log.ERROR, "case", "GcmIntentService-updateProductPriceInfo parseError " + e.getMessage());
			Crashlytics.logException(e);
			// don't throw exception
		}
	}
	
	/**
	 * Returns null for null or empty input, malformed Base64 or bytes BitmapFactory cannot decode.
	 */
	private static Bitmap decodeImage(String image_data) {
		Bitmap bitmap = null;
		// Null and "" are skipped before decoding and give null.
		if (image_data != null && ! image_data.equals("")) {
			byte[] decodedString;
			try {
				decodedString = Base64.decode(image_data, Base64.DEFAULT);
			} catch (IllegalArgumentException e) {
				Crashlytics.log(Log.ERROR, "case", "GcmIntentService large icon is not Base64. " + e.getMessage());
				return null;
			}
			// BitmapFactory returns null for bytes it cannot decode, which passes through as the
			// result.
			if (decodedString != null)
				bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		}
		return bitmap;
	}
}
