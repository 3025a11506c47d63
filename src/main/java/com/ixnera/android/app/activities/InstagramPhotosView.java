/*
 * The paging state is photos, nextUrl and isLoading. They are shared by loadPhotos, MediaTask and
 * ImageGridAdapter, and only changed on the UI thread, in onPreExecute and onPostExecute.
 * loadPhotos picks the URL, doInBackground fetches and parses one page off the main thread, and
 * the adapter shows the state as photo cells plus at most one status cell. Tapping a photo returns
 * it; tapping the status cell while nothing loads asks for the next page. The screen ends with
 * RESULT_OK, with RESULT_CANCELED from back, or with RESULT_REAUTHORIZE.
 */
package com.ixnera.android.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.localytics.android.LocalyticsSession;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.WebApiSetting;
import com.ixnera.android.app.imageloader.ImageLoader;
import com.ixnera.android.app.util.TrackingUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Grid of the user's recent Instagram media (users/self/media/recent), paged by the
 * pagination.next_url the API returns, with a load-more cell at the end. A tap returns the
 * standard-resolution URL under EXTRA_IMAGE_FULL_URL with RESULT_OK. When Instagram rejects the
 * stored token (OAuthAccessTokenException) the token is dropped and the screen ends with
 * RESULT_REAUTHORIZE, so the caller authorizes again.
 */
public class InstagramPhotosView extends Activity {

	private static final boolean DEBUGLOG = Setting.ALL_LOG;

	public static final String EXTRA_IMAGE_FULL_URL = "extra_image_full_url";
	/**
	 * RESULT_FIRST_USER is the first result code free for app use, so this never equals RESULT_OK
	 * or RESULT_CANCELED.
	 */
	public static final int RESULT_REAUTHORIZE = RESULT_FIRST_USER;

	private Activity activity = this;
	private ImageLoader imageLoader;
	private ImageGridAdapter imageAdapter;
	private LocalyticsSession localyticsSession;

