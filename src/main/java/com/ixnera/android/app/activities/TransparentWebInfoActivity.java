/*
 * Loads the URL passed under EXTRA_URL into a full-window WebView with scripts enabled. Callers
 * start it with showWithUrl, which puts that extra in the intent. Unlike the other screens, it
 * tags its Localytics screen on every resume, not once in onCreate.
 */
package com.ixnera.android.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.localytics.android.LocalyticsSession;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;

/**
 * Shows one URL (an HTML page or a bare image) in a WebView over a translucent window; the
 * manifest gives it a translucent theme. Back closes it.
 */
public class TransparentWebInfoActivity extends Activity {

	/**
	 * Gates only the log of the loaded URL.
	 */
	private static final boolean DEBUGLOG = Setting.ALL_LOG;

	/**
	 * Intent extra key that showWithUrl fills and onCreate reads.
	 */
	public static final String EXTRA_URL = "TransparentWebInfoActivity.url";

	private LocalyticsSession localyticsSession;

	/**
	 * Starts this activity from the given one with the URL as its only extra; no result is
	 * expected.
	 */
	public static void showWithUrl(Activity activity, String url) {
		Intent i = new Intent(activity, TransparentWebInfoActivity.class);
		i.putExtra(EXTRA_URL, url);
		activity.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.transparent_web_info_activity);

		WebView webView = (WebView) findViewById(R.id.transparent_web_info_webview);
		// Links open inside this view; wide view port and overview mode fit a bare image to the screen.
		webView.setWebViewClient(new WebViewClient());
		// Lets scripts on the loaded page run; the pages shown in ProductInfoActivity get no such
		// setting.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// Read once in onCreate, so a new URL needs a new start of the activity.
		String url = getIntent().getStringExtra(EXTRA_URL);
		if (DEBUGLOG) Log.i("case", "TransparentWebInfoActivity " + url);
		webView.loadUrl(url);

		// Opened and uploaded here without a screen tag; onResume adds the tag.
		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open();
		localyticsSession.upload();
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(getApplicationContext()).getDefaultTracker()
				.send(MapBuilder.createAppView().set("&cd", "TransparentWebInfoActivity").build());
	}

	@Override
	public void onResume() {
		super.onResume();
		localyticsSession.open();
		// Tags the screen on each resume, so returning to the page counts again.
		localyticsSession.tagScreen("TransparentWebInfoActivity");
	}

	@Override
	public void onPause() {
		// Closing before super.onPause lets the session end and upload while the activity is still
		// valid.
		localyticsSession.close();
		localyticsSession.upload();
		super.onPause();
	}
}
