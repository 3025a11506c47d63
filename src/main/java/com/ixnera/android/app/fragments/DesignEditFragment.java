/*
 * Drives the product customization screen. onCreate builds a fresh Design for the device named in
 * the arguments, with default options and a price, and onActivityCreated wires the frame-masked
 * TouchImageView and the option buttons. onStart then loads the source picture into the view. The
 * option, shape and info screens are launched with request codes, and their results are folded
 * back into the design, the frame and the price. On each resume a background task reads the
 * source's native pixel size, after which zoom callbacks toggle a low-resolution warning.
 * Finishing saves one or two framed previews and a copy of the source off the main thread, then
 * hands a copy of the design with those paths to the host, deferring the handoff to onResume if
 * the screen was paused.
 */
package com.ixnera.android.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.localytics.android.LocalyticsSession;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.activities.GestureHelpActivity;
import com.ixnera.android.app.activities.ProductInfoActivity;
import com.ixnera.android.app.activities.ProductOptionActivity;
import com.ixnera.android.app.activities.ProductShapeOptionActivity;
import com.ixnera.android.app.components.TouchImageView;
import com.ixnera.android.app.domain.Design;
import com.ixnera.android.app.domain.Device;
import com.ixnera.android.app.imageloader.ImageLoader;
import com.ixnera.android.app.util.BitmapUtils;
import com.ixnera.android.app.util.FileUtils;
import com.ixnera.android.app.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements the zoom listener so TouchImageView can report its own size and the scaled image size
 * after a zoom; the listener is registered only once the size task has finished.
 */
public class DesignEditFragment extends Fragment implements TouchImageView.TouchImageViewZoomListener
{
    /**
     * Gates the verbose lifecycle and size logs; errors, warnings and the shirt colour info log
     * are written whether or not it is set.
     */
    private final boolean DEBUGLOG = Setting.ALL_LOG;
    private ImageLoader imageLoader;
    /**
     * When true, onStart replaces mDesign with a new empty design and clears the flag, so the
     * reset happens once per setting.
     */
    private boolean clearDesignOnNextStart = false;

    private TouchImageView previewImageView;
    private TextView productTitleText;
    private TextView productDescriptionText;
    private ImageView productFreeShippingImage;
    private View productInfoBlock;
    private View productOptionBlock;
    private View productShapeBlock;
    private View imageWarningViewBlock;
    private Button finishButton;

    /**
     * The design being edited; it keeps the user's own source location and options, and only
     * copies of it leave the fragment on finish.
     */
    private Design mDesign;
    /**
     * Product resolved from the deviceid argument; it supplies frames, masks, option names,
     * prices, variances and the minimal size used by the resolution check.
     */
    private Device mDevice;
    private int designMaskMaskResId; // current shape mask, changed by the shape option
    private Bitmap localSourceBitmap; // a local picture, decoded once for the design

    /**
     * Request codes run from 111 to 114 for the screens this fragment starts; onActivityResult
     * reads only the option and shape results.
     */
    private static final int REQUEST_CODE_BASE                = 110;
    private static final int REQUEST_CODE_PRODUCT_INFO        = REQUEST_CODE_BASE + 1;
    private static final int REQUEST_CODE_PRODUCT_OPTION      = REQUEST_CODE_BASE + 2;
    private static final int REQUEST_CODE_GESTURE_HELP        = REQUEST_CODE_BASE + 3;
    private static final int REQUEST_CODE_PRODUCT_SHAPE       = REQUEST_CODE_BASE + 4;

    private static final String SOURCE_NOT_SAVED_MESSAGE = "The picture could not be saved. Please try again.";

    /**
     * Price table loaded once in onCreate and passed to every price, sale price and shipping
     * lookup on mDevice.
     */
    private JSONObject productPriceJsonObj;

    /**
     * Background lookup of the source's native pixel size; a new one is started on each resume and
     * a running one is cancelled on pause.
     */
    private ImageSizeMonitorTask _imageSizeMonitorTask = null;
    /**
     * Native size of the source picture; it is null until the size task completes, and
     * onImageZoomed only logs while it is null.
     */
    private Rect _sourceImageNativeSize = null;
    /**
     * Mirrors whether the warning block is visible, so onImageZoomed changes the view only when
     * the state flips.
     */
    private boolean _lowResolution = false;
    /**
     * Holds the source copy, first preview and second preview paths in that order; index 0 is null
     * when the source could not be saved.
     */
    private String[] finishedThumbFilePaths = null; // a finish that ended while the screen was paused

