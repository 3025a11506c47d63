/*
 * Shows ideas of one category in a paged grid, with a breadcrumb row of parent categories and a
 * New/Popular sort switch above it. Arguments go in through newInstance and are read in onCreate.
 * onActivityCreated builds the list, adapter and row, and onResume starts the first page. Each
 * page comes from an IdeaLoadTask that queries Parse off the main thread and appends to _ideaList,
 * which the adapter shows with one extra trailing cell that is a spinner while isLoading is set
 * and a load-more button otherwise. The fragment and both inner classes share _ideaList and
 * isLoading.
 */
package com.ixnera.android.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.localytics.android.LocalyticsSession;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseQuery.CachePolicy;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.components.ScaleableImageView;
import com.ixnera.android.app.domain.Category;
import com.ixnera.android.app.domain.Idea;
import com.ixnera.android.app.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;

public class IdeasGridFragment extends Fragment {
	/**
	 * Page size, used as the query limit for the first page and for every load-more request.
	 */
	private static final int LOAD_COUNT = 12;
	
	private ImageLoader imageLoader;
	private GridView _grid;
	private IdeasGridFragCallback mParentCallback;
	private IdeasGridAdapter _adapter;
	/**
	 * Idea passed in by the caller, put first in the grid ahead of fetched pages. Because it sits
	 * in _ideaList, it must be subtracted when the skip for the next page is worked out.
	 */
	private Idea _givenIdea;
	private Category _category;
	/**
	 * Current sort, matched against the tags of the sort labels and against the order string in
	 * doInBackground.
	 */
	private String _sort = SORT_NEW;
	private HorizontalScrollView _categoryRowScrollView;
	private LinearLayout _categoryRow;
	private ArrayList<Category> _parentCategoryList;
	private ArrayList<Idea> _ideaList;
	/**
	 * Set in onPreExecute and cleared in onPostExecute. It blocks load-more clicks and the first
	 * load in onResume, and decides whether the trailing cell is counted and drawn as a spinner.
	 */
	private boolean isLoading = false;
	/**
	 * The latest task, kept so that loadResult can cancel it before starting another.
	 */
	private IdeaLoadTask _loadTask;
	private final static int REQUEST_CODE_BASE = 80;
	private static final String SORT_NEW = "New";
	private static final String SORT_POPULAR = "Popular";

	/**
	 * The category is passed by name and looked up in onCreate. The idea goes in as a nested
	 * bundle only when it is non-null, so onCreate can tell the two cases apart with containsKey.
	 */
	public static IdeasGridFragment newInstance(String categoryName, Idea idea) {
		IdeasGridFragment f = new IdeasGridFragment();
		Bundle argum = new Bundle();
		argum.putString("category", categoryName);
		if (idea != null) {
			argum.putBundle("ideaBundle", idea.toBundle());
		}
		f.setArguments(argum);
		return f;
	}

	public static interface IdeasGridFragCallback {
		public void showIdeasCategory(String category, boolean replaceStack,
				boolean isTabChange);

		public void showIdeaDetails(Idea idea);

