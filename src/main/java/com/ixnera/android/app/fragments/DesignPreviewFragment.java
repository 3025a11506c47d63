/*
 * Shows a finished design with its preview thumbnails, name, price and product information, and
 * adds it to the cart on Buy. The design lives on a field set by newInstance through setDesign,
 * which also resolves mDevice; onSaveInstanceState writes it into the saved state and onCreate
 * rebuilds it when the system re-creates the fragment. onActivityCreated finds the views, wires
 * the listeners and fills the product information from mDevice, while onResume fills the name,
 * price and thumbnails through refreshViewIfAvailable. The large preview switches between up to
 * two thumbnails by taps or horizontal flings, tracked in shownPreviewIndex. Buy copies the design
 * files on a background thread, then posts back through mHandler to store the design and an order
 * item and notify the host.
 */
package com.ixnera.android.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.localytics.android.LocalyticsSession;
import com.ixnera.android.app.MATShared;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.activities.ProductInfoActivity;
import com.ixnera.android.app.domain.Design;
import com.ixnera.android.app.domain.Device;
import com.ixnera.android.app.domain.MDatabaseHelper;
import com.ixnera.android.app.domain.OrderItem;
import com.ixnera.android.app.imageloader.ImageLoader;
import com.ixnera.android.app.service.UploadService;
import com.ixnera.android.app.util.BitmapUtils;
import com.ixnera.android.app.util.FileUtils;
import com.ixnera.android.app.util.StringUtils;

import java.io.File;

import org.json.JSONObject;

public class DesignPreviewFragment extends Fragment {

	private final static boolean DEBUGLOG = false;
	
	/**
	 * Created in onCreate on the main thread; onBuyClick posts to it so the database work and
	 * listener callbacks run there rather than on the copy thread.
	 */
	private Handler mHandler;
	
	private TextView nameText;
	private TextView priceText;
	private ImageView freeShippingImage;
	private Button buyButton;
	private View shareButtonBlock;
	private ImageView previewImage;
	private ImageView pre1Image;
	private ImageView pre2Image;
	private TextView descriptionText;
	private TextView detailsText;
	private TextView shippingText;
	private TextView guaranteeText;
    private ImageView productImageOne;
    private ImageView productImageTwo;
    private ImageView productImageThree;

    private Button moreProductImageButton;
	
	private Design mDesign;
	private Device mDevice;
	private JSONObject productPriceJsonObj;
	private ImageLoader mImageLoader;
	
	/**
	 * 1 or 2, which thumbnail the large preview shows; refreshViewIfAvailable re-applies it on
	 * every resume.
	 */
	private int shownPreviewIndex = 1;

	private DesignPreviewFragInterface mListener;

    private MDatabaseHelper db;
    
    private GestureDetector gestureDetector;
    /**
     * Both thresholds are in density-independent units and are multiplied by the screen density in
     * onFling; at density 2.0 a fling needs more than 100 px of travel and more than 100 px/s.
     */
    private static final int SWIPE_MIN_DISTANCE = 50;
    private static final int SWIPE_THRESHOLD_VELOCITY = 50;
	
