/*
 * Shows the photos of one Facebook album, handed in as a bundle, in a paged grid and returns a
 * chosen photo to the caller. Photo pages come from FbAlbumStore through an AsyncTask and are
 * appended to a shared FbPhotoResult. The isLoading and isAllLoaded flags decide whether a
 * trailing tile shows a spinner or a load-more icon. Tapping a photo opens
 * FacebookPhotoDetailsView for a result, and tapping the trailing tile fetches the next page. An
 * OK result from the details screen that carries a photo bundle is handed back unchanged to this
 * screen's caller.
 */
package com.ixnera.android.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.localytics.android.LocalyticsSession;
import com.ixnera.android.app.R;
import com.ixnera.android.app.facebook.FbAlbum;
import com.ixnera.android.app.facebook.FbAlbumStore;
import com.ixnera.android.app.facebook.FbPhoto;
import com.ixnera.android.app.facebook.FbPhotoResult;
import com.ixnera.android.app.imageloader.ImageLoader;

public class FacebookPhotoView extends Activity {
	/**
	 * Key under which FacebookAlbumView puts the album bundle that onCreate reads.
	 */
	protected static final String EXTRA_BUNDLE_FACEBOOKALBUM = "EXTRA_BUNDLE_FACEBOOKALBUM";	
	private FbPhotoResult imageList;
	private ImageLoader imageLoader;
	private Activity activity;
	private FbAlbum fbAlbum;

	private final int REQUEST_CODE_IMAGE_DETAILS = 1;
	
	// UI components
	private ImageButton header_menu_btn, header_cart_btn;
	private TextView header_title;
	private ImageGridAdapter imageAdapter;
	private GridView imageGrid;
    
    // localytics
    private LocalyticsSession localyticsSession;
	
	/**
	 * True while a page fetch runs. It blocks loadPhotos and turns the trailing tile into a
	 * spinner.
	 */
	private boolean isLoading = false;
	
	/**
	 * Set once no next-page URL remains, which removes the trailing tile from the grid count.
	 */
	private boolean isAllLoaded = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		
		// force portrait if needed
		if (getResources().getBoolean(R.bool.portrait_only))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
        // view setup
		setContentView(R.layout.fb_photo_view);
		// Starts empty, so onResume fetches the first page.
		imageList = new FbPhotoResult(100);
		imageLoader = ImageLoader.get(getApplicationContext());
		imageGrid = (GridView) findViewById(R.id.fb_photo_gridview);
		
		// get album from the intent
		if(getIntent()!=null && getIntent().getBundleExtra(EXTRA_BUNDLE_FACEBOOKALBUM)!=null) {
			fbAlbum = FbAlbum.fromBundle(getIntent().getBundleExtra(EXTRA_BUNDLE_FACEBOOKALBUM));
		} else {
			fbAlbum = null;
			activity.setResult(Activity.RESULT_CANCELED);
			activity.finish();
		}

		// UI views
		header_title = (TextView) findViewById(R.id.header_center_text);
		header_menu_btn = (ImageButton) findViewById(R.id.header_left_button);
		header_cart_btn = (ImageButton) findViewById(R.id.header_right_button);
		