		public LocalyticsSession getLocalyticsSession();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// If the activity does not implement the callback, the error is logged and
			// mParentCallback stays null.
			mParentCallback = (IdeasGridFragCallback) activity;
		} catch (Exception e) {
			Crashlytics.log(Log.ERROR, "cases", "IdeasGridFragment onAttach");
			Crashlytics.logException(e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// Update Activity's title
			FragmentChangeInterface fci = (FragmentChangeInterface) getActivity();
			fci.changeTitle(_category == null ? "Ideas" : _category.prettyName);
		} catch (Exception e) {
			Log.e("cases", "IdeasCategoryFragment onResume", e);
		}
		// analytic screen
		Tracker tracker = GoogleAnalytics.getInstance(
				getActivity().getApplicationContext())
				.getDefaultTracker();
		// Sends a screen-view hit to the default analytics tracker, using "IdeasGrid" as the
		// screen name.
		tracker.send(MapBuilder.createAppView().set("&cd", "IdeasGrid").build());
		mParentCallback.getLocalyticsSession().tagScreen("IdeasGrid");

		// The first page loads only when the list is empty and no load is running, so returning to
		// this fragment keeps the pages already fetched or being fetched. This relies on
		// onActivityCreated having built _ideaList before onResume runs.
		if (_ideaList.isEmpty() && !isLoading) {
			// load the first page
			loadResult(_category.name, LOAD_COUNT, 0, _sort);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the application context, so the loader does not hold on to the activity.
		imageLoader = ImageLoader.get(getActivity().getApplicationContext());
		Bundle argum = getArguments();

		if (argum != null) {
			_category = Category.getCategory(argum.getString("category"));
			// If the name is unknown, the fragment falls back to the root category, so later reads
			// of _category.name still have a category.
			if (_category == null) {
				Crashlytics
						.log(Log.ERROR, "cases",
								"IdeasGridFragment onCreate _category is null, not found for "
										+ argum.getString("category"));
				_category = Category.getRootCategory();
			}
			// This list feeds the breadcrumb in updateCategoryRow. Its last entry is treated as
			// the current category.
			_parentCategoryList = _category.getParentCategoryList();

			if (argum.containsKey("ideaBundle")) {
				_givenIdea = new Idea();
				_givenIdea.loadFromBundle(argum.getBundle("ideaBundle"));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ideas_grid_frag, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Created here rather than in onCreate, so a newly created view starts with an empty list,
		// and onResume then loads the first page.
		_ideaList = new ArrayList<Idea>();

		_grid = (GridView) getView().findViewById(R.id.ideas_grid_frag_gridview);
		_categoryRowScrollView = (HorizontalScrollView) getView()
				.findViewById(R.id.ideas_grid_frag_horizontalscrollview);
		_categoryRow = (LinearLayout) getView().findViewById(
				R.id.ideas_grid_frag_category_row);
		_adapter = new IdeasGridAdapter();
		_grid.setAdapter(_adapter);

		_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == _ideaList.size() && isLoading == false) {
					// Load more btn. Load more items here, and notify dataset
					// change.
					int currentCount = _ideaList.size()
							- (_givenIdea != null ? 1 : 0);
					loadResult(_category.name, LOAD_COUNT, currentCount, _sort);
				} else if (position < _ideaList.size()) {
					// On click an idea. Open detail.
					mParentCallback.showIdeaDetails(_ideaList.get(position));
				}
			}
		});

