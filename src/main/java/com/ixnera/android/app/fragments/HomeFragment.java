/*
 * Home screen fragment that shows an auto-advancing three-page slider, a grid of the most-liked
 * ideas fetched from Parse, a banner chosen at random and a set of category blocks, and forwards
 * every user choice to the host activity through HomeFragInterface. onCreate builds the image
 * loader and handler, onCreateView inflates the layout and sets up the banner, and
 * onActivityCreated wires the slider, the grid and the blocks and fills mIdeaList with
 * placeholders. Each onResume starts a fresh TopIdeaLoadTask and the slider timer, and onPause
 * cancels both. mIdeaList is shared: the grid adapter and item click listener read it, and the
 * task's onPostExecute replaces its contents.
 */
package com.ixnera.android.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.localytics.android.LocalyticsSession;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.components.ExpandableHeightGridView;
import com.ixnera.android.app.domain.Category;
import com.ixnera.android.app.domain.Device;
import com.ixnera.android.app.domain.Idea;
import com.ixnera.android.app.imageloader.ImageLoader;
import com.viewpagerindicator.LinePageIndicator;

import java.util.ArrayList;

public class HomeFragment extends Fragment {

	private static final int REQUEST_CODE_BASE=40;
	/**
	 * Gates the info and warning logs in the load task.
	 */
	private static final boolean DEBUGLOG = Setting.ALL_LOG;

	private HomeFragInterface mListener;
	private Handler mHandler;

	//data
	private HomeIdeasGridAdapter mAdapter;
	/**
	 * Recreated on every onResume and cleared in onPause, because an AsyncTask instance can be
	 * executed only once.
	 */
	private TopIdeaLoadTask mTopIdeaLoadTask;
	/**
	 * Holds placeholders until the first load succeeds, so the grid shows the expected number of
	 * cells before any data arrives.
	 */
	private ArrayList<Idea> mIdeaList;

	//view
	private ScrollView mScrollView;
	private ExpandableHeightGridView mGridView;

	/**
	 * Set in onActivityCreated and read by the scroll view's layout listener to decide whether to
	 * force the scroll position to the top.
	 */
	private long activityCreatedTime=0;

	/**
	 * The host activity is cast to HomeFragInterface; if the cast fails the error is only logged
	 * and mListener stays null.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (HomeFragInterface) activity;
		} catch (Exception e) {
			Log.e("case","Home Fragment onAttach", e);
		}
	}

	/**
	 * Callbacks the host activity supplies; the fragment does no navigation itself and only
	 * reports which idea, category or banner was chosen.
	 */
	public interface HomeFragInterface {
		void onHomeIdeaSelected(Idea idea);
		void onHomeIdeasMoreClicked();

		void onHomeCategorySelected(String name);

		LocalyticsSession getLocalyticsSession();
		void onBannerNewsletterClick();

	}