		header_title.setText((fbAlbum==null)?"Facebook Photos":fbAlbum.getTitle());
		header_cart_btn.setVisibility(View.INVISIBLE);
		header_menu_btn.setImageResource(R.drawable.ic_header_back);
		header_menu_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.setResult(Activity.RESULT_CANCELED);
				activity.finish();
			}
		});
		
		imageAdapter = new ImageGridAdapter(activity);
		imageGrid.setAdapter(imageAdapter);
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// The trailing tile sits at index imageList.size(), where getItem returns null, so
				// it loads more instead of opening details.
				if(position<imageList.size()) {
					FbPhoto item = (FbPhoto)a.getAdapter().getItem(position);
					
					Intent intent = new Intent(activity, FacebookPhotoDetailsView.class);
					// The details screen is expected to return the photo under this same key,
					// which onActivityResult checks.
					intent.putExtra("extra_bundle_fbphoto", item.toBundle());
					
					FacebookPhotoView.this.startActivityForResult(intent, REQUEST_CODE_IMAGE_DETAILS);
				} else {
					loadPhotos();
				}
			}
		});
		
		// localytics
		localyticsSession = new LocalyticsSession(this.getApplicationContext());
		localyticsSession.open();
		localyticsSession.tagScreen("FacebookPhotoView");
		localyticsSession.upload();
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		
		// google analytics
		// get the tracker
		final Tracker tracker = GoogleAnalytics.getInstance(getApplicationContext()).getDefaultTracker();

		// track app view
		MapBuilder appview = MapBuilder.createAppView();
		// Sends an app-view hit named after this screen each time the activity starts.
		tracker.send(appview.set("&cd", "FacebookPhotoView").build());
		
	}
	
    @Override
    public void onResume() {
		super.onResume();
		
		// localytics
    	localyticsSession.open();
		
		// Fetches only when nothing is loaded, so returning from the details screen keeps the
		// loaded pages.
		if(imageList.isEmpty()) {
			loadPhotos();
		}
    }
	
	@Override
	public void onPause()
	{
		// localytics
		localyticsSession.close();
		// Closing and uploading here pairs with the open in onResume.
		localyticsSession.upload();

		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	private class ImageGridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private float screenDensity;
        private RotateAnimation anim;
        
        public ImageGridAdapter(Context context) {
        	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	
        	anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        	anim.setInterpolator(new LinearInterpolator());
        	anim.setRepeatCount(Animation.INFINITE);
        	anim.setDuration(1000);
        	
        }

        public int getCount() {
        	// An empty grid with no fetch running shows no tiles at all, including after a first
        	// fetch that returned null.
        	if(imageList.isEmpty() && isLoading==false) {
        		return 0;
        	}
        	// With 40 photos this gives 41 tiles while more may load, and 40 once all are loaded.
        	if(isAllLoaded) {
        		return imageList.size();
        	} else {
        		return imageList.size()+1;
        	}
        	
        }

        public Object getItem(int position) {
        	if(position<imageList.size()) {
        		return imageList.get(position);
        	}
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	
            ImageView imageView;

            // The grid item layout's root is cast to ImageView, so that layout must be a bare
            // ImageView.
            if (convertView == null) {
                imageView = (ImageView) inflater.inflate(
                        R.layout.fb_photo_view_grid_item, parent, false);
                
            } else {
                imageView = (ImageView) convertView;
            }
            
            if(position<imageList.size()) {
            	// Clears any spinner a recycled trailing tile left before the thumbnail is loaded.
            	imageView.setAnimation(null);
            	imageLoader.displayImageFromUrlLater(imageList.get(position).getThumbnailUrl(), 
            			activity, imageView, 150, R.drawable.photo_downloading);
            } else {
	            // There is no separate all-loaded tile. Once isAllLoaded is set the tile is no
	            // longer counted, so only the loading and load-more states appear here.
	            if(isLoading) {
	            	imageView.setAnimation(anim);
	            	imageView.setImageResource(R.drawable.ic_loading_circle);
	            }
	            else {
	            	imageView.setAnimation(null);
	            	imageView.setImageResource(R.drawable.icon_load_more);
	            }
            }
            
            return imageView;
        }

    }    
	
	/**
	 * With no album the request is refused. An empty grid fetches the album's first photo page,
	 * and a filled one follows the stored next URL. With no next URL the grid is marked complete.
	 * While a page is loading nothing more is fetched.
	 */
	protected void loadPhotos() {
		
		if(isLoading) {
			return;
		} else if(fbAlbum==null) {
			Toast.makeText(activity, "Error: no album found.", Toast.LENGTH_SHORT).show();
		} else if(imageList.isEmpty()) {
			// The first page path is built from the album id. Later pages use the next URL stored
			// with the previous result.
			String para = fbAlbum.getId()+"/photos";
			new FbPhotoTask().execute(para);
		} else if(imageList.getNextPhotosUrl()!=null) {
			new FbPhotoTask().execute(imageList.getNextPhotosUrl());
		} else {
			// Marking completion makes getCount drop the trailing tile on the refresh below.
			isAllLoaded = true;
			imageAdapter.notifyDataSetChanged();
			Toast.makeText(activity, "All photos are loaded.", Toast.LENGTH_LONG).show();
		}
	}	
	
	private class FbPhotoTask extends AsyncTask<String, Void, FbPhotoResult> {
		@Override
		protected void onPreExecute() {
			isLoading = true;
			imageAdapter.notifyDataSetChanged();
		}
		@Override
		protected FbPhotoResult doInBackground(String... urls) {
			String url = urls[0];
			
			// Runs off the UI thread. A null return is reported in onPostExecute.
			return FbAlbumStore.getPhotos(url);
		}
		@Override
		protected void onPostExecute(FbPhotoResult result) {
			if(result==null) {
				Toast.makeText(activity, "Oops, no photos found.", Toast.LENGTH_SHORT).show();
			} else {
				// The check below reads the next URL after this append, so it reflects the page
				// just added.
				imageList.appendMoreFbPhotos(result);
				
				if(imageList.getNextPhotosUrl()==null) isAllLoaded = true;
				Log.w("cases", "fb photos loaded. next url is "+imageList.getNextPhotosUrl());
			}
			// Reset on both outcomes, so a failed page leaves the load-more tile tappable when
			// photos are already shown.
			isLoading = false;
			
			imageAdapter.notifyDataSetChanged();
		}
	}	
	
	private void clearResults() {
		imageList.clear();
		imageAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK result with a photo bundle ends this screen. A cancel from details keeps the
		// grid open.
		switch(requestCode) {
		case (REQUEST_CODE_IMAGE_DETAILS): {
			if(resultCode==Activity.RESULT_OK && data!=null 
			&& data.getBundleExtra("extra_bundle_fbphoto")!=null) {
				
				// pass the result back to the caller
				activity.setResult(Activity.RESULT_OK, data);
				activity.finish();
			}
		}
			break;
		default: 
			break;
		}
		
	}	
}