		updateCategoryRow();
	}

	/**
	 * A sort change drops the given idea and clears the list, so the first page is fetched again
	 * in the new order. The row is then rebuilt so that the highlight moves to the chosen label.
	 */
	private void updateSortOrder(String newSortOrder) {
		_sort = newSortOrder;
		_givenIdea = null;
		_ideaList.clear();

		loadResult(_category.name, LOAD_COUNT, 0, _sort);

		updateCategoryRow();
	}

	private void onChangeCategory(String categoryName) {
		mParentCallback.showIdeasCategory(categoryName, true, false);
	}

	/**
	 * Rebuilds the whole row every time: one label and arrow for each parent category, then one
	 * label and separator for each sort order. Each label keeps its category name or sort string
	 * as its tag, and the click handlers read it from there.
	 */
	private void updateCategoryRow() {
		_categoryRow.removeAllViews();
		for (int i = 0; i < _parentCategoryList.size(); ++i) {
			TextView t = new TextView(getActivity());
			t.setTextSize(
					TypedValue.COMPLEX_UNIT_SP,
					getResources()
							.getInteger(
									R.integer.ideas_category_frag_category_row_textsize_in_sp));
			t.setTextColor(getResources().getColor(R.color.gray));
			t.setText(_parentCategoryList.get(i).prettyName);
			t.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			t.setPadding(0, 6, 0, 6);
			t.setGravity(Gravity.CENTER);

			t.setTag(_parentCategoryList.get(i).name);
			_categoryRow.addView(t);

			// The last breadcrumb entry is the current category, so it gets no click handler.
			// Tapping it would only reopen the same category.
			if (i != _parentCategoryList.size() - 1) {
				t.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String cat = v.getTag().toString();
						onChangeCategory(cat);
					}
				});
			}

			// An arrow follows every breadcrumb entry, the last one included, so it also divides
			// the breadcrumb from the sort labels.
			ImageView arrow = new ImageView(getActivity());
			arrow.setImageResource(R.drawable.category_divider);
			arrow.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			_categoryRow.addView(arrow);
		}

		// sort row
		TextView _selected = null;
		String[] sortOrders = { SORT_NEW, SORT_POPULAR };
		for (String sortStr : Arrays.asList(sortOrders)) {
			TextView t = new TextView(getActivity());
			t.setTextSize(
					TypedValue.COMPLEX_UNIT_SP,
					getResources()
							.getInteger(
									R.integer.ideas_category_frag_category_row_textsize_in_sp));
			t.setTextColor(getResources().getColor(R.color.gray));
			t.setText(sortStr);
			t.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			t.setPadding(20, 6, 0, 6);
			t.setGravity(Gravity.CENTER);

			t.setTag(sortStr);
			_categoryRow.addView(t);

			// The active sort is drawn bold and darker, and it is remembered so the row can scroll
			// to it.
			if (sortStr.equals(_sort)) {
				_selected = t;
				t.setPaintFlags(t.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
				t.setTextColor(getResources().getColor(
						R.color.darkgray));
			}

			t.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the sort that is already active does nothing, which avoids clearing
					// and reloading the same list.
					if (!_sort.equals(v.getTag().toString())) {
						updateSortOrder(v.getTag().toString());
					}
				}
			});

			ImageView sepr = new ImageView(getActivity());
			sepr.setImageResource(R.drawable.category_sort);
			sepr.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			_categoryRow.addView(sepr);
		}

		if (_selected != null) {
			_categoryRow.invalidate();
			final TextView __selected = _selected;
			// The scroll is posted because getLeft is only valid after the new labels have been
			// laid out. Called straight away, it would return 0.
			_categoryRow.post(new Runnable() {
				@Override
				public void run() {
					Log.i("cases", "scroll x to " + __selected.getLeft());
					_categoryRowScrollView.smoothScrollTo(
							__selected.getLeft(), 0);
				}
			});
		}
	}

	private void loadResult(String category, int limit, int skip, String order) {
		// Numbers travel as strings because the task's parameter type is String. doInBackground
		// parses them back in the same order: category, limit, skip, order. A load still running
		// (one in the old order after a sort change) is cancelled, so its page is not added.
		if (_loadTask != null) _loadTask.cancel(false);
		_loadTask = new IdeaLoadTask();
		_loadTask.execute(new String[] { category, "" + limit,
				"" + skip, order });
	}

	private class IdeaLoadTask extends AsyncTask<String, Void, ArrayList<Idea>> {

		@Override
		protected void onPreExecute() {
			isLoading = true;
			// The given idea is added only when the list is empty, so it lands at index 0 once for
			// each fresh list. Refreshing the adapter shows the trailing cell as a spinner.
			if (_ideaList.isEmpty()) {
				if (_givenIdea != null) {
					_ideaList.add(_givenIdea);
				}
			}
			_adapter.notifyDataSetChanged();
		}

		@Override
		protected ArrayList<Idea> doInBackground(String... params) {
			String category = params[0];
			int limit = Integer.parseInt(params[1]);
			int skip = Integer.parseInt(params[2]);
			String order = params[3];

			ArrayList<Idea> newIdeaList = new ArrayList<Idea>();

			ParseQuery<Idea> query = new ParseQuery<Idea>(Idea.class);
			// Limit and skip give simple offset paging within the category.
			query.whereEqualTo("category", category);

			query.setLimit(limit);
			query.setSkip(skip);
			// With the cache on, an answer cached within IDEA_QUERY_CACHE_AGE is used before the
			// network.
			if (Setting.ENABLE_CACHE) {
				query.setCachePolicy(CachePolicy.CACHE_ELSE_NETWORK);
			} else {
				query.setCachePolicy(CachePolicy.NETWORK_ONLY);
			}
			query.setMaxCacheAge(Setting.IDEA_QUERY_CACHE_AGE);
			// Newest first, or most liked first. Any other order string leaves the query without
			// an explicit order.
			if (order.equals(SORT_NEW)) {
				query.orderByDescending("createdAt");
			} else if (order.equals(SORT_POPULAR)) {
				query.orderByDescending("likeCount");
			}

			try {
				newIdeaList.addAll(query.find());
			} catch (ParseException e) {
				// Null marks a failed query, so onPostExecute can tell it apart from an empty
				// page, which means there are no more results.
				newIdeaList = null;
				Crashlytics.log(Log.ERROR, "case",
						"IdeasGridFragment error find ideas."
								+ e.getMessage());
				Log.w("case", e);
				Crashlytics.logException(e);
			}

			return newIdeaList;
		}

		@Override
		protected void onPostExecute(ArrayList<Idea> result) {
			isLoading = false;

			// If the fragment is no longer attached, the result is dropped and no toast is shown.
			if (getActivity() != null) {
				if (result == null) {
					if (getActivity() != null) {
						Toast
								.makeText(
										getActivity(),
										"Oops, error while searching...Please check internet connection",
										Toast.LENGTH_SHORT).show();
					}
				} else if (result.isEmpty() == true) {
					if (getActivity() != null) {
						Toast.makeText(getActivity(),
								"You have reached the end.",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// New pages are appended, so positions of earlier items stay the same.
					_ideaList.addAll(result);
				}
				// Refreshed in all three cases, so the trailing cell changes from spinner back to
				// load-more even after an error or an empty page.
				_adapter.notifyDataSetChanged();
			}
		}

	}

	private class IdeasGridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private RotateAnimation anim;

		public IdeasGridAdapter() {
			super();
			inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			// Spinner rotation: one full turn around the view's centre every 1000 ms, repeating
			// without end.
			anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setDuration(1000);
		}

		@Override
		public int getCount() {
			// Example: with 12 ideas the grid shows 13 cells, and position 12 is the trailing
			// cell. With nothing loaded and no load running, it shows none, so the spinner appears
			// only while a load is running.
			return _ideaList.isEmpty() && !isLoading ? 0 : _ideaList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The trailing cell has no idea behind it, so null is returned for it.
			if (position == _ideaList.size()) {
				return null;
			} else {
				return _ideaList.get(position);
			}
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Idea cells are type 0 and the trailing cell is type 1, so the grid gives a recycled
			// view back only to a cell of the same type.
			return position < _ideaList.size() ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if (getItemViewType(position) == 0) {
				if (convertView == null) {
					v = inflater.inflate(R.layout.ideas_grid_frag_griditem,
							parent, false);
				} else {
					v = convertView;
				}
				v.setBackgroundColor(Color.WHITE);

				TextView textView = (TextView) v
						.findViewById(R.id.ideas_frag_grid_item_text);
				ScaleableImageView imgView = (ScaleableImageView) v
						.findViewById(R.id.ideas_frag_grid_item_image);
				imgView.setAnimation(null); // clear previous animation

				textView.setText(_ideaList.get(position).getIdeaName());
				// Only the first thumbnail URL of the idea is shown.
				imageLoader.displayImageFromUrlLater(_ideaList.get(position).getThumbUrlArray().get(0),
						getActivity(), imgView, 300);
			}
			else {
				// Load More view
				if (convertView == null) {
					v = inflater.inflate(R.layout.ideas_grid_frag_griditem,
							parent, false);
				} else {
					v = convertView;
				}

				ImageView imgView = (ImageView) v
						.findViewById(R.id.ideas_frag_grid_item_image);

				imgView.setAnimation(null); // clear previous animation

				// While loading, the cell is transparent and shows the spinning image. Otherwise
				// it is white and shows the load-more icon, with no animation.
				if (isLoading) {
					v.setBackgroundColor(Color.TRANSPARENT);
					imgView.setScaleType(ScaleType.CENTER_INSIDE);
					imgView.setImageResource(R.drawable.ic_loading_circle);
					imgView.startAnimation(anim);
				} else {
					v.setBackgroundColor(Color.WHITE);
					imgView.setScaleType(ScaleType.CENTER_INSIDE);
					imgView.setImageResource(R.drawable.icon_load_more);
					imgView.setAnimation(null);
				}
			}


			return v;
		}
	}
}
