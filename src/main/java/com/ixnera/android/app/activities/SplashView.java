package com.ixnera.android.app.activities;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.localytics.android.LocalyticsSession;
import com.parse.ParseAnalytics;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.PushService;
import com.ixnera.android.app.MATShared;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.service.AppUpdateService;
import com.ixnera.android.app.util.StringUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash screen that records install or update attribution and push opens, fetches the latest
 * product prices, then leaves for the tutorial or MainView. Whichever of the product task, the 6
 * second timer or the tutorial result comes first calls continueToApp.
 */
public class SplashView extends Activity {

	private static final boolean DEBUGLOG = Setting.ALL_LOG;

	private static final int REQUEST_CODE_BASE = 0;
	/**
	 * Only this request code is routed to continueToApp in onActivityResult; others go to the
	 * superclass.
	 */
	private static final int REQUEST_TUTORIAL = REQUEST_CODE_BASE + 1;

	/* intent extras carried by push messages */
	public static final String PUSH_TAG = "com.ixnera.android.app.PUSH_TAG";
	public static final String PUSH_ACTION = "com.ixnera.android.app.PUSH_ACTION";

	private ProductUpdateTask productUpdateTask;
	private ObjectAnimator loadingAnimator;

	private Handler mHandler = new Handler();
	private Activity activity = this;

	private LocalyticsSession localyticsSession;
	private TextView loadingTextView;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		/* setup crashlytics */
		Crashlytics.start(this);
		setContentView(R.layout.splashview);
		loadingTextView = (TextView) findViewById(R.id.splashview_text);

		/* setup Localytics Sesion */
		localyticsSession = new LocalyticsSession(getApplicationContext());
		// ParseUser.getCurrentUser() is dereferenced directly, so this relies on isUserLogin being
		// true only while a Parse user is cached.
		if (Setting.isUserLogin(getApplicationContext())) {
			/* set parse user id as localytics customer id */
			localyticsSession.setCustomerId(ParseUser.getCurrentUser()
					.getObjectId());
		}
		localyticsSession.open();
		localyticsSession.tagScreen("SplashView");

		localyticsSession.upload();

		// The tutorial flag separates returning users from new ones, so it must still be unset
		// here on first launch, otherwise a fresh install is counted as an update.
		if (Setting.isTutorialAlreadyShowed(activity)) {
			/*
			 * if the tutorial were already showed, it means the user is not new
			 * and should track as update
			 */
			MATShared.getMAT(activity).setReferralSources(this);
			MATShared.getMAT(activity).trackUpdate();
		} else {
			MATShared.getMAT(activity).setReferralSources(this);
			MATShared.getMAT(activity).trackInstall();

		}

		/* remember the current app version */
		Setting.getRememberedAppVersion(activity);
		Setting.getCurrentAppVersion(activity);
		Setting.syncCurrentAppVersion(activity);