    // Container Activity must implement this interface
    public interface DesignEditFragInterface
    {
        /**
         * Receives a copy of the design that carries the saved source and preview file paths.
         */
        public void onPreviewDesign(Design design);
        public LocalyticsSession getLocalyticsSession();
    }
    /**
     * The host activity as cast in onAttach; it stays null if the cast fails, because the
     * exception is only logged.
     */
    private DesignEditFragInterface mListener;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface throws ClassCastException here; it is
            // logged and reported, not rethrown.
            mListener = (DesignEditFragInterface) activity;
        } catch (Exception e) {
            Log.e("cases", "DesignEditFragment onAttach", e);
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try {
            // The host is also expected to implement FragmentChangeInterface; if it does not, the
            // cast fails and only the title update is skipped.
            final FragmentChangeInterface containerActivity = (FragmentChangeInterface)getActivity();
            containerActivity.changeTitle("Customize");
        } catch (Exception e) {
            Log.e("cases", "DesignEditFragment onResume", e);
            Crashlytics.logException(e);
        }

        // Reports a view of this screen to analytics, and tags the same screen and an Edit event
        // in the session the host provides.
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(getActivity().getApplicationContext());
        Tracker tracker = googleAnalytics.getDefaultTracker();
        tracker.send(MapBuilder.createAppView()
                .set("&cd", "DesignEdit")
                .build());
        mListener.getLocalyticsSession().tagScreen("DesignEdit") ;
        mListener.getLocalyticsSession().tagEvent("Edit");

        // The gesture help screen is started on each resume while the setting asks for it; its
        // result is not handled in onActivityResult.
        if(Setting.isShowGestureHelp(getActivity()))
        {
            Intent i = new Intent(getActivity(), GestureHelpActivity.class);
            startActivityForResult(i, REQUEST_CODE_GESTURE_HELP);
        }

        // The warning starts hidden on every resume and appears again only after the size task
        // finishes and a zoom callback finds the image too small.
        showLowResolutionWarning(false);
        // The size task runs only when the design has a source; without one the zoom listener is
        // never registered.
        if (!StringUtils.isEmptyString(mDesign.getmSourceFileLocal()))
        {
            _imageSizeMonitorTask = new ImageSizeMonitorTask();
            _imageSizeMonitorTask.execute(mDesign.getmSourceFileLocal());
        }

        // Delivers a finish that completed while paused. The field is cleared first so the handoff
        // happens once, and the loading dialog is dismissed now that transactions are allowed. A
        // null source path shows the error toast instead of the preview.
        if (finishedThumbFilePaths != null) {
            String[] thumbFilePaths = finishedThumbFilePaths;
            finishedThumbFilePaths = null;
            showLoadingDialog(false);
            if (thumbFilePaths[0] == null) {
                Toast.makeText(getActivity(), SOURCE_NOT_SAVED_MESSAGE, Toast.LENGTH_LONG).show();
            } else {
                mListener.onPreviewDesign(getCurrentDesignCopy(thumbFilePaths[0], thumbFilePaths[1], thumbFilePaths[2]));
            }
        }
    }

    /** A local source as a Uri: a file or content Uri as it is, a plain path as a file Uri. */
    private static Uri localSourceUri(String imageUrl) {
        // A bare filesystem path becomes a file Uri, while strings starting with file or content
        // are parsed unchanged; both the onStart decoding and the finish task resolve local
        // sources through here.
        return imageUrl.startsWith("file") || imageUrl.startsWith("content")
                ? Uri.parse(imageUrl) : Uri.fromFile(new File(imageUrl));
    }

    /**
     * Either source argument may be null and is then left out of the bundle; onCreate applies url
     * after uri, so when both are given the url becomes the design's source.
     */
    public static DesignEditFragment newInstance(String uriString, String url,String deviceid)
    {
        DesignEditFragment fragment = new DesignEditFragment();

        Bundle b = new Bundle();
        if(uriString != null){
            b.putString("uri", uriString);
        }
        if(url != null){
            b.putString("url", url);
        }
        b.putString("deviceid", deviceid);

        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(DEBUGLOG)Log.d("cases", "DesignEditFragment onCreate");

        // Loaded before the device is resolved because the initial design price below depends on
        // it.
        productPriceJsonObj = Setting.getProductPriceJsonObject(getActivity());

        Bundle b = getArguments();
        String mUriString = b.getString("uri");
        String mUrl = b.getString("url");
        String mDeviceId = b.getString("deviceid");

        // A new design is built on every create; onCreateView later replaces it with the saved one
        // when the fragment is restored.
        mDesign = Design.newDesign();
        mDevice = Device.getDeviceById(mDeviceId);
        if(mDevice == null){
            Crashlytics.log(Log.ERROR, "cases", "DesignEditFragment deviceid error deviceid="+mDeviceId);
        }
        // Only the device id and name go into the design; the Device object itself stays in
        // mDevice.
        mDesign.setmDeviceId(mDevice.getId());
        mDesign.setmDeviceName(mDevice.getName());

        // Initial option for design
        ArrayList<String> optionValueList = new ArrayList<String>();
        // One default value per option name, in the device's option order;
        // onProductOptionBlockClick and updateOption rely on this same index order.
        for (int i=0; i<mDevice.getOptionArray().length; ++i) {
            optionValueList.add(ProductOptionActivity.getDefaultOptionValue(mDevice.getOptionArray()[i]));
        }
        mDesign.setmOptions(optionValueList);
        mDesign.setmPrice(mDevice.getPrice(productPriceJsonObj));

        if(mUriString != null){
            mDesign.setmSourceFileLocal(mUriString);
        }
        if(mUrl != null){
            mDesign.setmSourceFileLocal(mUrl);
        }

        // Uses the application context, so the loader is obtained independently of this activity
        // instance.
        imageLoader = ImageLoader.get(getActivity().getApplicationContext());
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // cancel(false) lets a running lookup finish but keeps onPostExecute from running, so a
        // cancelled task never registers the zoom listener; the next resume starts a fresh task.
        if(_imageSizeMonitorTask != null && _imageSizeMonitorTask.getStatus() != AsyncTask.Status.FINISHED && !_imageSizeMonitorTask.isCancelled()) {
            _imageSizeMonitorTask.cancel(false);
        }

        if (DEBUGLOG) Log.d("cases", "DesignEditFragment onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (DEBUGLOG) Log.d("cases", "DesignEditFragment onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (DEBUGLOG) Log.d("cases", "DesignEditFragment onDestroyView");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (DEBUGLOG) Log.d("cases", "DesignEditFragment onDestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The design's fields and a Design marker flag are written flat into the state bundle;
        // onCreateView checks that flag before rebuilding the design from it.
        if(mDesign != null){
            outState.putAll(mDesign.toBundle());
            outState.putBoolean("Design", true);
        }

        if (DEBUGLOG) Log.d("cases", "DesignEditFragment onSaveInstanceState");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (DEBUGLOG) Log.d("cases", "DesignEditFragment onCreateView");

        // Runs after onCreate, so the fresh design built there is overwritten with the saved one;
        // the device is not part of the saved state and still comes from the arguments.
        if(savedInstanceState != null ){
            if( savedInstanceState.getBoolean("Design", false) ){
                mDesign = Design.newDesign();
                mDesign.loadFromBundle(savedInstanceState);
                if(DEBUGLOG) Log.d("cases", "DesignEditFragment onCreateView design loaded");
            }
        }

        return inflater.inflate(R.layout.design_frag, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if(DEBUGLOG) Log.d("cases", "DesignEditFragment onActivityCreated");

        // Starts with the device's first shape mask; the shape screen can change it later through
        // updateShapeOption.
        designMaskMaskResId = mDevice.getFrameMaskMaskRes()[0];

        previewImageView = (TouchImageView)getView().findViewById(R.id.design_frag_image_preview);
        // Sets the frame, shadow, border and current shape mask on the preview; the finish task
        // repeats this exact call to restore the view after drawing the second preview.
        previewImageView.setFrameDrawableResource(
                true,
                mDevice.getFrameMaskRes(),
                mDevice.getShadowRes(),
                mDevice.getFrameBorderRes(),
                designMaskMaskResId,
               255,
               255,
               255);

        productTitleText = (TextView)getView().findViewById(R.id.design_frag_product_title);
        productDescriptionText = (TextView)getView().findViewById(R.id.design_frag_product_description);
        productFreeShippingImage = (ImageView)getView().findViewById(R.id.design_frag_product_freeshipping_icon);
        productInfoBlock = getView().findViewById(R.id.design_frag_buttons_info_block);
        productOptionBlock = getView().findViewById(R.id.design_frag_buttons_option_block);
        productShapeBlock = getView().findViewById(R.id.design_frag_buttons_shape_block);
        // Each block forwards to a private handler that starts a screen for result, while the
        // warning block opens the explanation dialog.
        productShapeBlock.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onProductShapeBlockClick();
            }
        });
        productInfoBlock.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onProductInfoBlockClick();
            }
        });
        productOptionBlock.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onProductOptionBlockClick();
            }
        });
        imageWarningViewBlock = getView().findViewById(R.id.design_frag_image_warning_block);
        imageWarningViewBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageWarningDialog();
            }
        });
        finishButton = (Button)getView().findViewById(R.id.design_frag_finish_btn);
        finishButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onFinishClick();
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (DEBUGLOG)Log.d("case", "DesignEditFragment onStart");

        if (clearDesignOnNextStart) {
            mDesign = Design.newDesign();
            clearDesignOnNextStart = false;
        }

        // Runs on every start, so the price, option text and source image are refreshed after
        // returning from any launched screen.
        initiateViewVisibility();
    }

    private void initiateViewVisibility()
    {
        // Nothing is filled in when no device was resolved.
        if ( mDevice != null )
        {
            productTitleText.setText(mDevice.getDisplaySalePrice(productPriceJsonObj, true));
            productDescriptionText.setText(mDesign.getmOptionString());
            // An empty option string shrinks the description to 2 sp, so the empty line takes
            // almost no height.
            if (mDesign.getmOptionString().isEmpty())
                productDescriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 2);

            // The free-shipping icon is shown only when the standard shipping price is exactly 0;
            // INVISIBLE keeps its space in the layout.
            productFreeShippingImage.setVisibility(mDevice.getStandardShipPrice(productPriceJsonObj) == 0 ? View.VISIBLE : View.INVISIBLE);

            if (!StringUtils.isEmptyString(mDesign.getmSourceFileLocal())) {
                String imageUrl = mDesign.getmSourceFileLocal();

                // Remote images load asynchronously through the image loader; local ones are
                // decoded here on the main thread at the configured pixel size, once, so that
                // later starts set the same bitmap and TouchImageView keeps the user's placement.
                if(imageUrl.startsWith("http"))
                {
                    imageLoader.displayImageFromUrlLater(
                            imageUrl,
                            getActivity(),
                            previewImageView,
                    		getResources().getInteger(R.integer.design_edit_frag_touchimage_pixel_size) );
                }
                else {
                    if (localSourceBitmap == null)
                        localSourceBitmap = BitmapUtils.decodeUri(
                            localSourceUri(imageUrl),
                            getActivity().getContentResolver(),
                    		getResources().getInteger(R.integer.design_edit_frag_touchimage_pixel_size));
                    previewImageView.setImageBitmap(localSourceBitmap);
                }

            }

            // The shape block is shown and enabled only for devices with shapes; otherwise it is
            // removed from the layout and disabled.
            if ( mDevice.hasShapes() ) {
                productShapeBlock.setVisibility(View.VISIBLE);
                productShapeBlock.setEnabled(true);
            } else {
                productShapeBlock.setVisibility(View.GONE);
                productShapeBlock.setEnabled(false);
            }

            // Options count as present when the device has option names or a variance manager,
            // because variances are also picked on the option screen.
            if  ( (mDevice.getOptionArray().length > 0) || (mDevice.getDeviceVarianceManager() != null) ) {
                productOptionBlock.setVisibility(View.VISIBLE);
                productOptionBlock.setEnabled(true);
            } else {
                productOptionBlock.setVisibility(View.GONE);
                productOptionBlock.setEnabled(false);
            }

        }
    }

    /**
     * Copies the design and points the copy at the saved files, so mDesign keeps the user's
     * original source location for further edits.
     */
    private Design getCurrentDesignCopy(String sourceFileCopyPath, String thumbOneCopyPath, String thumbTwoCopyPath) {
        Design copyDesign = mDesign.copyDesign();
        copyDesign.setmSourceFileLocal(sourceFileCopyPath);
        copyDesign.setmThumbFileOneLocal(thumbOneCopyPath);
        copyDesign.setmThumbFileTwoLocal(thumbTwoCopyPath);
        return copyDesign;
    }

    /**
     * Rebuilds the option list from result extras keyed by each option name, index for index with
     * the device's option array.
     */
    private void updateOption(Intent data)
    {
        ArrayList<String> optionValueList = new ArrayList<String>();
        for (int i=0; i<mDevice.getOptionArray().length; ++i) {
            if(data.hasExtra(mDevice.getOptionArray()[i])) {
                optionValueList.add(data.getStringExtra(mDevice.getOptionArray()[i]));
                // The two shirt colour options also recolour the preview at once: the colour name
                // is turned into an int and split into its red, green and blue parts.
                if(mDevice.getOptionArray()[i].equals("ProductOptionActivity.OptionRequestTshirtColorMale")
                   || mDevice.getOptionArray()[i].equals("ProductOptionActivity.OptionRequestTshirtColorFemale"))
                {
                    // preset the color of the TshirtColor as early as possible
                    String colorValue = data.getStringExtra(mDevice.getOptionArray()[i]);
                    Log.i("case", "update shirt to "+colorValue);
                    int colorInt = ProductOptionActivity.colorIntFromColorName(colorValue);
                    previewImageView.updateBackgroundColor(Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt));

                }

            } else {
                // fall back to defaut value if could not find option returned
                optionValueList.add(ProductOptionActivity.getDefaultOptionValue(mDevice.getOptionArray()[i]));
                // The missing option is reported, but the update goes on with the default value in
                // its slot.
                Crashlytics.log(Log.ERROR, "case", "DesignEditFragment updateOption cannot find mDevice.getOptionArray()[i] from returned data");
            }
        }
        // For devices with variances, the returned variance id is compared with the selected one;
        // only a change swaps the frame, price line, shipping icon, device name and design price.
        if ( mDevice.getDeviceVarianceManager() != null ) {
            String newSelectedVarianceDeviceId = data.getStringExtra("ProductOptionActivity.OptionVarianceValue");
            if ( !(mDevice.getDeviceVarianceManager().getSelectedDeviceVariance().getId().equals(newSelectedVarianceDeviceId)) ) {
                mDevice.getDeviceVarianceManager().setSelectedDeviceVarianceById(newSelectedVarianceDeviceId);

                // TouchImageView needs the new variance's frame and mask resources
                previewImageView.updateFrameRes(mDevice.getFrameMaskRes(), mDevice.getFrameMaskMaskRes()[0]);
                productTitleText.setText(mDevice.getDisplaySalePrice(productPriceJsonObj, true));
                productFreeShippingImage.setVisibility(mDevice.getStandardShipPrice(productPriceJsonObj) == 0 ? View.VISIBLE : View.INVISIBLE);
                mDesign.setmDeviceName(mDevice.getName());
                // update mDesign's price accordingly
                mDesign.setmPrice(mDevice.getPrice(productPriceJsonObj));
            }
        }
        // Options are stored after any variance change, and the description is then refreshed from
        // the stored list.
        mDesign.setmOptions(optionValueList);

        productDescriptionText.setText(mDesign.getmOptionString());
    }

    private void updateShapeOption(Intent data) {
        // The chosen mask resource comes back under the same key it was sent with; a missing extra
        // yields 0.
        designMaskMaskResId = data.getIntExtra("ProductShapeOptionActivity.OptionShapeRequestCurrentShape", 0);
        previewImageView.updateFrameRes(mDevice.getFrameMaskRes(), designMaskMaskResId);
    }

    private void onProductInfoBlockClick(){
        Intent i = new Intent(getActivity(), ProductInfoActivity.class);
        // The info screen's result is not read, so returning from it only triggers the normal
        // start and resume refresh.
        i.putExtra("ProductInfoActivity.INFO_URL", mDevice.getProductDetailsUrl());
        startActivityForResult(i, REQUEST_CODE_PRODUCT_INFO);
    }

    private void onProductOptionBlockClick(){
        Intent intent = new Intent(getActivity(), ProductOptionActivity.class);
        // Current values are sent under each option name, so the option screen opens with them; a
        // device with no options sends a none marker with an empty value instead.
        if (mDevice.getOptionArray().length > 0) {
            for (int i=0; i<mDevice.getOptionArray().length; ++i) {
                intent.putExtra(mDevice.getOptionArray()[i], mDesign.getmOptions().get(i));
            }
        } else {
            intent.putExtra("ProductOptionActivity.OptionRequestNone", "");
        }
        // Devices with variances also send the parent device id and the selected variance id,
        // which updateOption compares against on return.
        if ( mDevice.getDeviceVarianceManager() != null ) {
            intent.putExtra( "ProductOptionActivity.OptionVarianceDEVICEID", mDevice.getId() );
            intent.putExtra( "ProductOptionActivity.OptionVarianceValue", mDevice.getDeviceVarianceManager().getSelectedDeviceVariance().getId() );
        }

        startActivityForResult(intent, REQUEST_CODE_PRODUCT_OPTION);
    }

    private void onProductShapeBlockClick() {
        Intent intent = new Intent(getActivity(), ProductShapeOptionActivity.class);
        intent.putExtra("ProductShapeOptionActivity.OptionShapeRequestDeviceId", mDevice.getId());
        intent.putExtra("ProductShapeOptionActivity.OptionShapeRequestCurrentShape", designMaskMaskResId);

        startActivityForResult(intent, REQUEST_CODE_PRODUCT_SHAPE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results other than RESULT_OK, and the info and gesture help codes, leave the design
        // unchanged.
        if(requestCode == REQUEST_CODE_PRODUCT_OPTION){
            if(resultCode == Activity.RESULT_OK){
                updateOption(data);
            }
        }else if ( requestCode == REQUEST_CODE_PRODUCT_SHAPE ) {
            if (resultCode == Activity.RESULT_OK) {
                updateShapeOption(data);
            }
        }
    }

    private void onFinishClick()
    {
        // Stores a copy of the view's matrix, so later changes to the view matrix, such as the
        // second-preview transform, do not alter the saved placement.
        mDesign.setmMatrix(new Matrix(previewImageView.getImageMatrix()));

        // All three target paths are worked out on the main thread from the design's local id,
        // then passed to the task as source, first preview, second preview, in that order.
        final String localPreviewOnePath = FileUtils.getFilePathForPreviewOne(getActivity(), mDesign.getmDesignIdLocal(), true);
        final String localPreviewTwoPath = FileUtils.getFilePathForPreviewTwo(getActivity(), mDesign.getmDesignIdLocal(), true);
        final String sourcePath = FileUtils.getFilePathForSource(getActivity(), mDesign.getmDesignIdLocal(), mDesign.getmSourceFileLocal(), true);

        AsyncTask<String,Integer,String[]> task = new AsyncTask<String,Integer,String[]>() {
            @Override
            protected String[] doInBackground(String... urls) {

                // The result array keeps that order; an entry is replaced only when there is no
                // second preview or the source copy fails.
                String[] thumbFilePaths = new String[3];
                thumbFilePaths[0] = urls[0];
                thumbFilePaths[1] = urls[1];
                thumbFilePaths[2] = urls[2];


                Activity currentParentActivity = getActivity();

                // saving the first preview in requested local file thumbFilePaths[1]
                previewImageView.savePreviewToFile(thumbFilePaths[1]);

                // saving the 2nd preview if needed to a different file thumbFilePaths[2]
                boolean hasSecondPreview = mDevice.hasSecondPreview();
                if( hasSecondPreview ) {
                    // Switches the view to the second frame before saving; the first frame and the
                    // user's matrix are set back after.
                    previewImageView.setFrameDrawableResource(
                            true,
                            mDevice.getSecondFrameMaskRes(),
                            0,
                            0,
                            0,
                    		255,
                    		255,
                    		255);
                    int width = previewImageView.getWidth();
                    Display display = currentParentActivity.getWindowManager().getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    if (DEBUGLOG) Log.i("cases", "DesignEditFragment:preview image width =" + width + "density is "+ metrics.density);

                    // The device's second-frame points are scaled by view width / 600 through
                    // BitmapUtils.getScalarArray; for example, a view 900 pixels wide gives 900 /
                    // 600 = 1.5.
                    final float originalPreviewWidth = 600f;
                    float scale = width/originalPreviewWidth;
                    float[] src = mDevice.getSecondTransformPoints()[0];
                    float[] dest = mDevice.getSecondTransformPoints()[1];
                    Matrix frameChangeMatrix = new Matrix();
                    // setPolyToPoly with 4 points maps the source quadrilateral onto the
                    // destination one, a perspective mapping; its boolean result is only logged.
                    boolean ptop = frameChangeMatrix.setPolyToPoly(
                            BitmapUtils.getScalarArray(src, scale), 0,
                            BitmapUtils.getScalarArray(dest, scale), 0,
                            4);
                    if (DEBUGLOG) Log.i("cases", "DesignEditFragment polyToPoly is "+ptop+frameChangeMatrix);

                    // The mapping is appended after the user's placement on the view's own matrix,
                    // so the second preview shows the picture as placed in the second frame.
                    previewImageView.getImageMatrix().postConcat(frameChangeMatrix);
                    previewImageView.savePreviewToFile(thumbFilePaths[2]);
                    previewImageView.setFrameDrawableResource(
                            true,
                            mDevice.getFrameMaskRes(),
                            mDevice.getShadowRes(),
                            mDevice.getFrameBorderRes(),
                            designMaskMaskResId,
                            255,
                            255,
                            255);
                    // Puts back the stored copy of the user's matrix, which undoes the
                    // second-frame transform.
                    previewImageView.getImageMatrix().set(mDesign.getmMatrix());
                }
                else { // copy [1] > [2] if no second preview (since returning needs both)
                    thumbFilePaths[2] = thumbFilePaths[1];
                }


                // save the source image in local as requested file name thumbFilePaths[0]; a
                // source that could not be saved leaves thumbFilePaths[0] null
                boolean sourceSaved = false;
                // Remote sources are copied from the image loader's cache file; a source missing
                // from the cache is logged and counts as not saved.
                if (mDesign.getmSourceFileLocal().toLowerCase(Locale.US).startsWith("http")) {
                    File sourceCacheFile = imageLoader.getFileFromCacheIfExisting(mDesign.getmSourceFileLocal());
                    if( sourceCacheFile != null ) {
                        sourceSaved = FileUtils.copyFile(sourceCacheFile.getAbsolutePath(), urls[0]);
                    }
                    else {
                        Log.e("cases", "Error...sourcefile not found..");
                    }
                }
                else
                {
                    // Local sources are written through the content resolver to the requested
                    // source path.
                    String imageUrl = mDesign.getmSourceFileLocal();
                    sourceSaved = BitmapUtils.saveUriInFile(
                            localSourceUri(imageUrl),
                            currentParentActivity.getContentResolver(),
                            urls[0]);
                }
                if (!sourceSaved) {
                    thumbFilePaths[0] = null;
                }


                return thumbFilePaths;
            }

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the main thread before the background work starts, so the
                // blocking dialog is up while the files are written.
                showLoadingDialog(true);
            }

            @Override
            protected void onPostExecute(String[] thumbFilePaths) {
                // Fragment transactions throw once the activity state is saved, so a finish that
                // ends while this screen is paused is passed on in onResume.
                if (!isResumed()) {
                    finishedThumbFilePaths = thumbFilePaths;
                    return;
                }
                showLoadingDialog(false);
                if (thumbFilePaths[0] == null) {
                    Toast.makeText(getActivity(), SOURCE_NOT_SAVED_MESSAGE, Toast.LENGTH_LONG).show();
                    return;
                }
                // pass a modified copy of design variable (by saving mMatrix and current)
                // mDesign in this fragment should not change
                mListener.onPreviewDesign(getCurrentDesignCopy(thumbFilePaths[0], thumbFilePaths[1], thumbFilePaths[2]));
            }
        };

        task.execute(sourcePath, localPreviewOnePath, localPreviewTwoPath);
    }

    public void showLoadingDialog(boolean isShown){
        if(isShown){
            // Any dialog under the same tag is removed in the same transaction, so at most one
            // loading dialog is shown; DialogFragment.show commits that transaction.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("loadingdialog");
            if (prev != null) {
                ft.remove(prev);
            }

            DialogFragment df = LoadingDialogFragment.newInstance("", LoadingDialogFragment.MODE_INFINITE);

            df.show(ft, "loadingdialog");
        }else{
            // Hiding commits a transaction that removes the tagged dialog, which is why
            // onPostExecute waits until the fragment is resumed before calling this.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("loadingdialog");

            if (prev != null) {
                ft.remove(prev);
            }
            ft.commit();
        }
    }

    public void showImageWarningDialog(){
        // Opens the upscaling warning and records an ImageWarning event each time the block is
        // tapped.
        WarningDialogFragment imageWarningDialog = WarningDialogFragment.newInstance("Image has been made larger than original size and may be blurry or pixelated when your product is produced.");
        imageWarningDialog.show(getFragmentManager(), "imageWarningDialog");
        mListener.getLocalyticsSession().tagEvent("ImageWarning");}

    private void showLowResolutionWarning(boolean show)
    {
        // Keeps the flag and the block's visibility in step; GONE frees the block's space while it
        // is hidden.
        this._lowResolution = show;
        imageWarningViewBlock.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up the source picture's native size off the main thread, using the image loader for
     * http sources and the content resolver for file, content or bare paths.
     */
    private class ImageSizeMonitorTask extends AsyncTask<String,Void,Rect>
    {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Rect result) {
            // A null result is stored as well and the listener is still registered; onImageZoomed
            // then only logs.
            _sourceImageNativeSize = result;
            // zoom callbacks are only listened to once the native size is known
            previewImageView.setTouchImageViewZoomListener(DesignEditFragment.this);
        }
        @Override
        protected Rect doInBackground(String... params) {
            String imageUrl = params[0];
            Rect imageSizeRect = null;
            if(imageUrl.startsWith("http"))
            {
                // Remote sources are measured through the image loader rather than the content
                // resolver.
                imageSizeRect = imageLoader.getImageNativeSizeFromFile(imageUrl);
            }
            else if( imageUrl.startsWith("file") || imageUrl.startsWith("content") )
            {
                imageSizeRect = BitmapUtils.getImageNativeSizeFromUri(
                        Uri.parse(imageUrl),
                        getActivity().getContentResolver());
            }
            else {
                imageSizeRect = BitmapUtils.getImageNativeSizeFromUri(
                        Uri.fromFile(new File(imageUrl)),
                        getActivity().getContentResolver());
            }

            // A null size is only logged here; onImageZoomed deals with it.
            if (imageSizeRect == null) {
                Log.w("case", "DesignEditFragment-ImageSizeMonitorTask imageSizeRect is null for "+imageUrl);
            }else
            {
                if (DEBUGLOG)Log.i("case", "DesignEditFragment-ImageSizeMonitorTask" +
                                           " imageSizeRect is "+imageSizeRect.width()+"x"+imageSizeRect.height()+
                                            " for "+imageUrl);
            }

            return imageSizeRect;
        }
    }

    /**
     * Receives the view's size and the on-screen size of the scaled source after a zoom, then
     * shows or hides the low-resolution warning.
     */
    @Override
    public void onImageZoomed( final Rect touchImageViewSize, final Rect scaledSourceImageSize )
    {
        if ( touchImageViewSize == null || scaledSourceImageSize == null
             || _sourceImageNativeSize == null) {
            Log.w("case", "DesignEditFragment-onImageZoomed: at least 1 of 3 size is null");
        }else{
            if (DEBUGLOG)Log.i("case", "DesignEditFragment-onImageZoomed touchImageView is "+touchImageViewSize.width()+"x"+touchImageViewSize.height() );
            if (DEBUGLOG)Log.i("case", "DesignEditFragment-onImageZoomed scaledSourceImage is "+scaledSourceImageSize.width()+"x"+scaledSourceImageSize.height() );

            // Estimates how many native source pixels span the view's width: native width × view
            // width ÷ scaled width. For example, 3000 × 600 ÷ 1800 = 1000.
            float currentEffectiveSize = (float) (_sourceImageNativeSize.width() * touchImageViewSize.width()) / scaledSourceImageSize.width();
            if (DEBUGLOG)Log.i("case", "currentEffectiveSize is "+ currentEffectiveSize);

            // A value below the device's minimal size counts as too low: with a minimal size of
            // 1200, the 1000 above shows the warning, and zooming out until the value reaches 1200
            // or more hides it again.
            boolean currentTooLow = (currentEffectiveSize) < mDevice.getMinimalSize() ? true : false;

            // The warning changes only on a transition, so repeated zooms that stay in the same
            // state do not touch the view.
            if(currentTooLow && !_lowResolution)
            {
                showLowResolutionWarning(true);
            }
            else if(!currentTooLow && _lowResolution)
            {
                showLowResolutionWarning(false);
            }

        }

    }

}
