/*
 * Shows the user's Facebook albums as a paged list and returns a chosen photo to whoever started
 * this screen. Album pages are fetched by an AsyncTask through FbAlbumStore and appended to one
 * shared FbAlbumResult. The adapter reads that list together with the isLoading and isAllLoaded
 * flags to decide whether a status row follows the albums. Tapping an album opens
 * FacebookPhotoView for a result, and tapping the status row loads the next page. When the photo
 * screen returns OK with a photo bundle, that intent is passed straight back to this screen's
 * caller and this screen finishes.
 */
package com.ixnera.android.app.activities;

import android.app.Activity;
import android.app.ListActivity;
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
import com.ixnera.android.app.facebook.FbAlbumResult;
import com.ixnera.android.app.facebook.FbAlbumStore;
import com.ixnera.android.app.imageloader.ImageLoader;

public class FacebookAlbumView extends ListActivity {
	
	private Activity activity;
	private ImageLoader imageLoader;
	private FbAlbumResult albumList;
	/**
	 * True from the task's onPreExecute until its onPostExecute. It makes loadAlbum ignore further
	 * requests and turns the status row into a spinner.
	 */
	private boolean isLoading = false;
	/**
	 * Set once no next-page URL remains, which removes the status row from the adapter count.
	 */
	private boolean isAllLoaded = false;

	/**
	 * Matched in onActivityResult to recognise replies from FacebookPhotoView.
	 */
	private final int REQUEST_CODE_ALBUM_PHOTOS = 1;
	
    // UI components
    private ImageButton header_menu_btn, header_cart_btn;
    private TextView header_title;
    private FbAlbumListAdapter adapter;
    
    // localytics
    private LocalyticsSession localyticsSession;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		
		// force portrait if needed
		if (getResources().getBoolean(R.bool.portrait_only))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The list starts empty, which makes onStart fetch the first page.
		albumList = new FbAlbumResult(100);
		
		imageLoader = ImageLoader.get(getApplicationContext());
		
        // view setup
        setContentView(R.layout.fb_album_view);

		// UI views
		header_title = (TextView) findViewById(R.id.header_center_text);
		header_menu_btn = (ImageButton) findViewById(R.id.header_left_button);
		header_cart_btn = (ImageButton) findViewById(R.id.header_right_button);
		