		/* tracking for pushing */
		if (getIntent() != null) {
			ParseAnalytics.trackAppOpened(getIntent());
			if (getIntent().hasExtra(PUSH_TAG)) {
				String tag = getIntent().getStringExtra(PUSH_TAG);
				/*
				 * send a event to GA so that we know how much push message are
				 * opened
				 */
				GoogleAnalytics
						.getInstance(getApplicationContext())
						.getDefaultTracker()
						.send(MapBuilder.createEvent("ui_action", /* category */
								"push_open", /* action */
								tag, /* label */
								null).build());
				if (DEBUGLOG) {
					Log.d("case", "SplashView push_open with tag=" + tag);
				}
			}
			if (getIntent().hasExtra(PUSH_ACTION)) {
				String action = getIntent().getStringExtra(PUSH_ACTION);
				// getStringExtra can return null if the extra holds a non-String value, and
				// action.equals would then throw; comparing "coupon".equals(action) would not.
				if (action.equals("coupon")) {

					if (DEBUGLOG) {
						Log.d("case", "SplashView push_action coupon");
					}

					// Returns null when no usable coupon is stored; only then is an error logged
					// instead of copying to the clipboard.
					String coupon = Setting
							.getSavedCouponCodeIfAvailable(activity, 0L);
					if (coupon != null) {

						/* save the coupon to setting */
						Setting.saveCouponCode(activity, coupon);

						@SuppressWarnings("deprecation")
						int sdk = android.os.Build.VERSION.SDK_INT;
						// Below Honeycomb only the deprecated android.text.ClipboardManager
						// exists; later versions use ClipData on android.content.ClipboardManager.
						if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
							@SuppressWarnings("deprecation")
							ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							clipboard.setText(coupon);
						} else {
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							ClipData clip = ClipData
									.newPlainText("coupon", coupon);
							clipboard.setPrimaryClip(clip);
						}
						Toast.makeText(activity, "Coupon " + coupon + " copied", Toast.LENGTH_LONG).show();
					} else {
						Crashlytics.log(Log.ERROR, "case",
								"SplashView push_action is coupon. But can not find coupon code in setting");
					}
				}
			}

		} else {
			/* somehow the getIntent() is null strangely */
			Crashlytics.log(Log.WARN, "cases",
					"SplashView getIntent() is null");
		}
	}

	/* private object, one for this activity */
	private class ProductUpdateTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... voids) {

			long productUpdateStartTime = System.currentTimeMillis();
			if (DEBUGLOG) {
				Log.i("case", "SplashView ProductUpdateTask starting");
			}

			// Debuggable builds call the test cloud function, unless the always-prod flag is set.
			String function = (Setting.isDebuggable(getApplicationContext()) && !Setting.PRODUCT_PRICE_INFO_ALWAYS_PROD) ? "latestProductInfoTest"
					: "latestProductInfo";

			String str = null;
			try {
				str = ParseCloud.<String> callFunction(function,
						new HashMap<String, String>());
				if (DEBUGLOG) {
					Log.d("case", "SplashView ProductUpdateTask returns " + str);
				}
			} catch (ParseException parseException) {
				Crashlytics.log(Log.ERROR, "case",
						"SplashView ProductUpdateTask parseError "
								+ parseException.getMessage());
				Crashlytics.logException(parseException);
			}

			// A failed call leaves str null, so nothing is saved and the previously stored price
			// JSON stays in place.
			if (!StringUtils.isEmptyString(str)) {
				try {
					/*
					 * attempt to convert into JsonObject. But here is just a
					 * check and will not be saved
					 */
					new JSONObject(str);
					/* store the latest product info */
					Setting.saveProductPriceJsonString(
							getApplicationContext(), str);
					Log.i("case", "SplashView ProductUpdateTask updated");
				} catch (JSONException jsonException) {
					Crashlytics
							.log(Log.ERROR,
									"case",
									"SplashView ProductUpdateTask error converting into json");
					Crashlytics.logException(jsonException);
				}
			}

			/* PATCH ME: this is a patch to delay 1.5 seconds */
			long duration = System.currentTimeMillis()
					- productUpdateStartTime;
			Log.i("case", "SplashView ProductUpdateTask takes " + duration);

			// Pads the task to 1.5 seconds: a 400 ms fetch sleeps another 1100 ms, and a 2000 ms
			// fetch does not sleep at all. The timing sent below is the fetch time measured before
			// the sleep.
			if (duration < 1500) {
				try {
					Thread.sleep(1500 - duration);
				} catch (InterruptedException e) {
					Crashlytics
							.log(Log.ERROR,
									"case",
									"SplashView ProductUpdateTask thread sleep error."
											+ e.getMessage());
					Crashlytics.logException(e);
				}
			}
			/* PATCH ME: End of PATCH ME */
			GoogleAnalytics
					.getInstance(getApplicationContext())
					.getDefaultTracker()
					.send(MapBuilder.createTiming("ParseServer", /* category */
							duration, "LatestProducts", /* timing name */
							null /* timing label */)
							.build());

			return str;
		}

		@Override
		protected void onPostExecute(String jsonString) {
			/* don't care what string is returned. Just go to app */
			Log.i("case", "SplashView ProductUpdateTask to continue to app");
			// Also runs if the 6 second timeout already called continueToApp, because
			// cancel(false) lets doInBackground finish. On recent platforms onPostExecute is
			// skipped for a cancelled task, but otherwise MainView could be started twice.
			continueToApp();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		localyticsSession.open();

		/* update product if possible */
		productUpdateTask = new ProductUpdateTask();
		productUpdateTask.execute();

		// ObjectAnimator needs API 11, so older devices show static text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// flashing
			loadingAnimator = ObjectAnimator.ofFloat(loadingTextView,
					"alpha", 0.25f, 1.0f, 0.25f);
			loadingAnimator.setDuration(2500);
			loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
			loadingAnimator.start();
		}

		/* if network is slow, change text in 2.5s */
		mHandler.postDelayed(new Runnable() {
			public void run() {
				Crashlytics.log(Log.WARN, "case",
						"SplashView time 2.5 s, slow network");
				loadingTextView.setText("Still loading, just a moment...");
			}
		}, 2500);

		/* if network is too slow, just go to app after 6.0s */
		mHandler.postDelayed(new Runnable() {
			public void run() {
				Crashlytics.log(Log.ERROR, "case",
						"SplashView timeup 6.0 s");
				continueToApp();
			}
		}, ((Setting.getProductPriceJsonObject(activity).length() < 1) ? 6000
				: 6000));

		/*
		 * the app udpate is a background task; ask app udpate service to do
		 * this
		 */
		final Intent i = new Intent(getApplicationContext(),
				AppUpdateService.class);
		i.putExtra("update_minappversion", true);
		startService(i);
	}

	@Override
	public void onPause() {
		super.onPause();

		localyticsSession.close();
		localyticsSession.upload();

		// onResume starts the task, the timers and the flashing again.
		mHandler.removeCallbacksAndMessages(null);
		if (productUpdateTask != null) {
			productUpdateTask.cancel(false);
		}
		if (loadingAnimator != null) {
			loadingAnimator.cancel();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		/* setup google analytics */
		GoogleAnalytics
				.getInstance(getApplicationContext())
				.getDefaultTracker()
				.send(MapBuilder.createAppView()
						.set("&cd", "SplashView") // Screen name
						.build());

		PushService.setDefaultPushCallback(activity, PushActivity.class);
		ParseInstallation.getCurrentInstallation().saveInBackground();

		/* track with mat that user opened the app */
		MATShared.getMAT(activity).trackAction("Open");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		/*
		 * can't use resultCode to check because when user swipe to the last
		 * view, it will be Activity.RESULT_OK, and when use press back, it will
		 * be Activity.RESULT_CANCELED
		 */
		if (requestCode == REQUEST_TUTORIAL) {
			continueToApp();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@SuppressWarnings("deprecation")
	private void continueToApp() {
		/* stop timer immediately */
		mHandler.removeCallbacksAndMessages(null);
		/*
		 * since we've made up our mind, code below cancel the update task.
		 * Params false means not cancel network task.
		 */
		if (productUpdateTask != null) {
			productUpdateTask.cancel(false);
		}
		final Uri uri = getIntent().getData();

		// While the tutorial is shown this activity stays open, and its REQUEST_TUTORIAL result
		// calls continueToApp again. That leads to MainView, provided isShowTutorial is false by
		// then.
		if (Setting.isShowTutorial(activity)) {
			/*
			 * this block of code is called only during the first time user
			 * enters the app
			 */
			updateProductsInBackground();
			startActivityForResult(
					new Intent(activity, TutorialSwipeView.class),
					REQUEST_TUTORIAL);
		} else if (Intent.ACTION_VIEW.equals(getIntent().getAction())
				&& uri != null && "onlystarfish".equals(uri.getScheme())) {
			Crashlytics.log(Log.INFO, "case",
					"SplashView url is " + uri.toString());
			// An empty stored price object means neither this fetch nor an earlier one succeeded,
			// so the failure and the network state are reported and a service update is requested
			// before MainView opens.
			if (Setting.getProductPriceJsonObject(activity).length() < 1) {
				Crashlytics.log(Log.ERROR, "case", "SplashView continueToApp without latest product info.");
				Crashlytics.log(Log.ERROR, "case", "SplashView continueToApp NetworkInfo=" + getNetworkInfo());
				Crashlytics.logException(new Exception("ProductUpdateFailedError", new Throwable("SplashView continueToApp without latest product info")));
				updateProductsInBackground();
			}
			activity.startActivity(new Intent(activity, MainView.class));
			activity.finish();
		} else {
			/* this block of code is called in normal lauching */

			/* ask service to update products */
			if (Setting.getProductPriceJsonObject(activity).length() < 1) {
				/*
				 * If you see this log, then we haven't got the latest product
				 * info yet. We have to Ask service to update it.
				 */
				Crashlytics.log(Log.ERROR, "case", "SplashView continueToApp without latest product info.");
				Crashlytics.log(Log.ERROR, "case", "SplashView continueToApp NetworkInfo=" + getNetworkInfo());
				Crashlytics.logException(new Exception("ProductUpdateFailedError", new Throwable("SplashView continueToApp without latest product info")));
				updateProductsInBackground();
			}
			activity.startActivity(new Intent(activity, MainView.class));
			activity.finish();
		}
	}

	private void updateProductsInBackground() {
		final Intent i = new Intent(getApplicationContext(),
				AppUpdateService.class);
		i.putExtra("update_product", true);
		startService(i);
	}

	/**
	 * Builds a short connectivity description for crash logs; a null active network means no
	 * network is available.
	 */
	private String getNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		String networkInfo = "";
		if (activeNetwork == null) {
			networkInfo = "null active network";
		} else {
			if (activeNetwork.isConnected()) {
				networkInfo = "network connected,type="
						+ activeNetwork.getTypeName();
			} else {
				networkInfo = "network not connected,type="
						+ activeNetwork.getTypeName();
			}
		}
		return networkInfo;
	}

}