	@Override
	public void onResume() {
		super.onResume();

		try{
			// Title changes go through a separate interface on the activity; a failed cast is only
			// logged.
			FragmentChangeInterface fragmentChangeListener=(FragmentChangeInterface)getActivity();
			fragmentChangeListener.changeTitle("Home");
		}
		catch(Exception e){
			Log.e("case","Home Fragment onResume", e);
		}

		//analytics
		GoogleAnalytics.getInstance(getActivity().getApplicationContext()).getDefaultTracker().send(
				MapBuilder.createAppView().set("&cd", "home").build());
		// Both screen and event tagging use the Localytics session owned by the host activity.
		mListener.getLocalyticsSession().tagScreen("home");
		mListener.getLocalyticsSession().tagEvent("Home");

		//load ideas
		mTopIdeaLoadTask=new TopIdeaLoadTask();
		mTopIdeaLoadTask.execute();

		// The first slide happens 4000 ms after resuming; slideSlider then reposts itself, so
		// exactly one timer chain runs per resume.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				slideSlider();
			}
		}, 4000);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();

		// With cancel(false) a query already in progress is not interrupted, but AsyncTask then
		// calls onCancelled instead of onPostExecute, so a result that arrives after pausing never
		// touches the list.
		mTopIdeaLoadTask.cancel(false);
		mTopIdeaLoadTask=null;

		// Passing null removes every pending runnable on this handler, which ends the slider chain
		// started in onResume.
		mHandler.removeCallbacksAndMessages(null);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageLoader=ImageLoader.get(getActivity().getApplicationContext());
		// Created on the main thread, so the slider runnables run on the UI thread where the
		// ViewPager can be changed.
		mHandler=new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View v=inflater.inflate(R.layout.home_frag,container,false);

		bannerImage = (ImageView) v.findViewById(R.id.home_frag_banner_image);
		// Roughly half of the views get the coupon banner and a click listener; otherwise the
		// layout's own image stays and clicks do nothing.
		if(Math.random()>0.5){
			bannerImage.setImageResource(R.drawable.banner_couponnewsletter);
			bannerImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onBannerNewsletterClick();
				}
			});
		}



		return v;
	}

	/**
	 * Touch positions for telling a tap from a swipe on the slider; sens is the largest horizontal
	 * movement, in pixels, still counted as a tap.
	 */
	private float oldX = 0, newX = 0, sens = 5;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activityCreatedTime=System.currentTimeMillis();

		//slider
		_sliderViewPager=(ViewPager) getView().findViewById(R.id.home_frag_slider_pager);
		_sliderIndicator=(LinePageIndicator) getView().findViewById(R.id.home_frag_slider_indicator);
		_sliderAdapter=new SliderPagerAdapter(getChildFragmentManager());
		_sliderViewPager.setAdapter(_sliderAdapter);
		_sliderIndicator.setViewPager(_sliderViewPager);
		_sliderViewPager.setCurrentItem(0);

		//click listener for slider
		_sliderViewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN: {
						oldX = event.getX();
						break;
					}
					case MotionEvent.ACTION_UP:{
						newX = event.getX();

						// Example: down at x=100, up at x=103 gives deltaX 3, below 5, so it
						// counts as a click and the event is consumed; up at x=140 gives 40, the
						// positions are reset and false lets the pager handle the swipe.
						float deltaX=Math.abs(oldX-newX);
						if(deltaX<sens){
							onSlideClick();
							return true;
						}
						else{
							oldX=0;
							newX=0;
						}
					}
				}
				return false;
			}
		});

		//grid view
		mIdeaList=new ArrayList<Idea>();
		// The placeholder count equals the query limit used by the load task, so the grid's size
		// does not change when real results of full length arrive.
		for(int i=0;i<getResources().getInteger(R.integer.homefrag_idea_load_count);i++){
			mIdeaList.add(Idea.spaceHolder());
		}
		mScrollView=(ScrollView) getView().findViewById(R.id.home_frag_scrollview);
		mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

			@Override
			public void onGlobalLayout() {
				// For the first 2000 ms after onActivityCreated, every layout pass scrolls back to
				// the top, keeping the view at the top while the grid expands; later passes leave
				// the user's scroll position alone.
				if(System.currentTimeMillis()-activityCreatedTime<2000) {
					mScrollView.scrollTo(0, 0);
				}
			}});
		mGridView=(ExpandableHeightGridView) getView().findViewById(R.id.home_frag_ideas_gridview);
		mGridView.setExpanded(true);
		mAdapter=new HomeIdeasGridAdapter(getActivity());
		mGridView.setAdapter(mAdapter);

		//load more ideas
		View moreIdeasView=getView().findViewById(R.id.home_frag_ideas_title_block);
		moreIdeasView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onHomeIdeasMoreClicked();
			}
		});

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes mIdeaList directly, so a tap before loading finishes reports a
				// placeholder idea.
				Idea idea=mIdeaList.get(position);
				mListener.onHomeIdeaSelected(idea);
			}
		});

		//blocks
		block1=getView().findViewById(R.id.home_frag_block_1);
		block2=getView().findViewById(R.id.home_frag_block_2);
		block3=getView().findViewById(R.id.home_frag_block_3);
		block4=getView().findViewById(R.id.home_frag_block_4);
		block5=getView().findViewById(R.id.home_frag_block_5);
		block6=getView().findViewById(R.id.home_frag_block_6);

		// Each block maps to a fixed index in Device.CATEGORY_ARRAY; block2 and block4 both open
		// index 0.
		block1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onHomeCategorySelected(Device.CATEGORY_ARRAY[3]);
			}
		});
		block2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onHomeCategorySelected(Device.CATEGORY_ARRAY[0]);
			}
		});
		block3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onHomeCategorySelected(Device.CATEGORY_ARRAY[4]);
			}
		});
		block4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onHomeCategorySelected(Device.CATEGORY_ARRAY[0]);
			}
		});

		// block5 and block6 are wired only when the inflated layout contains them.
		if(block5!=null) {
			block5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onHomeCategorySelected(Device.CATEGORY_ARRAY[1]);
				}
			});
		}
		if(block6!=null) {
			block6.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onHomeCategorySelected(Device.CATEGORY_ARRAY[2]);
				}
			});
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both branches forward to super with the same arguments, so the request code does not
		// change the result.
		if(requestCode==REQUEST_CODE_BASE)
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
		else{
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/*
	 * AsyncTask for loading ideas
	 */
	private class TopIdeaLoadTask extends AsyncTask<String, Void, ArrayList<Idea>> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<Idea> doInBackground(String... params) {
			// The category is the root one, so the equality check below is false and no category
			// filter is applied; the query covers every idea.
			String category=Category.getRootCategory().name;
			// Limit equals the placeholder count and skip is 0, so this fetches only the first
			// page.
			int top=getResources().getInteger(R.integer.homefrag_idea_load_count);
			int skip=0;
			ArrayList<Idea> result = new ArrayList<Idea>();
			ParseQuery<Idea> ideaQuery = new ParseQuery<Idea>(Idea.class);

			if(!category.equals(Category.getRootCategory().name)){
				ideaQuery.whereEqualTo("category",category);
			}

			ideaQuery.setLimit(top);
			ideaQuery.setSkip(skip);
			if(Setting.ENABLE_CACHE)ideaQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
			else ideaQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
			ideaQuery.setMaxCacheAge(Setting.IDEA_QUERY_CACHE_AGE);
			// Most-liked ideas come first.
			ideaQuery.orderByDescending("likeCount");
			try{
				if(DEBUGLOG)Log.i("case", "HomeFrag ideaQuery has cache="+ideaQuery.hasCachedResult());
				// On a ParseException the error is logged and reported, and null is returned, so
				// onPostExecute shows the error and keeps the placeholders.
				result.addAll(ideaQuery.find());
			} catch (ParseException e) {
				result = null;
				Crashlytics.log(Log.ERROR, "case", "HomeFragment error load ideas."+e.getMessage());
				if(DEBUGLOG)Log.w("case",e);
				Crashlytics.logException(e);
			}
			return result;
		}
		@Override
		protected void onPostExecute(ArrayList<Idea> result) {
			// A failure shows a toast only while the fragment is still attached and leaves the
			// placeholders in place.
			if(result==null){
				if(getActivity()!=null) Toast.makeText(getActivity(), "Oops, error while searching...Please check internet connection", Toast.LENGTH_SHORT).show();
			}
			else {
				// Contents are replaced in place rather than swapping the list, because the
				// adapter and click listener read this same mIdeaList field.
				mIdeaList.clear();
				mIdeaList.addAll(result);
				if(DEBUGLOG) Log.i("case", "HomeFragment ideaList count=" + mIdeaList.size());
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/*
	 * Slider
	 */
	private class SliderPagerAdapter extends FragmentStatePagerAdapter{

		public SliderPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position){
			// Positions 0 to 2 map to the three slider layouts; getCount returning 3 keeps the
			// pager from asking for any other position.
			return (position==0)?SliderFragment.newInstance(R.layout.slider_1):
					(position==1)?SliderFragment.newInstance(R.layout.slider_2):
							(position==2)?SliderFragment.newInstance(R.layout.slider_3):
									null;
		}
		@Override
		public int getCount() {
			return 3;
		}

	}

	private void slideSlider(){
		// Reposting before sliding keeps the 4000 ms chain going until onPause removes it.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				slideSlider();
			}
		}, 4000);

		//slide
		int i=(_sliderViewPager.getCurrentItem()==2)?0:_sliderViewPager.getCurrentItem()+1;
		_sliderViewPager.setCurrentItem(i,true);
	}



	private void onSlideClick(){
		// The current page decides the category: page 0 opens index 5, page 1 index 0, page 2
		// index 2; the analytics label is, for example, "slider-1".
		int sliderIndex=_sliderViewPager.getCurrentItem();
		//analytics
		GoogleAnalytics.getInstance(getActivity().getApplicationContext())
				.getDefaultTracker().send(
				MapBuilder.createEvent("ui_action",     // Event category (required)
						"click_slider",  // Event action (required)
						"slider-"+sliderIndex,   // Event label
						null)            // Event value
						.build());

		if(sliderIndex==0){
			mListener.onHomeCategorySelected(Device.CATEGORY_ARRAY[5]);

		}
		else if(sliderIndex==1){
			mListener.onHomeCategorySelected(Device.CATEGORY_ARRAY[0]);
		}
		else if(sliderIndex==2){
			mListener.onHomeCategorySelected(Device.CATEGORY_ARRAY[2]);
		}
	}

	/*
     * ideas.
	 */
	private class HomeIdeasGridAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		public HomeIdeasGridAdapter(Context c) {
			mLayoutInflater=(LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);;
		}

		@Override
		public int getCount() {
			// The count follows mIdeaList, so it covers placeholders before loading and the
			// fetched ideas afterwards.
			return mIdeaList.size();
		}

		@Override
		public Object getItem(int position) {
			return mIdeaList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Position doubles as the item id, since ideas are looked up by position only.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v=convertView;
			// A recycled cell is reused and only its image is reloaded.
			if(v==null){
				v = mLayoutInflater.inflate(R.layout.home_frag_ideas_grid_item, parent, false);
			}

			ImageView image=(ImageView) v.findViewById(R.id.ideas_grid_imageview);
			// Only the first thumbnail URL of each idea is shown, loaded by ImageLoader into the
			// cell's ImageView.
			mImageLoader.displayImageFromUrlLater(mIdeaList.get(position).getThumbUrlArray().get(0), getActivity(), image, 200);

			return v;
		}

	}

	/**
	 * Shared by the grid adapter for every cell; obtained in onCreate with the application
	 * context.
	 */
	private ImageLoader mImageLoader;
	private ViewPager _sliderViewPager;
	private LinePageIndicator _sliderIndicator;
	private View block1;
	private View block2;
	private View block3;
	private View block4;
	private View block5;
	private View block6;
	private ImageView bannerImage;

	private SliderPagerAdapter _sliderAdapter;

}
