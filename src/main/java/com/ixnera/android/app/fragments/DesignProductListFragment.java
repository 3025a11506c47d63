/*
 * Shows a scrolling list of the devices in one category, each row previewing the user's picture
 * inside that device's frame and showing its name, sale price, promotion text and a free-shipping
 * icon. newInstance stores the category, uri and url as arguments. onCreate reads them back, loads
 * the device array, the image loader and the price JSON. onActivityCreated styles the list view
 * and sets the inner adapter, which reads those fragment fields directly, so onCreate must have
 * run first. A row click passes the uri, url and chosen device id to the activity.
 */
package com.ixnera.android.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.domain.Device;
import com.ixnera.android.app.imageloader.ImageLoader;
import com.ixnera.android.app.util.BitmapUtils;
import com.ixnera.android.app.util.StringUtils;

import org.json.JSONObject;

public class DesignProductListFragment extends ListFragment {
	/**
	 * Being a compile-time false constant, every guarded Log call is dropped from the compiled
	 * code; flip it to trace the lifecycle.
	 */
	private final static boolean DEBUGLOG = false;
	
	//the fragment initialization parameters
	private static final String ARG_PARAM_CATEGORY = "categoryIndex";
	private static final String ARG_PARAM_URI = "uriString";
	private static final String ARG_PARAM_URL = "url";
	
	private String mUriString;
			private String mUrl;
	/**
	 * Shared with the adapter, whose count, items and rows are all read from this array, so it
	 * must be non-null before the adapter is set.
	 */
	private Device[] deviceArray;
	/**
	 * Stays -1 until onCreate reads the arguments, so the debug log in onAttach shows -1.
	 */
	private int categoryIndex = -1;
	private ImageLoader mImageLoader;
	/**
	 * Read once in onCreate and reused by every row for price, promotion and shipping cost.
	 */
	private JSONObject productPriceJsonObj;

