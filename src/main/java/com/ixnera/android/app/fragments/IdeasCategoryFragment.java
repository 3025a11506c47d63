/*
 * Shows the child categories of one category and lets the user drill down through the category
 * tree. The root category's children appear in a grid, and any other non-leaf category's children
 * appear in a list. Above them sits a horizontal breadcrumb row of the ancestor categories.
 * newInstance stores the category name; onCreate resolves it and builds the shared click listener;
 * onCreateView finds the views and builds both adapters; onActivityCreated then calls
 * updateCategory to fill the UI. Taps on a child or breadcrumb go to the hosting activity through
 * IdeasCategoryFragCallback, and both adapters read the shared _childrenCategoryList field.
 */
package com.ixnera.android.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.localytics.android.LocalyticsSession;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.domain.Category;
import com.ixnera.android.app.domain.Idea;
import com.ixnera.android.app.imageloader.ImageLoader;

import java.util.ArrayList;

public class IdeasCategoryFragment extends Fragment {
	private static final boolean DEBUGLOG = Setting.ALL_LOG;
	private static final int REQUEST_CODE_BASE = 70;

	// interface for callback function to the activity
	public interface IdeasCategoryFragCallback {
		/**
		 * Called by the item click listener when the tapped category is a leaf, always with
		 * singleIdea passed as null.
		 */
		void showIdeasInCategory(String category, Idea singleIdea);
		/**
		 * Child taps in the grid or list pass onTop false and addToBackStack true; breadcrumb taps
		 * pass onTop true and addToBackStack false.
		 */
		void showIdeasCategory(String category, boolean onTop,
				boolean addToBackStack);
		/**
		 * Used in onResume to tag the screen view.
		 */
		LocalyticsSession getLocalyticsSession();
	}

	private Category _category;
	/**
	 * Both adapters read this field directly, and it is reassigned in onCreateView and
	 * updateCategory, so the adapters always show the children of the current _category.
	 */
	private ArrayList<Category> _childrenCategoryList;
	/**
	 * updateCategoryRow treats a size of one as the root, where no row is drawn, and the last
	 * entry as the current category.
	 */
	private ArrayList<Category> _parentCategoryList; // the list of categories that
												// will be shown above tree
	private AdapterView.OnItemClickListener _itemClickListener;
	private GridView _gridView;
	private ListView _listView;

	private HorizontalScrollView _categoryRowScrollView;
	private LinearLayout _categoryRow;

	/**
	 * Set in onAttach; if the activity does not implement the interface, the cast failure is only
	 * logged and this stays null.
	 */
	private IdeasCategoryFragCallback mParentCallback;

	private IdeasCategoryListAdapter _listAdapter;
	private IdeasCategoryGridAdapter _gridAdapter;
	
	private ImageLoader mImageLoader;