		header_title.setText("Facebook Albums");
		header_cart_btn.setVisibility(View.INVISIBLE);
		header_menu_btn.setImageResource(R.drawable.ic_header_back);
		header_menu_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back cancels, so the caller receives no photo.
				activity.setResult(Activity.RESULT_CANCELED);
				activity.finish();
			}
		});
		
		adapter = new FbAlbumListAdapter(this);
		
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				
				// Positions at or past the album count belong to the status row, whose getItem is
				// null, so they trigger a page load instead. For example, with 25 albums and more
				// pending, position 25 is the status row.
				if(position<albumList.size()) {
					FbAlbum item = (FbAlbum)a.getAdapter().getItem(position);
					
					Intent intent = new Intent(activity, FacebookPhotoView.class);
					// The album travels as a bundle under the key FacebookPhotoView reads in its
					// onCreate.
					intent.putExtra(FacebookPhotoView.EXTRA_BUNDLE_FACEBOOKALBUM, item.toBundle());
					
					FacebookAlbumView.this.startActivityForResult(intent, REQUEST_CODE_ALBUM_PHOTOS);
				} else {
					loadAlbum();
				}
			}
		});
		
		// localytics
		localyticsSession = new LocalyticsSession(this.getApplicationContext());
		// The session is opened here and again in onResume, and closed and uploaded in onPause.
		localyticsSession.open();
		localyticsSession.tagScreen("FacebookAlbumView");
		localyticsSession.upload();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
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
		tracker.send(appview.set("&cd", "FacebookAlbumView").build());
		
		// Fetches only while nothing is loaded, so coming back from the photo screen keeps the
		// pages already shown.
		if(albumList.isEmpty()) {
			loadAlbum();
		}		
	}
	
    @Override
    public void onResume() {
      super.onResume();
      
      // localytics
      localyticsSession.open();
    }
	
	@Override
	public void onPause()
	{
		// localytics
		localyticsSession.close();
		localyticsSession.upload();

		super.onPause();
	}

	/**
	 * Reads albumList and both flags from the outer activity, so every notifyDataSetChanged call
	 * re-evaluates the count and the status row.
	 */
	private class FbAlbumListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private float screenDensity;
        private RotateAnimation anim;
        
        public FbAlbumListAdapter(Context context) {
        	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	
        	// One shared spinner: a full turn about the view centre each second, repeated forever.
        	// It is attached only to the status row while a page loads.
        	anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        	anim.setInterpolator(new LinearInterpolator());
        	anim.setRepeatCount(Animation.INFINITE);
        	anim.setDuration(1000);
        	
        }
        
        public int getCount() {
        	// An empty list with no fetch running shows no rows at all, not even the status row.
        	// This also holds after a first fetch that returned null.
        	if(albumList.isEmpty() && isLoading==false) {
        		return 0;
        	}
        	// With 25 albums this gives 26 rows while more may load, and 25 once all are loaded.
        	if(isAllLoaded) {
        		return albumList.size();
        	} else {
        		return albumList.size()+1;
        	}
        	
        }

        public Object getItem(int position) {
        	// The status row maps to null. The click listener checks the position before casting,
        	// so it never uses this value.
        	if(position==albumList.size() ) {
        		return null;
        	}
        	
            return albumList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	
            View v = convertView;

            // Rows are recycled, so each branch below resets the count visibility and the
            // animation it relies on.
            if (convertView == null) {
                v = inflater.inflate(R.layout.fb_album_view_row, parent, false);
            }
            
            TextView title = (TextView) v.findViewById(R.id.fb_album_view_row_title);
            TextView count = (TextView) v.findViewById(R.id.fb_album_view_row_count);
            
            final ImageView image_view = (ImageView) v.findViewById(R.id.fb_album_view_row_image);
            

            if(position<albumList.size()) {
	            FbAlbum _album = albumList.get(position);
	            title.setText(albumList.get(position).getTitle());

            	count.setText(String.valueOf(_album.getCount()));
            	count.setVisibility(View.VISIBLE);
            	
            	// Clears a spinner that a recycled status row may have left. The loader then shows
            	// the placeholder until the cover thumbnail arrives.
            	image_view.setAnimation(null);            	
            	imageLoader.displayImageFromUrlLater(albumList.get(position).getCoverThumbnailUrl(), 
            			activity, image_view, 120, R.drawable.photo_downloading);           	
            	
            	
            } else {
            
            	count.setVisibility(View.INVISIBLE);
            
	            // Loading takes precedence, so the spinner shows even if the list was already
	            // marked complete.
	            if(isLoading) {
	            	title.setText("Loading...");
	            	image_view.setImageResource(R.drawable.ic_loading_circle);
	            	image_view.setAnimation(anim);
	            }
	            else if(isAllLoaded) {
	            	title.setText("All albums are loaded");
	            	image_view.setAnimation(null);
	            	image_view.setImageDrawable(null);
	            } else {
		            title.setText("Click to see more");
		            image_view.setAnimation(null);
		            image_view.setImageDrawable(null);
	            }
            }
            
            return v;
        }

    }    
	
	/**
	 * An empty list starts from the first album page, and a filled one follows the stored next
	 * URL. With no next URL the list is marked complete and the status row is removed. While a
	 * page is loading nothing more is fetched.
	 */
	protected void loadAlbum() {
		
		if(isLoading) {
			return;
		} else if(albumList.isEmpty()) {
			// The first page uses a relative path. Later pages use the next URL stored with the
			// previous result.
			new AlbumTask().execute("me/albums");
		} else if(albumList.getNextAlbumsUrl()!=null) {
			new AlbumTask().execute(albumList.getNextAlbumsUrl());
		} else {
			// Marking completion makes getCount drop the status row on the refresh below.
			isAllLoaded = true;
			adapter.notifyDataSetChanged();
			Toast.makeText(activity, "All albums are loaded.", Toast.LENGTH_LONG).show();
		}
	}
		
	/**
	 * Only getAlbums runs off the UI thread. The flag changes and the list append happen in
	 * onPreExecute and onPostExecute on the UI thread, which the adapter relies on.
	 */
	private class AlbumTask extends AsyncTask<String, Void, FbAlbumResult> {
		@Override
		protected void onPreExecute() {
			// Set before the fetch starts, so a second tap during the fetch is ignored by
			// loadAlbum.
			isLoading = true;
			adapter.notifyDataSetChanged();
		}
		@Override
		protected FbAlbumResult doInBackground(String... urls) {
			String url = urls[0];
			
			return FbAlbumStore.getAlbums(url);
		}
		@Override
		protected void onPostExecute(FbAlbumResult result) {
			if(result==null) {
				Toast.makeText(activity, "FbAlbumResult returns null", Toast.LENGTH_SHORT).show();
			} else {
				Log.i("cases", "returned "+result.size()+" albums");
				// The next-page check below reads the list after this append, so it sees the URL
				// state produced by the page just added.
				albumList.appendMoreFbAlbums(result);
				
				if(albumList.getNextAlbumsUrl()==null) isAllLoaded = true;
			}
			
			// Cleared on both success and a null result. Once albums are shown, tapping the status
			// row can try again.
			isLoading = false;
			adapter.notifyDataSetChanged();
		}
	}
	
	private void clearResults() {
		albumList.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result carrying a photo bundle closes this screen. A cancel from the photo
		// screen leaves the album list open.
		switch(requestCode) {
		case (REQUEST_CODE_ALBUM_PHOTOS): {
			if(resultCode==Activity.RESULT_OK && data!=null 
			&& data.getBundleExtra("extra_bundle_fbphoto")!=null) {
				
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
