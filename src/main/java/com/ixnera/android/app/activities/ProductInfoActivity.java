/*
 * Opens the product page whose URL the caller puts under INFO_URL and shows it in a WebView, with
 * "Product Info" in the header. onCreate builds the whole screen. The lifecycle methods only
 * report the screen to Google Analytics and open and close the Localytics session.
 */
package com.ixnera.android.app.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.localytics.android.LocalyticsSession;
import com.ixnera.android.app.R;

/**
 * Shows the product details page named by the extra INFO_URL in a WebView; the header's back
 * button closes it.
 */
public class ProductInfoActivity extends Activity {

	/**
	 * Intent extra key holding the URL to load.
	 */
	public static final String INFO_URL = "ProductInfoActivity.INFO_URL";

	private LocalyticsSession localyticsSession;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.product_info_view);

		((TextView) findViewById(R.id.header_center_text)).setText("Product Info");
		// The header's right button has no role here and is hidden.
		findViewById(R.id.header_right_button).setVisibility(View.INVISIBLE);
		ImageButton backBtn = (ImageButton) findViewById(R.id.header_left_button);
		backBtn.setImageResource(R.drawable.ic_header_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		WebView webView = (WebView) findViewById(R.id.product_info_view_webview);
		// Links on the page open inside this view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		// The URL is read once in onCreate; changing the extra later has no effect.
		webView.loadUrl(getIntent().getStringExtra(INFO_URL));

		// Opened and tagged once here, reopened in onResume, and closed and uploaded in onPause.
		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open();
		localyticsSession.tagScreen("ProductInfoActivity");
		localyticsSession.upload();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports a screen view named "ProductInfoActivity" each time the activity starts.
		GoogleAnalytics.getInstance(getApplicationContext()).getDefaultTracker().send(
				MapBuilder.createAppView().set("&cd", "ProductInfoActivity").build());
	}

	@Override
	public void onResume() {
		super.onResume();
		localyticsSession.open();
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
