/*
 * Stand-in for the tab page indicator with icons that the app's product chooser uses (built on
 * the idea of ViewPagerIndicator's TabPageIndicator; no registry here serves it). One tab a page
 * of the bound ViewPager, with the adapter's page title and, when the adapter is an
 * IconPagerAdapter, its icon above the title. The current page's tab is selected, so selector
 * icons and the title colour change; a tap on a tab selects its page; page changes of the pager
 * move the selection.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabIconPageIndicator extends HorizontalScrollView {
	private static final ColorStateList TITLE_COLORS = new ColorStateList(
			new int[][] { new int[] { android.R.attr.state_selected }, new int[0] },
			new int[] { 0xFF0099CC, 0xFF666666 });

	private final LinearLayout mTabLayout;
	private ViewPager mViewPager;

	private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			setSelectedTab(position);
		}
	};

	private final OnClickListener mTabClickListener = new OnClickListener() {
		@Override
		public void onClick(View tab) {
			mViewPager.setCurrentItem(mTabLayout.indexOfChild(tab));
		}
	};

	public TabIconPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		mTabLayout = new LinearLayout(context);
		mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager view) {
		mViewPager = view;
		mViewPager.addOnPageChangeListener(mPageListener);
		buildTabs();
	}

	private void buildTabs() {
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			TextView tab = new TextView(getContext());
			CharSequence title = adapter.getPageTitle(i);
			tab.setText(title == null ? "" : title);
			tab.setTextColor(TITLE_COLORS);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(pad, pad, pad, pad);
			if (adapter instanceof IconPagerAdapter) {
				tab.setCompoundDrawablesWithIntrinsicBounds(0, ((IconPagerAdapter) adapter).getIconResId(i), 0, 0);
			}
			tab.setFocusable(true);
			tab.setOnClickListener(mTabClickListener);
			mTabLayout.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		}
		setSelectedTab(mViewPager.getCurrentItem());
	}

	private void setSelectedTab(int index) {
		for (int i = 0; i < mTabLayout.getChildCount(); i++) {
			mTabLayout.getChildAt(i).setSelected(i == index);
		}
		final View tab = mTabLayout.getChildAt(index);
		if (tab != null) {
			post(new Runnable() {
				@Override
				public void run() {
					smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
				}
			});
		}
	}
}