	/**
	 * The name goes into the arguments bundle under "category", which onCreate reads back, so it
	 * survives fragment recreation.
	 */
	public static IdeasCategoryFragment newInstance(String category) {
		IdeasCategoryFragment frag = new IdeasCategoryFragment();

		Bundle b = new Bundle();
		b.putString("category", category);
		frag.setArguments(b);

		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mParentCallback = (IdeasCategoryFragCallback) activity;
		} catch (Exception e) {
			Log.e("cases", "IdeasCategoryFragment onAttach", e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The activity is cast to FragmentChangeInterface to set the title; any failure, including
		// a failed cast, is logged and not rethrown.
		try {
			((FragmentChangeInterface) getActivity()).changeTitle(_category == null ? "Ideas" : _category.prettyName);
		} catch (Exception e) {
			Log.e("cases", "IdeasCategoryFragment onResume", e);
		}
		// Records a screen view named "IdeasCategory" with Google Analytics, then tags the same
		// screen in the Localytics session.
		GoogleAnalytics.getInstance(getActivity().getApplicationContext()).getDefaultTracker()
				.send(MapBuilder.createAppView().set("&cd", "IdeasCategory").build());
		mParentCallback.getLocalyticsSession().tagScreen("IdeasCategory");
    }
	

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read under the same key newInstance writes.
		String categoryName = getArguments().getString("category");

		// if the category isn't found, fall back to the root category
		_category = Category.getCategory(categoryName);
		if (_category == null) {
			_category = Category.getRootCategory();
			// An unknown name is logged to Crashlytics instead of throwing, so the user still sees
			// the root grid.
			Crashlytics.log(Log.ERROR, "cases",	"IdeasCategoryFragment onCreate _category is null");
		}

		// quick reference of image loader cache
		mImageLoader = ImageLoader.get(getActivity().getApplicationContext());
		
		// non-ui initializations
		_itemClickListener = new AdapterView.OnItemClickListener() {
			// The Category is fetched from whichever adapter the clicked view holds, so one
			// listener serves both the grid and the list.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Adapter adapter = parent.getAdapter();
				Category c = (Category) adapter.getItem(position);
				if (c.isLeafCategory()) {
					mParentCallback.showIdeasInCategory(c.name, null); // leaf category: show its ideas
				} else {
					mParentCallback.showIdeasCategory(c.name, false, true); // add to
																			// back
																			// stack
				}
			}
		};

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.ideas_category_frag, container,
				false);

		_gridView = (GridView) v.findViewById(R.id.ideas_category_frag_grid);
		_listView = (ListView) v.findViewById(R.id.ideas_category_frag_list);
		_categoryRowScrollView = (HorizontalScrollView) v
				.findViewById(R.id.ideas_category_frag_horizontalscrollview);
		_categoryRow = (LinearLayout) v
				.findViewById(R.id.ideas_category_frag_category_row);

		// Filled here so both adapters have data as soon as they are created; updateCategory
		// fetches them again for the category it is given.
		_childrenCategoryList = _category.getChildCategoryList();
		_parentCategoryList = _category.getParentCategoryList();
		_gridAdapter = new IdeasCategoryGridAdapter();
		_listAdapter = new IdeasCategoryListAdapter();

		_gridView.setOnItemClickListener(_itemClickListener);
		_listView.setOnItemClickListener(_itemClickListener);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here because updateCategory needs the views from onCreateView and the activity for
		// the title.
		updateCategory(_category);
	}

	// update _category and update UI
	private void updateCategory(Category category) {
		if (DEBUGLOG)
			Log.i("cases", "IdeasCategoryFragment updateCategory to "
					+ category.name);
		_category = category;
		
		try {
			((FragmentChangeInterface) getActivity()).changeTitle(_category.prettyName);
		} catch (Exception e) {
			Log.e("cases", "IdeasCategoryFragment updateCategory", e);
		}
		
		_childrenCategoryList = _category.getChildCategoryList();
		_parentCategoryList = _category.getParentCategoryList();

		if (_category.isRootCategory()) { // if it's the top category, then show
											// grid view
			_listView.setVisibility(View.GONE);
			// The adapter is set again and notified on each call because _childrenCategoryList has
			// just been replaced.
			_gridView.setAdapter(_gridAdapter);
			_gridAdapter.notifyDataSetChanged();
			_gridView.setVisibility(View.VISIBLE);

		} else if (!_category.isLeafCategory()) {
			_gridView.setVisibility(View.GONE);
			_listView.setAdapter(_listAdapter);
			_listAdapter.notifyDataSetChanged();
			_listView.setVisibility(View.VISIBLE);
		} else {
			// For a leaf category, neither view's visibility is changed and nothing is shown; the
			// case is only logged.
			Crashlytics.log(Log.ERROR, "cases", "IdeasCategoryFragment updateCategory to a leaf category");
		}

		// The breadcrumb row is rebuilt on every update so it matches the new _parentCategoryList.
		updateCategoryRow();
	}

	private void updateCategoryRow() {
		// Cleared first so repeated updates don't append a second set of breadcrumbs.
		_categoryRow.removeAllViews();
		if (_parentCategoryList.size() == 1) { // don't show a category row for
												// the top level category
		} else {

			// For example, with a parent list of Root, A, B this adds Root, a divider, A, a
			// divider, then B; Root and A are clickable, and B is bold, dark gray and scrolled
			// into view.
			for (int i = 0; i < _parentCategoryList.size(); i++) {
				if (i != 0) {
					ImageView seperator = new ImageView(getActivity());
					seperator.setImageResource(R.drawable.category_divider);
					seperator.setLayoutParams(new LinearLayout.LayoutParams( // layout:wrap_content;height:match_parent
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					_categoryRow.addView(seperator);
				}

				TextView categoryText = new TextView(getActivity());
				categoryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.ideas_category_frag_category_row_textsize_in_sp));
				categoryText.setTextColor(getResources().getColor(R.color.gray));
				categoryText.setText(_parentCategoryList.get(i).prettyName);
				categoryText.setLayoutParams(new LinearLayout.LayoutParams( // layout:wrap_content;height:match_parent
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				// These padding values are raw pixels, not sp or dp.
				categoryText.setPadding(0, 6, 0, 6);
				categoryText.setGravity(Gravity.CENTER);
				_categoryRow.addView(categoryText);

				// The tag holds the internal name that the click handler passes to the callback,
				// while the text shows prettyName.
				categoryText.setTag(_parentCategoryList.get(i).name);

				if (i != _parentCategoryList.size() - 1) { // don't put
															// onclicklistener
															// on the last
															// category
					categoryText.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String categoryName = v.getTag().toString();
							// Tapping the entry for the category already shown does nothing.
							if (!_category.name.equals(categoryName)) {
								mParentCallback.showIdeasCategory(categoryName, true, false); // on top of current, but don't add to back stack
							}
						}
					});
				}

				if (i == _parentCategoryList.size() - 1) {
					categoryText.setPaintFlags(categoryText.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG); // bold the current category
					categoryText.setTextColor(getResources().getColor(
							R.color.darkgray));

					// auto-scroll to last category
					_categoryRow.invalidate();
					
					// A final copy is needed because the anonymous Runnable captures it.
					final TextView categoryTextFinal = categoryText;
					_categoryRow.post(new Runnable() {
						@Override
						public void run() {
							if (DEBUGLOG) Log.i("cases", "scroll x to " + categoryTextFinal.getLeft());
							_categoryRowScrollView.smoothScrollTo(
									categoryTextFinal.getLeft(), 0);
						}
					});

				}

			}
		}
	}

	// adapter for the child categories shown in the grid (root category)
	private class IdeasCategoryGridAdapter extends BaseAdapter {
		private LayoutInflater _inflater;

		/**
		 * The inflater comes from getActivity, so the adapter must be built while the fragment is
		 * attached, which it is in onCreateView.
		 */
		public IdeasCategoryGridAdapter() {
			super();
			_inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// Reads the shared field at call time, so a reassigned list is picked up after
			// notifyDataSetChanged.
			return _childrenCategoryList.size();
		}

		public Object getItem(int position) {
			return _childrenCategoryList.get(position);
		}

		public long getItemId(int position) {
			// The row position doubles as the id; the click listener uses position, not id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v;

			// Views are recycled, so every field that is set must be set again each time. A category
			// with neither a resource nor a URL clears the image a recycled view still shows.
			if (convertView == null) {
				v = _inflater.inflate(R.layout.ideas_category_frag_grid_row,
						parent, false);
			} else {
				v = convertView;
			}

			TextView text = (TextView) v.findViewById(R.id.ideas_category_frag_grid_row_text);
			ImageView image = (ImageView) v.findViewById(R.id.ideas_category_frag_grid_row_image);
			Category c = (Category) getItem(position);
			if (c == null) {
				Log.e("cases", "category is null for position " + position + ";children Category list size is " + _childrenCategoryList.size());
			}
			text.setText(c.prettyName);
			// A positive resource id wins; otherwise a URL is loaded through the image loader,
			// passing 160; otherwise the image is cleared.
			if (c.imageResource > 0) {
				image.setImageResource(c.imageResource);
			} else if (c.imageUrl != null) {
		        mImageLoader.displayImageFromUrlLater(c.imageUrl, getActivity(), image, 160);
			} else {
				image.setImageDrawable(null);
			}

			return v;
		}
	}

	// adapter for the child categories shown in the list (non-root categories)
	private class IdeasCategoryListAdapter extends BaseAdapter {
		private LayoutInflater _inflater;

		/**
		 * Built the same way as the grid adapter, but it inflates the list row layout and serves
		 * non-root categories.
		 */
		public IdeasCategoryListAdapter() {
			super();
			_inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// The list adapter shares _childrenCategoryList with the grid adapter, so only the
			// view that currently holds an adapter shows it.
			return _childrenCategoryList.size();
		}

		public Object getItem(int position) {
			return _childrenCategoryList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v;

			// Recycled views are reused here as in the grid adapter, so the text and image are set
			// again for every row.
			if (convertView == null) {
				v = _inflater.inflate(R.layout.ideas_category_frag_list_row,
						parent, false);
			} else {
				v = convertView;
			}

			TextView text = (TextView) v.findViewById(R.id.ideas_category_frag_list_row_text);
			ImageView image = (ImageView) v.findViewById(R.id.ideas_category_frag_list_row_image);
			Category c = (Category) getItem(position);
			if (c == null) {
				Log.e("cases", "category is null for position " + position + ";children Category list size is " + _childrenCategoryList.size());
				Log.e("cases", _childrenCategoryList.get(position).prettyName);
			}
			text.setText(c.prettyName);
			// Uses the same order as the grid adapter: a positive resource id, then a URL, then
			// clearing the image.
			if (c.imageResource > 0) {
				image.setImageResource(c.imageResource);
			} else if (c.imageUrl != null) {
		        mImageLoader.displayImageFromUrlLater(c.imageUrl, getActivity(), image, 160);
			} else {
				image.setImageDrawable(null);
			}

			return v;
		}
	}
	
	
}