	/**
	 * The host must implement this; showLoadingDialog brackets the buy work, and refreshCartCount
	 * and afterAddToCart run once the order item is stored.
	 */
	public interface DesignPreviewFragInterface {
		public void refreshCartCount();
		public void showLoadingDialog(boolean show);
		public void afterAddToCart();
		public LocalyticsSession getLocalyticsSession();
	}
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	// The sign of the horizontal travel picks the direction, but both branches call
        	// onNextPreviewImage, which toggles between two previews, so direction makes no
        	// difference. Example at density 2.0: down at x=400, up at x=250 gives 150 > 100, so
        	// it toggles if the speed exceeds 100.
        	if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE * BitmapUtils.getScreenDensity(getActivity()) 
        			&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY * BitmapUtils.getScreenDensity(getActivity())) {
                // right to left swipe

        		onNextPreviewImage();
        	
        	} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE * BitmapUtils.getScreenDensity(getActivity()) 
        			&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY * BitmapUtils.getScreenDensity(getActivity())) {
        		// left to right swipe
        		
        		onNextPreviewImage();
        	
        	}
            // The result is not used, since the touch listener on the preview returns true on its
            // own.
            return false;
        }
    }
	
	/**
	 * The design is stored on a field rather than in arguments; onSaveInstanceState keeps it for
	 * a re-created fragment, and the fallbacks in onActivityCreated deal with a missing one.
	 */
	public static DesignPreviewFragment newInstance(Design design) {
		DesignPreviewFragment f = new DesignPreviewFragment();
		f.setDesign(design);
		if (DEBUGLOG) {
			Log.i("case", "DesignPreviewFragment newInstance for design " + design.getmDesignIdLocal());
		}
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host without the interface leaves mListener null, and onResume then calls through
			// it.
			mListener = (DesignPreviewFragInterface) activity;
		} catch (Exception e) {
			Log.e("cases", "DesignPreviewFragment onAttach", e);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			FragmentChangeInterface hostActivity = (FragmentChangeInterface) getActivity();
			hostActivity.changeTitle("Design Preview");
		} catch (Exception e) {
			Log.e("cases", "DesignPreviewFragment onAttach", e);
		}
	    Tracker t = GoogleAnalytics.getInstance(getActivity().getApplicationContext()).getDefaultTracker();
	    // Set screen name to the HashMap.
	    t.send(MapBuilder.createAppView().set("&cd", "DesignPreview").build());
	    mListener.getLocalyticsSession().tagScreen("DesignPreview");
	    mListener.getLocalyticsSession().tagEvent("DesignPreview");
		// Runs on every resume, so the thumbnails and price are reloaded each time the screen
		// returns.
		refreshViewIfAvailable();
	}

	@Override
	public void onStart() {
		super.onStart();

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a system-re-created instance has no design on the field; the boolean flag shows the
		// design fields were saved in the bundle.
		if (mDesign == null && savedInstanceState != null && savedInstanceState.getBoolean("Design", false)) {
			Design d = Design.newDesign();
			d.loadFromBundle(savedInstanceState);
			setDesign(d);
		}
		db = MDatabaseHelper.get(getActivity()
				.getApplicationContext());
		mHandler = new Handler();
		mImageLoader = ImageLoader.get(getActivity().getApplicationContext());
		// Read once and used for the shipping text, the free-shipping icon and the prices on the
		// order item.
		productPriceJsonObj = Setting.getProductPriceJsonObject(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mDesign != null) {
			// The design's fields go straight into the saved state bundle, where onCreate reads
			// them with Design.loadFromBundle.
			outState.putAll(mDesign.toBundle());
			// Flag read in onCreate to tell whether design fields were stored in the bundle.
			outState.putBoolean("Design", true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are looked up later, in onActivityCreated.
		return inflater.inflate(R.layout.design_finish_frag, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
		previewImage = (ImageView) getView().findViewById(R.id.design_finish_frag_image);
		pre1Image = (ImageView) getView().findViewById(R.id.design_finish_frag_image_pre1);
		pre2Image = (ImageView) getView().findViewById(R.id.design_finish_frag_image_pre2);
		nameText = (TextView) getView().findViewById(R.id.design_finish_frag_name);
		priceText = (TextView) getView().findViewById(R.id.design_finish_frag_buy_text);
		freeShippingImage = (ImageView) getView().findViewById(R.id.design_finish_frag_buy_freeshipping_icon);
		buyButton = (Button) getView().findViewById(R.id.design_finish_frag_buy_btn);
		shareButtonBlock = getView().findViewById(R.id.design_finish_frag_share_block);
		descriptionText = (TextView) getView().findViewById(R.id.design_finish_frag_info_description_value);
		detailsText = (TextView) getView().findViewById(R.id.design_finish_frag_info_details_value);
		shippingText = (TextView) getView().findViewById(R.id.design_finish_frag_info_shipping_value);
		guaranteeText = (TextView) getView().findViewById(R.id.design_finish_frag_info_satisfication_value);
		
        productImageOne = (ImageView) getView().findViewById(R.id.design_finish_frag_info_product_images_big);
		productImageTwo = (ImageView) getView().findViewById(R.id.design_finish_frag_info_product_images_small_one);
		productImageThree = (ImageView) getView().findViewById(R.id.design_finish_frag_info_product_images_small_two);

		moreProductImageButton = (Button) getView().findViewById(R.id.design_finish_frag_info_product_images_more_btn);
		// set, control listeners
		
		pre1Image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onImageClick(1);
				
			}
		});
		
		pre2Image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onImageClick(2);
			}
		});
		
		buyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBuyClick();
			}
		});
		
		shareButtonBlock.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    Tracker t = GoogleAnalytics.getInstance(getActivity().getApplicationContext()).getDefaultTracker();
			    t.send(MapBuilder
			    	      .createEvent("ui_action",     // Event category (required)
			    	                   "button_press",  // Event action (required)
			    	                   "PreviewShare",   // Event label
			    	                   null)            // Event value
			    	      .build());
			    mListener.getLocalyticsSession().tagEvent("PreviewShare");
				onShareClick();
			}
		});
		
		// gesture detector
		gestureDetector = new GestureDetector(getActivity(), new GestureListener());
        
        // Returning true claims the whole gesture for the preview; without the down event the
        // detector would never report a fling.
        previewImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
		
		// device 
		if (mDevice == null) {
			Crashlytics.log(Log.ERROR, "case", "DesignPreviewFragment mDevice is null!");
			if (mDesign != null) {
				mDevice = Device.getDeviceById(mDesign.getmDeviceId());
				Crashlytics.log(Log.WARN, "case", "DesignPreviewFragment mDesign is not null!");
				Crashlytics.log(Log.WARN, "case", "DesignPreviewFragment mDevice set to " + mDesign.getmDeviceId());
			} else {
				mDevice = Device.getDeviceById("Galaxy S3 Case");
				Crashlytics.log(Log.WARN, "case", "DesignPreviewFragment mDesign is also null!");
				Crashlytics.log(Log.WARN, "case", "DesignPreviewFragment mDevice default to Galaxy S3 Case!");
				
			}
		} else {
			if (getResources() == null) {
				Crashlytics.log(Log.ERROR, "case", "DesignPreviewFragment getResource() is null!");
			}
		}
		
		descriptionText.setText(mDevice.getDescription(getResources()));
		detailsText.setText(mDevice.getDetails(getResources()));
		shippingText.setText(mDevice.getShipping(getResources(), productPriceJsonObj));
		guaranteeText.setText(mDevice.getGuarantee(getResources()));
		
		// The first three product image links fill the big and two small views, so the array needs
		// at least three entries.
		mImageLoader.displayImageFromUrlLater(mDevice.getProductImagesLinks(getResources())[0], 
				getActivity(), productImageOne, 
				600,
				R.drawable.loading_placeholder_gray);
		mImageLoader.displayImageFromUrlLater(mDevice.getProductImagesLinks(getResources())[1], 
				getActivity(), productImageTwo, 
				300,
				R.drawable.loading_placeholder_gray);
		mImageLoader.displayImageFromUrlLater(mDevice.getProductImagesLinks(getResources())[2], 
				getActivity(), productImageThree, 
				300,
				R.drawable.loading_placeholder_gray);
		

		moreProductImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onMoreImagesClick();				
			}
		});
		 
		
	}
	
	/**
	 * Opens ProductInfoActivity with the device's product details URL; nothing happens without a
	 * design or a device resolvable from its id.
	 */
	private void onMoreImagesClick() {
		if (mDesign != null) {
			if (Device.getDeviceById(mDesign.getmDeviceId()) != null) {
				Intent i = new Intent(getActivity(), ProductInfoActivity.class);
				i.putExtra("ProductInfoActivity.INFO_URL", Device.getDeviceById(mDesign.getmDeviceId()).getProductDetailsUrl());
		        startActivityForResult(i, 0);
			}
		}
	}

	/**
	 * Also resolves mDevice from the design's device id, which can give null for an unknown id; a
	 * null design only logs and leaves mDevice as it was.
	 */
	public void setDesign(Design d) {
		mDesign = d;
		
		if (d != null) {
			mDevice = Device.getDeviceById(d.getmDeviceId());
			if (mDevice == null) {
				Crashlytics.log(Log.ERROR, "case", "DesignPreviewFragment device is null. The device id from design is " + d.getmDeviceId());
			}
		} else {
			Crashlytics.log(Log.ERROR, "case", "DesignPreviewFragment setDesign design is null");
		}
	}
	
	private void refreshViewIfAvailable() {
		if (mDesign != null) {
			// This local lookup shadows the field; the free-shipping icon is shown only when the
			// device resolves and its standard shipping price is 0.
			Device mDevice = Device.getDeviceById(mDesign.getmDeviceId());
			// The option string is appended in gray through Html.fromHtml.
			nameText.setText(Html.fromHtml(mDesign.getmDeviceName() + 
					" <font color=\"#666666\">" +  
					mDesign.getmOptionString() + 
					"</font>"));
			// The price is kept as integer cents and turned into a dollar string.
			priceText.setText(StringUtils.centIntegerToDollorString(mDesign.getmPrice(), false));
			freeShippingImage.setVisibility((mDevice == null || mDevice.getStandardShipPrice(productPriceJsonObj) != 0) ? View.INVISIBLE : View.VISIBLE);
			
			pre1Image.setImageBitmap(BitmapUtils.decodeUri(Uri.fromFile(new File(mDesign.getmThumbFileOneLocal())), 
					getActivity().getContentResolver(),
					600));

			// The second thumbnail is hidden when it is empty or the same file as the first, the
			// same test onNextPreviewImage and onBuyClick use.
			if (StringUtils.isEmptyString(mDesign.getmThumbFileTwoLocal()) || 
					mDesign.getmThumbFileOneLocal().equals(mDesign.getmThumbFileTwoLocal())) {
				pre2Image.setVisibility(View.GONE);
			} else {
				pre2Image.setImageBitmap(BitmapUtils.decodeUri(Uri.fromFile(new File(mDesign.getmThumbFileTwoLocal())), 
						getActivity().getContentResolver(),
						600));
			}
			
			
			// Re-applies the selected index so the large preview and borders match the thumbnails
			// just loaded.
			onImageClick(shownPreviewIndex);
		}
	}
	
	private void onNextPreviewImage() {
		// Toggling needs two distinct thumbnails; otherwise the fling does nothing.
		if (mDesign == null || StringUtils.isEmptyString(mDesign.getmThumbFileTwoLocal()) || 
				mDesign.getmThumbFileOneLocal().equals(mDesign.getmThumbFileTwoLocal())) {
			// cannot proceed
		} else {
			if (shownPreviewIndex == 1) {
				onImageClick(2);
			} else {
				onImageClick(1);
			}
		}

	}
	
	/**
	 * Stores the index, decodes that thumbnail into the large preview and gives it the light
	 * border and the other the dark one. An empty path leaves the views unchanged though the index
	 * still moves. Requires mDesign to be non-null.
	 */
	private void onImageClick(int index) {

		if (shownPreviewIndex != index) {
			shownPreviewIndex = index;
		} 

		if (shownPreviewIndex == 1) {
			if (!StringUtils.isEmptyString(mDesign.getmThumbFileOneLocal())) {
				previewImage.setImageBitmap(BitmapUtils.decodeUri(Uri.fromFile(new File(mDesign.getmThumbFileOneLocal())), 
						getActivity().getContentResolver(),
						600));
				pre2Image.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.background_dark_border));
				pre1Image.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.background_light_border));
			}
		} else if (shownPreviewIndex == 2) {
			if (!StringUtils.isEmptyString(mDesign.getmThumbFileTwoLocal())) {
				previewImage.setImageBitmap(BitmapUtils.decodeUri(Uri.fromFile(new File(mDesign.getmThumbFileTwoLocal())), 
						getActivity().getContentResolver(),
						600));
				pre2Image.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.background_light_border));
				pre1Image.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.background_dark_border));
			}
		}
	}
	
	private void onShareClick() {
		String thumbPath = mDesign.getmThumbFileOneLocal();
		final File thumbFile = new File(thumbPath);

		// The file is made world-readable so the app receiving the file uri can open it; the share
		// chooser is shown only if the file exists.
		thumbFile.setReadable(true, false);
		
		if (thumbFile.exists()) {
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(thumbFile));            	
			startActivity(Intent.createChooser(shareIntent, "Share"));                                                		
		}
		
	}

    private void onBuyClick() {
    	// The dialog is shown before the thread starts and hidden in the runnable posted back to
    	// the main thread.
    	mListener.showLoadingDialog(true);
    	// The thread and the work it posts may end after the user has left this screen, when
    	// getActivity is null, so both use the application context taken here.
    	final Context appContext = getActivity().getApplicationContext();

    	Thread copyThread = new Thread(new Runnable() {
			@Override
	        public void run() {
				// The original paths are captured before the setters below overwrite them;
				// cacheSource is deleted after copying.
				String cacheSource = mDesign.getmSourceFileLocal();
				String cachePreview1 = mDesign.getmThumbFileOneLocal();
				String cachePreview2 = mDesign.getmThumbFileTwoLocal();
					
				// The copy destinations are computed the same way again below, so the stored paths
				// point at the copies. A design without a second preview has both slots on one file,
				// or an empty second slot; it ends with both slots on one file, so no second
				// thumbnail is copied or uploaded.
				boolean hasSecondPreview = !StringUtils.isEmptyString(cachePreview2) && !cachePreview1.equals(cachePreview2);
				// Each file is copied from its current path to a path built from the local design
				// id.
				FileUtils.copyFile(mDesign.getmThumbFileOneLocal(), FileUtils.getFilePathForPreviewOne(appContext, mDesign.getmDesignIdLocal(), false));
				if (hasSecondPreview)
					FileUtils.copyFile(mDesign.getmThumbFileTwoLocal(), FileUtils.getFilePathForPreviewTwo(appContext, mDesign.getmDesignIdLocal(), false));
				FileUtils.copyFile(mDesign.getmSourceFileLocal(), FileUtils.getFilePathForSource(appContext, mDesign.getmDesignIdLocal(), mDesign.getmSourceFileLocal(), false));
				
				
				// The source path is set last because getFilePathForSource reads the current
				// source path, which must still be the original, as in the copy above.
				mDesign.setmThumbFileOneLocal(FileUtils.getFilePathForPreviewOne(appContext, mDesign.getmDesignIdLocal(), false));
				mDesign.setmThumbFileTwoLocal(hasSecondPreview ? FileUtils.getFilePathForPreviewTwo(appContext, mDesign.getmDesignIdLocal(), false) : mDesign.getmThumbFileOneLocal());
				mDesign.setmSourceFileLocal(FileUtils.getFilePathForSource(appContext, mDesign.getmDesignIdLocal(), mDesign.getmSourceFileLocal(), false));
				
				// Only the original source file is removed; the original preview files are left in
				// place.
				FileUtils.removeFile(cacheSource);
				
				mHandler.post(new Runnable() {
				    public void run() {
				    	mListener.showLoadingDialog(false);
				    	if (db == null) {
				    		// Re-created here because the fragment may have been re-created while
				    		// the thread ran.
				    		db = MDatabaseHelper.get(appContext);
				    	}
						
						// The design is stored before the order item that is built from it.
						db.addDesignToDatabase(mDesign);
						
						if (Setting.UPLOAD_UPON_ADD_TO_CART) {
							UploadService.addDesignToUpload(mDesign, appContext);
						}
						
		                // One unit with standard shipping, carrying the device's standard and
		                // express prices; the device id must resolve or this throws.
		                OrderItem oi = new OrderItem(mDesign, 1, "Standard Shipping", 
		                		Device.getDeviceById(mDesign.getmDeviceId()).getStandardShipPrice(productPriceJsonObj), 
		                		Device.getDeviceById(mDesign.getmDeviceId()).getExpressShipPrice());
		                
		                db.addOrderItem(oi);
				    	
				    	mListener.refreshCartCount();
				    	
				    	mListener.afterAddToCart();
				    	
				    	// Reports the add_to_cart action through MATShared.getMAT with the
				    	// application context.
				    	MATShared.getMAT(appContext).trackAction("add_to_cart");
                    	
				    }
				});
			}
		}) ;
		
		copyThread.start();

    }
	
}
