/*
 * Runs a three-page swipeable tutorial whose pages are fragments supplied by a private pager
 * adapter, with a line indicator tied to the pager. Three inputs share one advance handler:
 * swiping out past the end, a START_ACTION broadcast, and, in reverse, the back key. The handler
 * moves forward one page, or on the last page finishes with RESULT_OK. The broadcast receiver is
 * built in onCreate, registered in onResume and unregistered in onPause, so broadcasts only act
 * while the activity is in the foreground.
 */
package com.ixnera.android.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.localytics.android.LocalyticsSession;
import com.ixnera.android.app.R;
import com.ixnera.android.app.components.SwipeOutViewPager;
import com.ixnera.android.app.fragments.TutorialOneFragment;
import com.ixnera.android.app.fragments.TutorialThreeFragment;
import com.ixnera.android.app.fragments.TutorialTwoFragment;
import com.viewpagerindicator.LinePageIndicator;

/**
 * add brocast receiver which accepts <code>START_ACTION</code> intents to
 * support start button are defined in other fragments
 * 
 */
public class TutorialSwipeView extends FragmentActivity {

	/**
	 * Broadcasts carrying this action reach onStartButtonClick through StartActionListener, but
	 * only between onResume and onPause.
	 */
	public static final String START_ACTION = "com.dedeniu.cases.activities.TutorialSwipeView.start";

	private TutorialSwipeAdapter mAdapter;
	private LinePageIndicator mIndicator;
	private SwipeOutViewPager mViewPager;

	private StartActionListener mStartActionListener;
	private IntentFilter mStartActionIntentFilter;

	private LocalyticsSession localyticsSession;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.tutoialswipeview);

		mViewPager = (SwipeOutViewPager) findViewById(R.id.tutorialswipeview_pager);
		mAdapter = new TutorialSwipeAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mIndicator = (LinePageIndicator) findViewById(R.id.tutorialswipeview_indicator);
		mIndicator.setViewPager(mViewPager);

		// The swipe-out callback reuses the start-button logic, so on the last page a swipe-out
		// finishes the tutorial like a button press.
		mViewPager.setOnSwipeOutListener(new SwipeOutViewPager.OnSwipeOutListener() {
			@Override
			public void onSwipeOutAtEnd() {
				onStartButtonClick();
			}
		});

		// The receiver and filter are created once here and reused on every resume, so each
		// registerReceiver call is paired with one unregisterReceiver.
		mStartActionListener = new StartActionListener();
		mStartActionIntentFilter = new IntentFilter();
		mStartActionIntentFilter.addAction(START_ACTION);

		/* setup Localytics Session */
		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open();
		localyticsSession.tagScreen("TutorialSwipeView");
		localyticsSession.upload();

		localyticsSession.tagEvent("Tutorial");

	}

	@Override
	public void onResume() {
		super.onResume();
		localyticsSession.open();
		registerReceiver(mStartActionListener, mStartActionIntentFilter);
	}

	@Override
	public void onStart() {
		super.onStart();
		/* setup google analytics */
		GoogleAnalytics.getInstance(getApplicationContext()).getDefaultTracker()
				.send(MapBuilder.createAppView()
						.set("&cd", "TutorialSwipeView") // Screen name
						.build());
	}

	@Override
	public void onPause() {
		localyticsSession.close();
		localyticsSession.upload();

		if (mStartActionListener != null) {
			// Unregistering before super.onPause keeps the pairing with onResume;
			// mStartActionListener is always set by onCreate.
			unregisterReceiver(mStartActionListener);
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back steps one page back; only from page 0 does the default behaviour run, finishing
		// with RESULT_CANCELED.
		if (mViewPager.getCurrentItem() > 0) {
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
		} else {
			super.onBackPressed();
		}
	}

	private static class TutorialSwipeAdapter extends FragmentPagerAdapter {

		public TutorialSwipeAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// This count must match the branches in getItem and the last-page index 2 checked in
			// onStartButtonClick.
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			final Fragment fragment;
			if (position == 0) {
				fragment = new TutorialOneFragment();
			} else if (position == 1) {
				fragment = new TutorialTwoFragment();
			} else if (position == 2) {
				fragment = new TutorialThreeFragment();
			} else {
				// Positions other than 0, 1 or 2 are logged and return null instead of throwing.
				Crashlytics.logException(new Throwable("TutorialSwipeView getItem index out of range"));
				fragment = null;
			}
			return fragment;
		}

	}

	private void onStartButtonClick() {
		if (mViewPager != null) {
			// Index 2 is the last page; changing the page count means changing this check too.
			if (mViewPager.getCurrentItem() == 2) {
				/* on the last page, finish the tutorial with RESULT_OK */
				setResult(RESULT_OK);
				finish();
			} else {
				// Otherwise advance with animation; for example, from page 0 the pager moves to
				// page 1.
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
			}
		}
	}

	private class StartActionListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent i) {
			onStartButtonClick();
		}
	}

}
