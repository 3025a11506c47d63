/*
 * Runs a paged image search and shows the results in a grid whose trailing cell loads the next
 * page. A search click clears the shared result list and starts a SearchTask, which calls
 * Bing.search off the UI thread and appends the page to that list in onPostExecute. The grid
 * adapter reads the same list object, so notifyDataSetChanged is enough to show any change. The
 * isLoading flag, set by the task, decides whether the trailing cell shows a spinning indicator or
 * a load-more icon, and it blocks load-more clicks. Tapping an image opens ImageSearchDetailsView
 * for a result, and a confirmed image is passed on as this activity's result.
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.localytics.android.LocalyticsSession;
import com.ixnera.android.app.R;
import com.ixnera.android.app.bing.Bing;
import com.ixnera.android.app.bing.BingImage;
import com.ixnera.android.app.bing.BingImageSearchResult;
import com.ixnera.android.app.imageloader.ImageLoader;

public class ImageSearchView extends Activity {

	/*Header bar*/
	private TextView header_title;
	private ImageButton header_menu_btn;
	private ImageButton header_cart_btn;
	
	/*views*/
	private EditText edit_search;
	private ImageButton button_search;
	private TextView guideText;
	private GridView imageGrid;
	
	private ImageLoader imageLoader;
	
	private ImageGridAdapter imageAdapter;
	/*
	 * data
	 */
	private BingImageSearchResult imageList;

	
	private final int REQUEST_CODE_IMAGE_DETAILS = 1;
	
	private Activity activity = this;
	
	/**
	 * Query behind the current result list; loadMore reuses it, and doClickSearch does not search
	 * it again.
	 */
	private String last_query;
	
	/**
	 * True from a task's onPreExecute until its onPostExecute; the adapter and the item click
	 * listener read it.
	 */
	private boolean isLoading = false;
	
	/** The SearchTask started last, cancelled when a new query starts. */
	private SearchTask searchTask;
	
	private LocalyticsSession localyticsSession ;
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//lock to portrait where the resources ask for it
		if (getResources().getBoolean(R.bool.portrait_only)){
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
		
		/*get view references*/
		this.setContentView(R.layout.image_search_view);
		
		// This one list object lasts for the activity's lifetime: it is cleared and appended to,
		// never replaced, because the adapter holds the same reference.
		imageList = new BingImageSearchResult(100, 30, 0);
		
		imageLoader = ImageLoader.get(getApplicationContext());
		
		/*add the header bar*/
		header_title = (TextView)this.findViewById(R.id.header_center_text);
		header_menu_btn = (ImageButton)this.findViewById(R.id.header_left_button);
		header_cart_btn = (ImageButton)this.findViewById(R.id.header_right_button);
		
		header_title.setText("Bing Image Search");
		header_cart_btn.setVisibility(View.INVISIBLE);
		header_menu_btn.setImageResource(R.drawable.ic_header_back);

		header_menu_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.setResult(RESULT_CANCELED);
				activity.finish();
			}
		});
		
		
		edit_search = (EditText)this.findViewById(R.id.image_search_view_edit_query);
		button_search = (ImageButton)this.findViewById(R.id.image_search_view_search_btn);
		guideText = (TextView)this.findViewById(R.id.image_search_view_guide_text);
		imageGrid = (GridView)this.findViewById(R.id.image_search_view_gridview);
		
		button_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doClickSearch();
			}
		});
		
		imageAdapter = new ImageGridAdapter(activity, imageList);
		imageGrid.setAdapter(imageAdapter);
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	//add in load more if clicked on last item
		    	if (position == imageList.size() && !isLoading) {
		    		loadMore();
		    	}
		    	else {
		    		BingImage selectedImage = (BingImage)parent.getAdapter().getItem(position);
		            if (selectedImage != null) {
			    		Intent intent_show_details = new Intent(activity, ImageSearchDetailsView.class);
			    		intent_show_details.putExtra(ImageSearchDetailsView.EXTRA_BUNDLE_BINGIMAGE, selectedImage.toBundle());
			    		
			    		activity.startActivityForResult(intent_show_details, REQUEST_CODE_IMAGE_DETAILS);
		            }
		            else {
		            	//log the position that had no image
		            	Crashlytics.log(Log.WARN, "case", "ImageSearchView onItemClick position "+position +" image is null. Race?");
		            }
		    	}
		    }
		});
		
		

		
		/*Localytics*/
        localyticsSession = new LocalyticsSession(this.getApplicationContext());  // Context used to access device resources
        localyticsSession.open(); // open the session
        localyticsSession.tagScreen("ImageSearchView");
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
	    		  .set("&cd", "ImageSearchView")
	    		  .build());
	}

	@Override
	public void onResume() {
		super.onResume();
		localyticsSession.open(); // open the session
	}
	
	@Override
    public void onPause() {
    	localyticsSession.close(); // close the session
        localyticsSession.upload(); // upload any data collected
        super.onPause();
    }
	/*
	 * Methods
	 */
	
	protected void loadMore() {
		// There is nothing to page through until a search has set last_query. Top and skip are
		// read from the list as it now stands and passed as strings, because the task takes only
		// String parameters.
		if (last_query != null) {
			searchTask = new SearchTask();
			searchTask.execute(last_query, ""+imageList.getTop(),""+imageList.getSkip());
		}
	}
	
	
	protected void doClickSearch() {
		String query = edit_search.getText().toString();
		// A blank or whitespace-only query only shows a toast and starts no task.
		if (query.trim().isEmpty()) {
			Toast.makeText(activity, "enter some to search", Toast.LENGTH_SHORT).show();
			return;
		}
		if (query.equals(last_query)) {
			Toast.makeText(activity, "Scroll to bottom for more results", Toast.LENGTH_LONG).show();
		}
		else {
		// Collapsing the guide text to zero height gives its space to the grid once a new query
		// runs.
		guideText.setHeight(0);
			last_query = query;
			// Clearing comes before the task starts, so the new search reads top and skip from the
			// emptied list. A task still running for the earlier query is cancelled, so its page
			// is not appended to the new list.
			if (searchTask != null) {
				searchTask.cancel(false);
			}
			clearResults();
			searchTask = new SearchTask();
			searchTask.execute(query, ""+imageList.getTop(),""+imageList.getSkip());
		}
	}
	
	private void clearResults() {
		imageList.clear();
		imageAdapter.notifyDataSetChanged();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_CODE_IMAGE_DETAILS:
			// Only a confirmed image that carries its bundle ends this screen too, handing the
			// same intent to this activity's caller. A cancel leaves the user on the grid.
			if ((resultCode == RESULT_OK) &&
				(data != null) &&
				(data.getBundleExtra(ImageSearchDetailsView.EXTRA_BUNDLE_BINGIMAGE)) != null)
			{
				activity.setResult(RESULT_OK, data);
				activity.finish();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private class ImageGridAdapter extends BaseAdapter {
		
		private final Context mContext;
		
		private final BingImageSearchResult mImageList;
		
		private LayoutInflater inflater;
		
		private RotateAnimation anim;

		private float screenDensity;
		
		public ImageGridAdapter(Context context, BingImageSearchResult imgList) {
			this.mContext = context;
			this.mImageList = imgList;
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			//slow circular loading animation.
			anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setInterpolator(new LinearInterpolator()); //slow rotation
			anim.setRepeatCount(Animation.INFINITE);
			anim.setDuration(1000); //speed of rotation
		}
		
		@Override
		public int getCount() {
			// An empty list while idle gives no cells at all. Otherwise one extra cell follows the
			// images, so 30 images give 31 cells, and a new search with no images yet gives the
			// single spinner cell.
			if (mImageList.isEmpty() && !isLoading) {
				return 0;
			}
			else {
				return mImageList.size()+1;	
			}
		}

		@Override
		public Object getItem(int position) {
			if (position == mImageList.size()) { //an empty spot for the load more
				return null;
			}
			else {
				return mImageList.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
	
		@Override
		public int getViewTypeCount() {
			// Two view types keep recycled trailing-cell views, which may carry an animation and a
			// changed scale type, apart from image cells, which reset neither.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			//0 is view type for the normal view, 1 is view type for the "load more" view
			if (position < mImageList.size()) {
				return 0;
			}
			else {
				return 1;
			}
		}
		
		
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = null;
			if (getItemViewType(position) == 0) {
				if (convertView == null) {
					imageView = (ImageView)inflater.inflate(R.layout.image_search_view_grid_item, parent, false);
				}
				else {
					imageView = (ImageView)convertView;
				}			
				// The view may be recycled from another position, so the thumbnail for this
				// position is requested again each time.
				imageLoader.displayImageFromUrlLater(mImageList.get(position).getThumbnailMediaUrl(), activity, imageView, 150);
			}
			else {
				if (convertView == null) {
					imageView = (ImageView)inflater.inflate(R.layout.image_search_view_grid_item, parent, false);
				}
				else {
					imageView = (ImageView)convertView;
				}
				// A recycled trailing-cell view may still be spinning from an earlier load, so its
				// animation is cleared before one of the two states is set.
				imageView.setAnimation(null);
				if (isLoading) {
					imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					imageView.setImageResource(R.drawable.ic_loading_circle);
					imageView.startAnimation(anim);	
				}
				else {
					imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					imageView.setImageResource(R.drawable.icon_load_more);
					imageView.setAnimation(null);
				}
			}
			
			return imageView;
		}
		
	}
	
	
	private class SearchTask extends AsyncTask<String, Void, BingImageSearchResult> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request, so the trailing cell switches to the
			// spinner and load-more clicks are ignored.
			isLoading = true;
			imageAdapter.notifyDataSetChanged();
		}
		
		@Override
		protected BingImageSearchResult doInBackground(String... params) {
			String query = params[0];
			// Top and skip arrive as the strings built in loadMore or doClickSearch and are parsed
			// back to ints here.
			int top = Integer.parseInt(params[1]);
			int skip = Integer.parseInt(params[2]);
			return Bing.search(query, top, skip);
		}

		@Override
		protected void onPostExecute(BingImageSearchResult result) {
			isLoading = false;
			// A null result counts as a failed request and only shows a toast, leaving the list as
			// it was. isLoading is reset in both cases, so the trailing cell goes back to the
			// load-more icon.
			if (result == null) {
				Toast.makeText(activity, "Oops, error while searching...Please check internet connection", Toast.LENGTH_SHORT).show();
			}
			else {
				imageList.appendMoreSearchResult(result);
			}
			imageAdapter.notifyDataSetChanged();
		}
	}

}
