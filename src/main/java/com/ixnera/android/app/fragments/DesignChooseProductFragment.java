/*
 * Shows a tabbed pager of product categories, one page per entry in Device.CATEGORY_ARRAY, so the
 * user can pick which product a design goes on. newInstance packs the design uri, url and category
 * into the arguments; onCreate reads them back, onCreateView finds the pager and its tab
 * indicator, and onActivityCreated attaches the adapter and jumps to the page for the given
 * category. Each page is a DesignProductListFragment built from its position plus the stored uri
 * and url. The host activity must implement both DesingChooseProductFragInterface, for the
 * Localytics session, and FragmentChangeInterface, for the title, and each onResume reports the
 * screen to Google Analytics and Localytics.
 */
package com.ixnera.android.app.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.localytics.android.LocalyticsSession;
import com.ixnera.android.app.R;
import com.ixnera.android.app.domain.Device;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TabIconPageIndicator;

import java.util.Locale;

public class DesignChooseProductFragment extends Fragment {
	
	private final static boolean DEBUGLOG = false;
	
	private String mUriString;
	private String mUrl;
	private String mCategory;

    private ViewPager mViewPager;
    private TabIconPageIndicator mIndicator;
    
	/**
	 * Set in onAttach by casting the host activity; onResume calls through it without a null
	 * check, so the host must implement the interface.
	 */
	private DesingChooseProductFragInterface mListener;
	
	/**
	 * Callbacks the host activity provides; in this class only getLocalyticsSession is called, for
	 * screen and event tagging in onResume.
	 */
	public interface DesingChooseProductFragInterface {
		public void onDesignDeviceSelected(String uriString, String url, String deviceId);
		public LocalyticsSession getLocalyticsSession();
	}
	
	/**
	 * Null arguments are left out of the bundle, so onCreate reads them back as null; for example,
	 * a null category reaches Device.getCategoryIndex as null.
	 */
	public static DesignChooseProductFragment newInstance(Uri selectedUri, String url, String category) {
		DesignChooseProductFragment f = new DesignChooseProductFragment();
		Bundle b = new Bundle();
		if (selectedUri != null) {
			b.putString("uri", selectedUri.toString());
		}
		if (url != null) {
			b.putString("url", url);
		}
		if (category != null) {
			b.putString("category", category);
		}
		f.setArguments(b);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the host does not implement the interface, the cast throws, the error is logged
			// and sent to Crashlytics, and mListener stays null.
			mListener = (DesingChooseProductFragInterface) activity;
		} catch (Exception e) {
            Log.e("cases", "DesignChooseProductFragment onAttach", e);
            Crashlytics.logException(e);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
        try {
            // The title is set through a second interface on the same host; a host without it only
            // logs the failure.
            FragmentChangeInterface hostActivity = (FragmentChangeInterface) getActivity();
            hostActivity.changeTitle("Choose a product");
        } catch (Exception e) {
            Log.e("cases", "DesignChooseProductFragment onResume", e);
            Crashlytics.logException(e);
        }
	    Tracker t = GoogleAnalytics.getInstance(getActivity().getApplicationContext()).getDefaultTracker();
	    // Set screen name to the HashMap.
	    t.send(MapBuilder.createAppView().set("&cd", "DesignChooseProduct").build());
	    mListener.getLocalyticsSession().tagScreen("DesignChooseProduct");
	    mListener.getLocalyticsSession().tagEvent("ChooseProduct");
	}

	@Override
	public void onStart() {
		super.onStart();

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		// These keys must match the ones written in newInstance.
		mUriString = b.getString("uri");
		mUrl = b.getString("url");
		mCategory = b.getString("category");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.design_device_frag, container, false);
		mViewPager = (ViewPager) v.findViewById(R.id.design_device_frag_pager);
        // Instantiating the indicator.
        mIndicator = (TabIconPageIndicator) v.findViewById(R.id.design_device_frag_indicator);
        return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// The child fragment manager nests the page fragments under this fragment rather than the
		// activity.
		FragmentPagerAdapter fragAdapter = new DeviceFragmentPagerAdapter(getChildFragmentManager());
		
		mViewPager.setAdapter(fragAdapter);
		mIndicator.setViewPager(mViewPager);
		// The indicator is attached first so it follows this page change; the category string is
		// mapped to its tab position by Device.getCategoryIndex.
		mViewPager.setCurrentItem(Device.getCategoryIndex(mCategory));
	}


    /**
     * Inner rather than static so getItem can read the fragment's mUriString and mUrl.
     */
    class DeviceFragmentPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    	
		@Override
		public int getCount() {
			return Device.CATEGORY_ARRAY.length;
		}
		
		public DeviceFragmentPagerAdapter(FragmentManager fm) {
        	super(fm);
        }
		
		@Override
		public Fragment getItem(int position) {

			// The position is also the category index, matching getPageTitle and getIconResId.
			return DesignProductListFragment.newInstance(position, mUriString, mUrl);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index in range, e.g. 4 categories and position 5 give index 1;
			// Locale.US keeps the upper-casing the same whatever the device locale.
			return Device.CATEGORY_ARRAY[position % Device.CATEGORY_ARRAY.length].toUpperCase(Locale.US);
		}

        @Override
        public int getIconResId(int index) {
          
        	// Indexed directly, so CATEGORY_ARRAY_ICONS needs an entry for every position below
        	// getCount.
        	return Device.CATEGORY_ARRAY_ICONS[index];

        }
    }
    
}
