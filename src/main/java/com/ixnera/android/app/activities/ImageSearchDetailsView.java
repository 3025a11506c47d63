/*
 * Shows one image search result passed in as a bundle and returns it to the caller when the user
 * confirms. onCreate rebuilds the BingImage from the intent extra, shows its cached thumbnail at
 * once and asks the loader for the full media URL, then fills in the size and source text; without
 * an image it switches to an error state. The use button sends the image back with RESULT_OK as a
 * bundle under the same extra key, while the header back button and the error state end with
 * RESULT_CANCELED. The Localytics session is opened in onCreate and onResume, and closed and
 * uploaded in onPause.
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
import com.ixnera.android.app.bing.BingImage;
import com.ixnera.android.app.imageloader.ImageLoader;

public class ImageSearchDetailsView extends Activity {
	
	/*Intent Extra Bundles*/
	public static final String EXTRA_BUNDLE_BINGIMAGE = "extra_bundle_bingimage";
	
	/*views */
	private ImageLoader imageLoader;
	private ImageView image_downloaded;
	private TextView text_details;
	private Button button_use;
	private TextView text_size;
	
	/*Header Bar UI*/
	private TextView header_title;
	private ImageButton header_menu_btn;
	private ImageButton header_cart_btn;
	
	/*my fields*/
	private BingImage bingImage;
	
	private Activity activity = this;
	
	/**
	 * Created in onCreate, so onResume and onPause rely on onCreate having run first.
	 */
	private LocalyticsSession localyticsSession ;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//lock to portrait where the resources ask for it
		if (getResources().getBoolean(R.bool.portrait_only)){
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
		
		imageLoader = ImageLoader.get(getApplicationContext());
		
		/*get view references*/
		this.setContentView(R.layout.image_search_details_view);
		
		header_title = (TextView)this.findViewById(R.id.header_center_text);
		header_menu_btn = (ImageButton)this.findViewById(R.id.header_left_button);
		header_cart_btn = (ImageButton)this.findViewById(R.id.header_right_button);
		
		header_title.setText("Image Details");
		header_cart_btn.setVisibility(View.INVISIBLE);
		header_menu_btn.setImageResource(R.drawable.ic_header_back);

		header_menu_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.setResult(RESULT_CANCELED);
				activity.finish();
			}
		});
		
		button_use = (Button)this.findViewById(R.id.image_search_details_view_button_use);
		image_downloaded = (ImageView)this.findViewById(R.id.image_search_details_view_image);
		text_details = (TextView)this.findViewById(R.id.image_search_details_view_text_link);
		text_size = (TextView)this.findViewById(R.id.image_search_details_view_text_size);
		
		
		button_use.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doClickUse();
			}
		});
		
		// Without the extra, bingImage stays null, which drives the error state below and makes
		// the use button cancel.
		if (getIntent() != null && getIntent().getBundleExtra(EXTRA_BUNDLE_BINGIMAGE) != null) {
			bingImage = BingImage.fromBundle(getIntent().getBundleExtra(EXTRA_BUNDLE_BINGIMAGE));
		}
		else {
			bingImage = null;
		}
		
		if (bingImage != null) {
			// If the grid already cached the thumbnail, it fills the view at once while the full
			// image loads later into the same view.
			Bitmap thumbnailBitmap = imageLoader.getCachedBitmap(bingImage.getThumbnailMediaUrl());
			if (thumbnailBitmap != null) {
				image_downloaded.setImageBitmap(thumbnailBitmap);
			}
		
			imageLoader.displayImageFromUrlLater(bingImage.getMediaUrl(), this, image_downloaded, 500);
			
			// Both sides must reach 150 for the plain size text; for example, a 200 by 100 image
			// shows "200*100 Image may be too small."
			if (bingImage.getWidth() >= 150 && bingImage.getHeight() >= 150) {
				text_size.setText(bingImage.getWidth()+"*"+bingImage.getHeight());
			} else {
				text_size.setText(bingImage.getWidth()+"*"+bingImage.getHeight()+" Image may be too small.");
			}
			// The title is cut to at most 25 characters, so a 40-character title keeps its first
			// 25. A 10-character title is kept whole because the shorter length is used as the end
			// index.
			text_details.setText("Source:"+bingImage.getTitle().substring(0,(bingImage.getTitle().length()>25?25:bingImage.getTitle().length())) + "  \n\r" + bingImage.getSourceUrl());
		}
		else {
			image_downloaded.setImageResource(R.drawable.error_loading);
			text_details.setText("Oops, error. Please go back.");
			// Only the label changes; the listener still calls doClickUse, which cancels because
			// bingImage is null.
			button_use.setText("Back");
		}

		
		/*Localytics*/
        localyticsSession = new LocalyticsSession(this.getApplicationContext());  // Context used to access device resources
        localyticsSession.open(); // open the session
        localyticsSession.tagScreen("ImageSearchDetailsView");
        localyticsSession.upload();
		
	}
	
	/*Google Analytics*/
	/** Called when the activity is starting. */
	@Override
	public void onStart() {
	    super.onStart();

	    Tracker tracker = GoogleAnalytics.getInstance(this.getApplicationContext()).getDefaultTracker();
	    
	    tracker.send(MapBuilder
	    		  .createAppView()
	    		  .set("&cd", "ImageSearchDetailsView")
	    		  .build());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		localyticsSession.open(); // open the session
	}
	
	@Override
    public void onPause() {
    	// The session is closed before the upload, so the upload runs after the session has ended.
    	localyticsSession.close(); // close the session
        localyticsSession.upload(); // upload any data collected
        super.onPause();
    }
	
	/*my private methods*/
	
	private void doClickUse() {
		
		if (bingImage != null) {
			//call google analytics here.
			GoogleAnalytics.getInstance(getApplicationContext()).getDefaultTracker().send(MapBuilder
				      .createEvent("ui_action",     // Event category (required)
				                   "button_press",  // Event action (required)
				                   "UseBingImage",   // Event label
				                   null)      // Event value
				       .build()
				   );
			
			localyticsSession.tagEvent("UseBingPhoto");
			// The image goes back as a new bundle under the same key, which
			// ImageSearchView.onActivityResult checks before passing the result on.
			activity.setResult(RESULT_OK, new Intent().putExtra(EXTRA_BUNDLE_BINGIMAGE, bingImage.toBundle()));
			activity.finish();
			
		}
		else {
			activity.setResult(RESULT_CANCELED);
			activity.finish();
		}
	}
		
}