	//communication to parent activity
	private DesignChooseProductFragment.DesingChooseProductFragInterface mListener;

	
	/**
	 * Use this rather than the constructor, because onCreate reads all three values from the
	 * arguments bundle and would fail on a null bundle.
	 */
	public static DesignProductListFragment newInstance(int categoryIndex, String uriString, String url) {
		DesignProductListFragment f = new DesignProductListFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_PARAM_CATEGORY, categoryIndex);
		b.putString(ARG_PARAM_URI, uriString);
		b.putString(ARG_PARAM_URL, url);
		f.setArguments(b);
		return f;
	}
	
	/**
	 * The platform re-creates fragments through this public no-argument constructor and then
	 * restores the saved arguments.
	 */
	public DesignProductListFragment() {
	}
	

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			// If the activity does not implement the interface, the cast fails, the error is only
			// logged, and mListener stays null, so row clicks are then ignored.
			mListener = (DesignChooseProductFragment.DesingChooseProductFragInterface) activity;
		} catch (Exception e) {
			Log.e("cases", "DesignProductListFragment onAttach", e);
		}
		if (DEBUGLOG)
			Log.i("cases", "DesignProductListFragment "+ categoryIndex + " onAttach");
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DEBUGLOG) Log.i("cases", "DesignProductListFragment "+ categoryIndex + " onCreate"); 
		
		Bundle b = getArguments();
		mUriString = b.getString(ARG_PARAM_URI);
		mUrl = b.getString(ARG_PARAM_URL);
		categoryIndex = b.getInt(ARG_PARAM_CATEGORY);
		deviceArray = Device.getDeviceArrayForCategory(categoryIndex);
		
		// The application context is passed, so the loader obtained here does not hold this
		// activity.
		mImageLoader = ImageLoader.get(getActivity().getApplicationContext());
		
		productPriceJsonObj = Setting.getProductPriceJsonObject(getActivity());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (DEBUGLOG) Log.i("cases", "DesignProductListFragment "+ categoryIndex + " onSaveInstanceState"); 
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, 
			final Bundle savedInstanceState) {
		if (DEBUGLOG) 
			Log.i("cases", "DeviceListFragment "+ categoryIndex + " onCreateView");
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (DEBUGLOG) 
			Log.i("cases", "DesignProductListFragment "+ categoryIndex 
					+ " onActivityCreated ;listAdapter is null?" + (getListAdapter() == null));
		
		//add header to make the first row looks good in ListView
		View header_view = new View(getActivity());
		// Converts 10dp to pixels; at density 2.0 this gives 20px, the header's height.
		int header_height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		// The header spans the full list width and is only as tall as the value computed above.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, header_height);
		header_view.setLayoutParams(params);
		// The header occupies list position 0, shifting adapter rows down by one in click
		// positions; it is not selectable.
		getListView().addHeaderView(header_view, null, false);
		
		//match the cache color to the background and set the scroll bar style
		getListView().setCacheColorHint(getResources().getColor(R.color.mainframe_background));
		getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		//fix list padding and divider spacing
		getListView().setDivider(null);
		// setDivider(null) resets the divider height to zero, so the height must be set after it;
		// with no drawable, the 16dp acts as a blank gap between rows.
		int dividerHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		getListView().setDividerHeight(dividerHeight);
		// Side padding comes from an integer resource read as dp. Top padding is zero because the
		// header already gives the first row its top space.
		int list_leftright_padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				getResources().getInteger(R.integer.design_product_list_padding_left), getResources().getDisplayMetrics());
		int list_topbottom_padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		getListView().setPadding(list_leftright_padding, 0, list_leftright_padding, list_topbottom_padding);
		
		// The header is added before the adapter is set, which older platform versions require for
		// addHeaderView to work.
		setListAdapter(new DeviceListAdapter());
		
		//add clicker listener so this list fragment is aware of the new selected image
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                if (mListener != null) {
	                	if (DEBUGLOG) Log.i("cases", "DesignProductListFragment debug click positon=" + position);
	                    // Because a header exists, parent.getAdapter() returns the list's
	                    // header-wrapping adapter, so getItem(position) already skips the header:
	                    // position 1 yields deviceArray[0].
	                    mListener.onDesignDeviceSelected(mUriString, mUrl, 
	                    		((Device)parent.getAdapter().getItem(position)).getId()); 
	                }
	            }
	        });

	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the adapter releases this inner-class instance with the old view.
		// onActivityCreated builds a new header and adapter when the view is created again.
		setListAdapter(null);
		
		if (DEBUGLOG) Log.i("cases", "DesignProductListFragment "+ categoryIndex + " onDestroyView"); 
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (DEBUGLOG) Log.i("cases", "DesignProductListFragment "+ categoryIndex + " onDestroy"); 
	}

	/**
	 * Inner class, so it reads deviceArray, mUrl, mUriString and productPriceJsonObj from the
	 * enclosing fragment.
	 */
	private class DeviceListAdapter extends BaseAdapter {
	    private LayoutInflater inflater;
	
	    public DeviceListAdapter() {
	        inflater = (LayoutInflater) getActivity().getSystemService
	          (Context.LAYOUT_INFLATER_SERVICE);
	    }
	
	    @Override
	    public int getCount() {
	    	return deviceArray.length;
		}
	
	    @Override
	    public Object getItem(int position) {
	        return deviceArray[position];
	    }
	
	    @Override
	    public long getItemId(int position) {
	        // The position doubles as the id, so ids change if the array order changes.
	        return position;
	    }
	
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        
	        // Rows are recycled, so every view inside must be reset below for the new device
	        // rather than left from its last use.
	        if (v == null) 
	            v = inflater.inflate(R.layout.device_list_frag_row, parent, false);
	        
	        ImageView image = (ImageView) v.findViewById(R.id.device_list_frag_row_image);
	        ImageView freeshippingImage = (ImageView)v.findViewById(R.id.device_list_frag_row_freeshipping_icon);
	        TextView title = (TextView)v.findViewById(R.id.device_list_frag_row_title);
	        TextView price = (TextView)v.findViewById(R.id.device_list_frag_row_price);
	        TextView promotion = (TextView)v.findViewById(R.id.device_list_frag_row_promotion);
	        
	        
	        Device device = deviceArray[position];
	        title.setText(device.getNonVarienceName());
	        price.setText(device.getDisplaySalePrice(productPriceJsonObj, false));
	        promotion.setText(device.getPromotionString(productPriceJsonObj));
	        
	        //free shipping icon
	        if (device.getStandardShipPrice(productPriceJsonObj) == 0) {
	        	freeshippingImage.setVisibility(View.VISIBLE); 
	        }
	        else {
	        	// INVISIBLE keeps the icon's space so row layout does not shift. Both branches are
	        	// needed because a recycled row may still show the icon from another device.
	        	freeshippingImage.setVisibility(View.INVISIBLE); 
	        }
	        
	        //get image width
	        Display display = getActivity().getWindowManager().getDefaultDisplay();
	        DisplayMetrics metrics = new DisplayMetrics();
	        display.getMetrics(metrics);
	        // The target size is a 300dp square, e.g. density 2.0 gives 600x600 px and density 3.0
	        // gives 900x900.
	        int imageWidth = Math.round(300.0F * metrics.density);
	        int imageHeight = Math.round(300.0F * metrics.density);
	        
	        if (DEBUGLOG) 
	        Log.i("case", "DesignProductListFragment image width is " + image.getWidth() + "; calcualted is " + imageWidth); 
	        
	        //if secondTransformPoints is available, use it to overlay for preview 
	        float[][] imageTransformPointPairArray = null;
			// Only exactly two point arrays are used; otherwise null is passed and the loader gets
			// no transform.
			if (device.getSecondTransformPoints() != null && device.getSecondTransformPoints().length == 2) 
			{ 
				// adjust mToPoints for different area size
				float scaleFactor = imageWidth / 600.0F; 
				// The points are scaled so that 600 maps to imageWidth, e.g. density 3.0 gives
				// 900/600 = 1.5, so a point at 200 becomes 300.
				imageTransformPointPairArray = new float[2][];
				imageTransformPointPairArray[0] = BitmapUtils.getScalarArray(device.getSecondTransformPoints()[0], scaleFactor);
				imageTransformPointPairArray[1] = BitmapUtils.getScalarArray(device.getSecondTransformPoints()[1], scaleFactor);
			}
			
	        // A non-empty url wins over the uri; the uri is only tried when the url is empty.
	        if (!StringUtils.isEmptyString(mUrl)) {
	        	// Reads element 0 of getFrameMaskMaskRes(), so every device shown here needs at
	        	// least one entry there.
	        	mImageLoader.displayImageFromUrlLaterWithTemplate(mUrl, getActivity(), image, 600,
	                    R.drawable.loading_placeholder_gray, 
	                   device.getFrameMaskResNoBg(), device.getShadowRes(),
	                    device.getFrameMaskMaskRes()[0], 255, 255, 255, 
	                    device.getName(), imageWidth, imageHeight, imageTransformPointPairArray); 
	            
	        }
	        else if (!StringUtils.isEmptyString(mUriString)) {
	            mImageLoader.displayImageFromUriLaterWithTemplate(mUriString, getActivity(), image, 
	                    600, 
	                    R.drawable.loading_placeholder_gray, 
	                    device.getFrameMaskResNoBg(), device.getShadowRes(),
	                   device.getFrameMaskMaskRes()[0], 255, 255, 255, device.getName(), 
	                   imageWidth, imageHeight, imageTransformPointPairArray);
	        }
	        else {
	        	// With neither source available, nothing is loaded for this row and only a
	        	// Crashlytics log records it.
	        	Crashlytics.log(Log.ERROR, "case", "DesignProductListFragment$DeviceListAdapter-getView;mUrl and mUri are both null");
	        }
	        
	
	        return v;
	    }
	}

	

}
