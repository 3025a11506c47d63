/*
 * onCreate reads the FbPhoto from its bundle, shows the cached thumbnail, then asks the loader for
 * the full image, and wires the back and Use buttons. doClickUse reports the use to both analytics
 * services and returns the same photo as a bundle. fbPhoto stays null when the extra is missing,
 * and that null decides both the error layout and what the Use button returns.
 */
package com.ixnera.android.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.localytics.android.LocalyticsSession;
import com.ixnera.android.app.R;
import com.ixnera.android.app.facebook.FbPhoto;
import com.ixnera.android.app.imageloader.ImageLoader;
import com.ixnera.android.app.util.TrackingUtil;

/**
 * Shows one Facebook photo. "Use" returns it to the caller with RESULT_OK under
 * EXTRA_BUNDLE_FBPHOTO; back, or a missing photo, gives RESULT_CANCELED.
 */
public class FacebookPhotoDetailsView extends Activity {

	/**
	 * The same key names the incoming extra and the result extra, so the caller reads the photo
	 * back under the key it sent.
	 */
	public static final String EXTRA_BUNDLE_FBPHOTO = "extra_bundle_fbphoto";

	private FbPhoto fbPhoto;
	/**
	 * Lets the anonymous listeners reach the activity without writing the outer-class form of
	 * this.
	 */
	private Activity activity = this;
	private LocalyticsSession localyticsSession;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// force portrait if needed
		if (getResources().getBoolean(R.bool.portrait_only))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.fb_photo_details_view);
		ImageLoader imageLoader = ImageLoader.get(getApplicationContext());

		TextView header_title = (TextView) findViewById(R.id.header_center_text);
		ImageButton header_menu_btn = (ImageButton) findViewById(R.id.header_left_button);
		findViewById(R.id.header_right_button).setVisibility(View.INVISIBLE);
		header_title.setText("Photo Details");
		header_menu_btn.setImageResource(R.drawable.ic_header_back);
		header_menu_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.setResult(RESULT_CANCELED);
				activity.finish();
			}
		});

		ImageView image = (ImageView) findViewById(R.id.fb_photo_details_view_image);
		TextView text_size = (TextView) findViewById(R.id.fb_photo_details_view_text_size);
		Button button_use = (Button) findViewById(R.id.fb_photo_details_view_button_use);
		button_use.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doClickUse();
			}
		});

		// Without the bundle the error layout is shown and the Use button reads "Back". doClickUse
		// then returns RESULT_CANCELED, because fbPhoto is null.
		if (getIntent() != null && getIntent().getBundleExtra(EXTRA_BUNDLE_FBPHOTO) != null) {
			fbPhoto = FbPhoto.fromBundle(getIntent().getBundleExtra(EXTRA_BUNDLE_FBPHOTO));
			// the grid's cached thumbnail shows until the full image replaces it
			Bitmap thumbnailBitmap = imageLoader.getCachedBitmap(fbPhoto.getThumbnailUrl());
			// A thumbnail is cached only if an earlier screen already loaded it; otherwise the
			// view stays blank until the full image arrives.
			if (thumbnailBitmap != null) {
				image.setImageBitmap(thumbnailBitmap);
			}
			imageLoader.displayImageFromUrlLater(fbPhoto.getSourceImageUrl(), this, image, 500);
			// Shown as width*height, for example 720*960.
			text_size.setText(fbPhoto.getWidth() + "*" + fbPhoto.getHeight());
		} else {
			image.setImageResource(R.drawable.error_loading);
			text_size.setText("Oops, error. Please go back.");
			button_use.setText("Back");
		}

		// localytics
		localyticsSession = new LocalyticsSession(this.getApplicationContext());
		// The session opened here is reopened in onResume, and closed and uploaded in onPause.
		localyticsSession.open();
		localyticsSession.tagScreen("FacebookPhotoDetailsView");
		localyticsSession.upload();
	}

	@Override
	public void onStart() {
		super.onStart();
		Tracker tracker = GoogleAnalytics.getInstance(this.getApplicationContext()).getDefaultTracker();
		tracker.send(MapBuilder.createAppView().set("&cd", "FacebookPhotoDetailsView").build());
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

	private void doClickUse() {
		// fbPhoto is null only when the intent carried no photo bundle.
		if (fbPhoto != null) {
			GoogleAnalytics.getInstance(getApplicationContext()).getDefaultTracker().send(MapBuilder
					.createEvent("ui_action", "button_press", "UseFbImage", null).build());
			localyticsSession.tagEvent(TrackingUtil.Event_UseFbPhoto);
			// The photo goes back through toBundle, so the caller rebuilds it with
			// FbPhoto.fromBundle.
			activity.setResult(RESULT_OK, new Intent().putExtra(EXTRA_BUNDLE_FBPHOTO, fbPhoto.toBundle()));
		} else {
			activity.setResult(RESULT_CANCELED);
		}
		activity.finish();
	}
}
