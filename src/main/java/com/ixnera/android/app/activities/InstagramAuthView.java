/*
 * onCreate builds the authorize URL on WebApiSetting's Instagram base, loads it in a WebView and
 * watches every navigation. The WebViewClient passes the first URL that starts with REDIRECT_URI
 * to onRedirect. onRedirect reads the token from the fragment, stores it through Setting and ends
 * the screen. The token lives only in Setting, which is where InstagramPhotosView reads it.
 */
package com.ixnera.android.app.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.localytics.android.LocalyticsSession;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.WebApiSetting;

/**
 * Instagram authorization (OAuth 2 implicit flow) in a WebView. When Instagram redirects to
 * REDIRECT_URI with "#access_token=..." the token is stored (Setting.isUserInstagramLinked turns
 * true) and the screen ends with RESULT_OK; a denial or back gives RESULT_CANCELED.
 */
public class InstagramAuthView extends Activity {

	private static final boolean DEBUGLOG = Setting.ALL_LOG;

	/** The client id registered for the app with Instagram, and its registered redirect URI. */
	public static final String CLIENT_ID = "ixnera-android-instagram";
	/**
	 * The WebView never loads this custom-scheme address. Any URL that starts with it is caught in
	 * shouldOverrideUrlLoading.
	 */
	public static final String REDIRECT_URI = "ixnera-app://instagram-auth";

	private Activity activity = this;
	private LocalyticsSession localyticsSession;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// force portrait if needed
		if (getResources().getBoolean(R.bool.portrait_only))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.instagram_auth_view);

		TextView header_title = (TextView) findViewById(R.id.header_center_text);
		ImageButton header_menu_btn = (ImageButton) findViewById(R.id.header_left_button);
		findViewById(R.id.header_right_button).setVisibility(View.INVISIBLE);
		header_title.setText("Connect Instagram");
		header_menu_btn.setImageResource(R.drawable.ic_header_back);
		header_menu_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.setResult(RESULT_CANCELED);
				activity.finish();
			}
		});

		WebView webView = (WebView) findViewById(R.id.instagram_auth_view_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from trying to open the redirect. Every other
				// URL, such as the login pages, loads normally.
				if (url.startsWith(REDIRECT_URI)) {
					onRedirect(url);
					return true;
				}
				return false;
			}
		});
		// response_type=token asks for the implicit flow, so the token comes back in the
		// redirect's fragment with no server-side exchange. Uri.encode percent-encodes the ':' and
		// '/' of the redirect so it fits in one query value.
		String authorizeUrl = WebApiSetting.getInstagramUrl() + "oauth/authorize/?client_id=" + CLIENT_ID
				+ "&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&response_type=token";
		if (DEBUGLOG) Log.i("cases", "Instagram authorize " + authorizeUrl);
		webView.loadUrl(authorizeUrl);

		// localytics
		localyticsSession = new LocalyticsSession(this.getApplicationContext());
		localyticsSession.open();
		localyticsSession.tagScreen("InstagramAuthView");
		localyticsSession.upload();
	}

	/** The redirect carries "#access_token=TOKEN" on success, "?error=..." on a denial. */
	private void onRedirect(String url) {
		int start = url.indexOf("#access_token=");
		if (start >= 0) {
			String token = url.substring(start + "#access_token=".length());
			// Only the text up to the first '&' is kept, in case more fragment parameters follow
			// the token.
			if (token.indexOf('&') >= 0) {
				token = token.substring(0, token.indexOf('&'));
			}
			// An empty token, as in "...#access_token=" with nothing after it, is stored as null,
			// so isUserInstagramLinked stays false even though RESULT_OK is returned.
			Setting.saveInstagramAccessToken(getApplicationContext(), token);
			setResult(RESULT_OK);
		} else {
			Crashlytics.log(Log.WARN, "case", "InstagramAuthView authorization refused: " + url);
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(getApplicationContext()).getDefaultTracker()
				.send(MapBuilder.createAppView().set("&cd", "InstagramAuthView").build());
	}

	@Override
	public void onResume() {
		super.onResume();
		localyticsSession.open();
	}

	@Override
	public void onPause() {
		localyticsSession.close();
		localyticsSession.upload();
		super.onPause();
	}
}