	/** thumbnail and standard-resolution URL of each loaded photo */
	private final ArrayList<String[]> photos = new ArrayList<String[]>();
	/**
	 * Null before any page has loaded and after the last page. Once photos is non-empty, null
	 * means there is nothing more to fetch.
	 */
	private String nextUrl;
	/**
	 * True from onPreExecute to onPostExecute. It shows the spinner cell and stops a tap from
	 * starting a second load.
	 */
	private boolean isLoading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// force portrait if needed
		if (getResources().getBoolean(R.bool.portrait_only))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.instagram_photos_view);
		imageLoader = ImageLoader.get(getApplicationContext());

		TextView header_title = (TextView) findViewById(R.id.header_center_text);
		ImageButton header_menu_btn = (ImageButton) findViewById(R.id.header_left_button);
		findViewById(R.id.header_right_button).setVisibility(View.INVISIBLE);
		header_title.setText("Instagram Photos");
		header_menu_btn.setImageResource(R.drawable.ic_header_back);
		header_menu_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.setResult(RESULT_CANCELED);
				activity.finish();
			}
		});

		GridView imageGrid = (GridView) findViewById(R.id.instagram_photos_view_gridview);
		imageAdapter = new ImageGridAdapter();
		imageGrid.setAdapter(imageAdapter);
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Positions at or past photos.size() are the status cell.
				if (position < photos.size()) {
					localyticsSession.tagEvent(TrackingUtil.Event_UseInstagramPhoto);
					activity.setResult(RESULT_OK, new Intent().putExtra(EXTRA_IMAGE_FULL_URL, photos.get(position)[1]));
					activity.finish();
				} else if (!isLoading) {
					loadPhotos();
				}
			}
		});

		// localytics
		localyticsSession = new LocalyticsSession(this.getApplicationContext());
		localyticsSession.open();
		localyticsSession.tagScreen("InstagramPhotosView");
		localyticsSession.upload();

		// The first page is requested right away, so the spinner cell shows as soon as the grid
		// appears.
		loadPhotos();
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(getApplicationContext()).getDefaultTracker()
				.send(MapBuilder.createAppView().set("&cd", "InstagramPhotosView").build());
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

	/** The first page comes from the stored token, later ones from the last next_url. */
	private void loadPhotos() {
		// An empty list means no page has been added yet, so the first page is built from the
		// stored token.
		if (photos.isEmpty()) {
			try {
				new MediaTask().execute(WebApiSetting.getInstagramUrl() + "v1/users/self/media/recent/?access_token="
						+ URLEncoder.encode(String.valueOf(Setting.getInstagramAccessToken(activity)), "UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				Crashlytics.logException(e);
			}
		} else if (nextUrl != null) {
			new MediaTask().execute(nextUrl);
		}
	}

	/** One page of media: photos, next_url (null at the end), or invalidToken. */
	private static class MediaPage {
		ArrayList<String[]> photos = new ArrayList<String[]>();
		String nextUrl;
		boolean invalidToken;
	}

	/**
	 * Each execute call fetches the single URL passed in.
	 */
	private class MediaTask extends AsyncTask<String, Void, MediaPage> {
		@Override
		protected void onPreExecute() {
			isLoading = true;
			// The refresh makes getCount add the status cell, which now draws the spinner.
			imageAdapter.notifyDataSetChanged();
		}

		@Override
		protected MediaPage doInBackground(String... urls) {
			MediaPage page = new MediaPage();
			try {
				// WebApiSetting.get also returns the body of a 4xx response, so Instagram's meta
				// error can be read here.
				JSONObject json = new JSONObject(WebApiSetting.get(urls[0], null));
				JSONObject meta = json.optJSONObject("meta");
				// A missing meta, or a meta without a code, counts as success through the default
				// of 200.
				if (meta != null && meta.optInt("code", 200) != 200) {
					// Only a rejected token turns into a page. Any other error is thrown into the
					// catch and ends as null.
					page.invalidToken = "OAuthAccessTokenException".equals(meta.optString("error_type"));
					if (!page.invalidToken) {
						throw new Exception("Instagram error " + meta);
					}
					return page;
				}
				// Each item must have images.thumbnail.url and images.standard_resolution.url. One
				// item missing either throws, and the whole page is lost.
				JSONArray data = json.getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject images = data.getJSONObject(i).getJSONObject("images");
					page.photos.add(new String[] {images.getJSONObject("thumbnail").getString("url"),
							images.getJSONObject("standard_resolution").getString("url")});
				}
				JSONObject pagination = json.optJSONObject("pagination");
				// When next_url is absent, nextUrl becomes null and paging ends after this page.
				page.nextUrl = (pagination != null && pagination.has("next_url")) ? pagination.getString("next_url") : null;
				if (DEBUGLOG) Log.i("cases", "Instagram returned " + page.photos.size() + " photos, next " + page.nextUrl);
				return page;
			} catch (Exception e) {
				Crashlytics.log(Log.WARN, "case", "InstagramPhotosView load failed: " + e);
				// Null signals a failure. An empty page with no photos is still a non-null
				// MediaPage.
				return null;
			}
		}

		@Override
		protected void onPostExecute(MediaPage page) {
			// Cleared before the branches so the adapter and the tap handler see the screen as
			// idle again.
			isLoading = false;
			if (page == null) {
				Toast.makeText(activity, "Oops, error while loading photos...Please check internet connection", Toast.LENGTH_SHORT).show();
			} else if (page.invalidToken) {
				// Dropping the token makes Setting.isUserInstagramLinked false, so the caller's
				// new authorization starts clean.
				Setting.saveInstagramAccessToken(getApplicationContext(), null);
				activity.setResult(RESULT_REAUTHORIZE);
				activity.finish();
			} else {
				// Pages are appended in order, and nextUrl is replaced by the newest page's link.
				photos.addAll(page.photos);
				nextUrl = page.nextUrl;
			}
			// Runs after every outcome, so the spinner cell turns into the load-more cell or
			// disappears.
			imageAdapter.notifyDataSetChanged();
		}
	}

	private class ImageGridAdapter extends BaseAdapter {
		/**
		 * Only one status cell exists at a time, so one shared animation is enough.
		 */
		private final RotateAnimation anim;

		ImageGridAdapter() {
			// The animation turns the image around its own center, 0 to 360 degrees each 1000 ms,
			// with no end.
			anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setDuration(1000);
		}

		/** One status cell follows the photos while a page loads or another one is left. */
		public int getCount() {
			// An empty and idle grid shows nothing at all, as after a failed first load.
			if (photos.isEmpty() && !isLoading) {
				return 0;
			}
			// For example, 20 photos with a nextUrl, while idle, give 21 cells. After the last
			// page, with nextUrl null and idle, the grid has 20 cells.
			return (isLoading || nextUrl != null) ? photos.size() + 1 : photos.size();
		}

		public Object getItem(int position) {
			return position < photos.size() ? photos.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Separate types keep recycled status cells, with their CENTER_INSIDE scale type and
			// animation, from being reused at photo positions.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position < photos.size() ? 0 : 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Both cell types inflate the same layout, whose root is an ImageView.
			ImageView imageView = (ImageView) (convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.image_search_view_grid_item, parent, false));
			if (position < photos.size()) {
				imageLoader.displayImageFromUrlLater(photos.get(position)[0], activity, imageView, 150);
			} else {
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// Clears any earlier animation on a recycled status cell before deciding whether
				// it spins.
				imageView.setAnimation(null);
				if (isLoading) {
					imageView.setImageResource(R.drawable.ic_loading_circle);
					imageView.startAnimation(anim);
				} else {
					imageView.setImageResource(R.drawable.icon_load_more);
				}
			}
			return imageView;
		}
	}
}
