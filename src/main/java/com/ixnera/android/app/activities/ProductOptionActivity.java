/*
 * Lets the user pick product options (print finish, T-shirt size, T-shirt color, tile frame color,
 * or a device variant) and hands the picks back to the caller in a result Intent. onCreate reads
 * the launching Intent, and each recognized extra turns on its own picker through enableOption,
 * with the extra's value as the preselected choice, so only the requested pickers appear. The
 * picker fields stay null unless enabled, and saveOptions uses those nulls to decide which extras
 * go into the result. Spinner choices come from the static option lists at the bottom. The variant
 * grid is driven by a Device list and a selected id that VarianceAdapter shares with the activity.
 */
package com.ixnera.android.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.localytics.android.LocalyticsSession;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.domain.Device;
import com.ixnera.android.app.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Results are delivered through setResult, so they reach the launcher only when it started this
 * activity for a result.
 */
public class ProductOptionActivity extends Activity implements View.OnClickListener {

    public static final String OPTION_REQUEST_NONE = "ProductOptionActivity.OptionRequestNone";
    /**
     * Each key is used three ways: as the request extra name, as the optionType passed to
     * enableOption, and as the result extra name.
     */
    public static final String OPTION_REQUEST_FINISH = "ProductOptionActivity.OptionRequestFinish";
    public static final String OPTION_REQUEST_TSHIRT_SIZE = "ProductOptionActivity.OptionRequestTshirtSize";
    public static final String OPTION_REQUEST_TSHIRT_COLOR_MALE = "ProductOptionActivity.OptionRequestTshirtColorMale";
    public static final String OPTION_REQUEST_TSHIRT_COLOR_FEMALE = "ProductOptionActivity.OptionRequestTshirtColorFemale";
    public static final String OPTION_REQUEST_TILE_FRAME_COLOR = "ProductOptionActivity.OptionRequestTileFrameColor";
    /**
     * Carries the parent device's id, not the chosen variant. It is honored only together with
     * OPTION_REQUEST_VARIANCE_VALUE, and saveOptions never writes it into the result.
     */
    public static final String OPTION_REQUEST_VARIANCE_DEVICEID = "ProductOptionActivity.OptionVarianceDEVICEID";

    /**
     * Carries the preselected variant device id in, and after save carries the chosen variant id
     * out.
     */
    public static final String OPTION_REQUEST_VARIANCE_VALUE = "ProductOptionActivity.OptionVarianceValue";

    /**
     * Gates the Log.i calls in saveOptions.
     */
    private static final boolean DEBUGLOG = Setting.ALL_LOG;

    /**
     * Each picker field stays null until enableOption shows it, and saveOptions treats null as
     * "not requested". The two color requests share spinnerTshirtColor.
     */
    private Spinner spinnerFinishType;
    private Spinner spinnerTshirtSize;
    private Spinner spinnerTshirtColor;
    private Spinner spinnerFrameColor;
    private TextView varianceTextView;
    private GridView varianceGridView;
    /**
     * Variants of the parent device. VarianceAdapter reads this field directly as its data, so it
     * must be set before the adapter is attached.
     */
    private ArrayList<Device> varianceDeviceList;
    /**
     * Id of the highlighted variant. It starts as the intent value, is replaced on each grid tap,
     * and is compared against every cell in VarianceAdapter.getView.
     */
    private String selectedVarianceDeviceId;
    private VarianceAdapter adapter;
    private LocalyticsSession localyticsSession;

    @SuppressWarnings("static-access")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait only when the portrait_only resource is true, so other
        // layouts keep their default orientation behavior.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The layout has to be set before the enableOption calls below, because they look up their
        // labels and pickers in it.
        setContentView(R.layout.product_option_view);
        Button cancelBtn = (Button) findViewById(R.id.product_option_view_cancel_btn);
        Button saveBtn = (Button) findViewById(R.id.product_option_view_save_btn);
        cancelBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);

        // The checks are independent, so a caller may request several pickers at once, and any key
        // missing from the intent leaves its picker hidden.
        if (getIntent().hasExtra(OPTION_REQUEST_FINISH)) {
            enableOption(OPTION_REQUEST_FINISH,getIntent().getStringExtra(OPTION_REQUEST_FINISH));
        }
        if (getIntent().hasExtra(OPTION_REQUEST_TSHIRT_SIZE)) {
            enableOption(OPTION_REQUEST_TSHIRT_SIZE,getIntent().getStringExtra(OPTION_REQUEST_TSHIRT_SIZE));
        }
        // Male and female color requests use the same spinner, so if both keys are present the
        // female list, bound second, replaces the male one.
        if (getIntent().hasExtra(OPTION_REQUEST_TSHIRT_COLOR_MALE)) {
            enableOption(OPTION_REQUEST_TSHIRT_COLOR_MALE,getIntent().getStringExtra(OPTION_REQUEST_TSHIRT_COLOR_MALE));
        }
        if (getIntent().hasExtra(OPTION_REQUEST_TSHIRT_COLOR_FEMALE)) {
            enableOption(OPTION_REQUEST_TSHIRT_COLOR_FEMALE,getIntent().getStringExtra(OPTION_REQUEST_TSHIRT_COLOR_FEMALE));
        }
        if (getIntent().hasExtra(OPTION_REQUEST_TILE_FRAME_COLOR)) {
            enableOption(OPTION_REQUEST_TILE_FRAME_COLOR,getIntent().getStringExtra(OPTION_REQUEST_TILE_FRAME_COLOR));
        }
        // The variant grid is shown only when both the parent device id and the preselected value
        // are supplied; either one alone is ignored.
        if (getIntent().hasExtra(OPTION_REQUEST_VARIANCE_DEVICEID) &&
                getIntent().hasExtra(OPTION_REQUEST_VARIANCE_VALUE)) {
            enableOption(OPTION_REQUEST_VARIANCE_DEVICEID,
                            getIntent().getStringExtra(OPTION_REQUEST_VARIANCE_DEVICEID),
                            getIntent().getStringExtra(OPTION_REQUEST_VARIANCE_VALUE) );
        }

        //Localytics
        localyticsSession = new LocalyticsSession(this.getApplicationContext());
        // The session is opened here and again in onResume, then closed and uploaded in onPause.
        localyticsSession.open();
        localyticsSession.tagScreen("ProductOptionActivity");
        localyticsSession.upload();
    }

    /**
     * Sends one Google Analytics app-view hit per start; the "&cd" field carries the screen name,
     * set here to the class's simple name.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Google Analytics
        GoogleAnalytics.getInstance(getApplicationContext()).getDefaultTracker().send(
                MapBuilder.createAppView()
                        .set("&cd", ProductOptionActivity.class.getSimpleName()).build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens the session that onPause closed, so each return to the foreground resumes
        // tagging.
        localyticsSession.open();
    }

    @Override
    public void onPause() {
        // Closes the session and then uploads, every time the activity leaves the foreground.
        localyticsSession.close();
        localyticsSession.upload();
        super.onPause();
    }

    @SuppressWarnings("static-access")
    @Override
    public void onClick(View v) {

        // Cancel finishes with RESULT_CANCELED and no data Intent, whereas Save goes through
        // saveOptions, which always finishes with RESULT_OK.
        if (v.getId() == R.id.product_option_view_cancel_btn) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (v.getId() == R.id.product_option_view_save_btn) {
            saveOptions();
        }
    }

    /**
     * Handles only the variance type; any other optionType does nothing. optionParent is a device
     * id resolved with Device.getDeviceById, and that device's variance manager supplies both the
     * label text and the list of variant devices shown in the grid.
     */
    private void enableOption(String optionType,String optionParent,String selectedValue) {
        if (optionType.equals(OPTION_REQUEST_VARIANCE_DEVICEID)) {
            varianceTextView = (TextView)findViewById(R.id.product_option_view_variance_text);
            varianceGridView  = (GridView)findViewById(R.id.product_option_view_variance_gridview);

            // A null device from this lookup would throw on the next line, so callers must pass an
            // id that Device knows.
            Device parentDevice = Device.getDeviceById(optionParent);
            //set label title text
            varianceTextView.setText(parentDevice.getDeviceVarianceManager().getVarianceName());
            varianceTextView.setVisibility(View.VISIBLE);

            //set gridview items
            this.varianceDeviceList = parentDevice.getDeviceVarianceManager().getDeviceVarianceList();
            //default selected item
            this.selectedVarianceDeviceId = selectedValue;
            // The adapter is created only after varianceDeviceList and selectedVarianceDeviceId
            // are assigned, because getCount and getView read those fields.
            this.adapter = new VarianceAdapter(this);
            this.varianceGridView.setAdapter(this.adapter);

            this.varianceGridView.setVisibility(View.VISIBLE);

            //set click handler
            this.varianceGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v,int position, long id) {

                    // Stores the tapped device's id, then notifyDataSetChanged redraws the cells
                    // so the green highlight moves from the old choice to the new one.
                    selectedVarianceDeviceId = ((Device)adapter.getItem(position)).getId();
                    adapter.notifyDataSetChanged();

                }
            });
        }
    }

    /**
     * Shows the label and spinner for one option, binds that option's static list and preselects
     * the index that getIndexOfOptionValue finds for selectedValue. Finish and size use the
     * platform spinner layouts with plain strings; the color pickers use
     * OptiomWithImageSpinnerArrayAdapter to show a thumbnail beside each name. An unknown
     * optionType shows nothing.
     */
    @SuppressWarnings({ "static-access", "unchecked" })
    private void enableOption(String optionType,String selectedValue) {

        if (optionType.equals(OPTION_REQUEST_FINISH)) {
            findViewById(R.id.product_option_view_finishtype_text).setVisibility(View.VISIBLE);
            spinnerFinishType = (Spinner) findViewById(R.id.product_option_view_finishtype_spinner);
            spinnerFinishType.setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                    this.FinishOption);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerFinishType.setAdapter(adapter);
            // setSelection runs after setAdapter so the index refers to the list just bound.
            spinnerFinishType.setSelection(getIndexOfOptionValue(optionType, selectedValue));
        } else if (optionType.equals(OPTION_REQUEST_TSHIRT_SIZE)) {
            findViewById(R.id.product_option_view_tshirtsize_text).setVisibility(View.VISIBLE);
            spinnerTshirtSize = (Spinner) findViewById(R.id.product_option_view_tshirtsize_spinner);
            spinnerTshirtSize.setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                    this.TshirtSizeOption);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerTshirtSize.setAdapter(adapter);
            spinnerTshirtSize.setSelection(getIndexOfOptionValue(optionType, selectedValue));
        } else if (optionType.equals(OPTION_REQUEST_TSHIRT_COLOR_MALE)) {
            findViewById(R.id.product_option_view_tshirtcolor_text).setVisibility(View.VISIBLE);
            spinnerTshirtColor = (Spinner) findViewById(R.id.product_option_view_tshirtcolor_spinner);
            spinnerTshirtColor.setVisibility(View.VISIBLE);
            // The male list has 29 colors and the female list has 27; only the female list has
            // Lavender and Turquoise, and only the male list has Butter, Coral, Light Pink and
            // Purple.
            OptiomWithImageSpinnerArrayAdapter tshirtColorAdapter = new OptiomWithImageSpinnerArrayAdapter(this,
                    R.layout.spinner_item_option_with_image, this.MaleShirtColorOption);
            spinnerTshirtColor.setAdapter(tshirtColorAdapter);
            spinnerTshirtColor.setSelection(getIndexOfOptionValue(optionType, selectedValue));
        } else if (optionType.equals(OPTION_REQUEST_TSHIRT_COLOR_FEMALE)) {
            findViewById(R.id.product_option_view_tshirtcolor_text).setVisibility(View.VISIBLE);
            spinnerTshirtColor = (Spinner) findViewById(R.id.product_option_view_tshirtcolor_spinner);
            spinnerTshirtColor.setVisibility(View.VISIBLE);
            OptiomWithImageSpinnerArrayAdapter tshirtColorAdapter = new OptiomWithImageSpinnerArrayAdapter(this,
                    R.layout.spinner_item_option_with_image, this.FemaleShirtColorOption);
            spinnerTshirtColor.setAdapter(tshirtColorAdapter);
            spinnerTshirtColor.setSelection(getIndexOfOptionValue(optionType, selectedValue));
        } else if (optionType.equals(OPTION_REQUEST_TILE_FRAME_COLOR)) {
            findViewById(R.id.product_option_view_framecolor_text).setVisibility(View.VISIBLE);
            spinnerFrameColor = (Spinner) findViewById(R.id.product_option_view_framecolor_spinner);
            spinnerFrameColor.setVisibility(View.VISIBLE);
            OptiomWithImageSpinnerArrayAdapter frameColorAdapter = new OptiomWithImageSpinnerArrayAdapter(this,
                    R.layout.spinner_item_option_with_image, this.TileFrameColorOption);
            spinnerFrameColor.setAdapter(frameColorAdapter);
            spinnerFrameColor.setSelection(getIndexOfOptionValue(optionType, selectedValue));
        }
    }

    /**
     * Builds the result Intent only from pickers that were enabled. Spinner values are read as
     * getSelectedItem().toString(). For color spinners that is OptionWithImage.toString, which
     * gives the plain name, so a pick of Forest is returned as "Forest", not as an object.
     */
    private void saveOptions() {
        Intent data = new Intent();
        if (this.spinnerFinishType != null) {
            if (DEBUGLOG) {
                Log.i("case", "ProductOptionActivity finish=" + this.spinnerFinishType.getSelectedItem().toString());
            }
            data.putExtra(OPTION_REQUEST_FINISH, this.spinnerFinishType.getSelectedItem().toString());
        }
        if (this.spinnerTshirtSize != null) {
            if (DEBUGLOG) {
                Log.i("case", "ProductOptionActivity tshirt-size=" + this.spinnerTshirtSize.getSelectedItem().toString());
            }
            data.putExtra(OPTION_REQUEST_TSHIRT_SIZE, this.spinnerTshirtSize.getSelectedItem().toString());
        }
        if (this.spinnerTshirtColor != null) {
            if (DEBUGLOG) {
                Log.i("case", "ProductOptionActivity tshirt-color=" + this.spinnerTshirtColor.getSelectedItem().toString());
            }
            // A single spinner serves both color lists, so the pick is stored under both the male
            // and the female key, whichever one opened the picker.
            data.putExtra(OPTION_REQUEST_TSHIRT_COLOR_MALE, this.spinnerTshirtColor.getSelectedItem().toString());
            data.putExtra(OPTION_REQUEST_TSHIRT_COLOR_FEMALE, this.spinnerTshirtColor.getSelectedItem().toString());
        }
        if (this.spinnerFrameColor != null) {
            if (DEBUGLOG) {
                Log.i("case", "ProductOptionActivity frame-color=" + this.spinnerFrameColor.getSelectedItem().toString());
            }
            data.putExtra(OPTION_REQUEST_TILE_FRAME_COLOR, this.spinnerFrameColor.getSelectedItem().toString());
        }
        // Gated on the grid field, which is set only when the variance picker was enabled. The
        // value is the last tapped id, or the preselected one if nothing was tapped.
        if (this.varianceGridView != null) {
            if (DEBUGLOG) {
                Log.i("case", "ProductOptionActivity selected variance deviceid=" + this.selectedVarianceDeviceId);
            }
            data.putExtra(OPTION_REQUEST_VARIANCE_VALUE,this.selectedVarianceDeviceId);
        }
        // Always returns RESULT_OK, even when no picker was enabled and the Intent carries no
        // extras.
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Maps a color name to an opaque RGB int. Matching is exact and case-sensitive. Null and any
     * unlisted name both give white, 255,255,255. "Forest" and "Forest Green" map to the same
     * value, 22,70,75, and the lists' "Ashgrey" maps like "Ash Grey".
     */
    public static int colorIntFromColorName(String colorName) {
        if (colorName == null) {
            return Color.rgb(255, 255, 255);
        } else if (colorName.equals("Aqua")) {
            return Color.rgb(69, 187, 217);
        } else if (colorName.equals("Asphalt")) {
            return Color.rgb(53, 48, 71);
        } else if (colorName.equals("Black")) {
            return Color.rgb(15, 15, 15);
        } else if (colorName.equals("Cranberry")) {
            return Color.rgb(154, 0, 50);
        } else if (colorName.equals("Creme")) {
            return Color.rgb(255, 243, 210);
        } else if (colorName.equals("Kelly Green")) {
            return Color.rgb(16, 130, 67);
        } else if (colorName.equals("Lemon")) {
            return Color.rgb(254, 255, 148);
        } else if (colorName.equals("Red")) {
            return Color.rgb(216, 4, 32);
        } else if (colorName.equals("Slate")) {
            return Color.rgb(157, 155, 175);
        } else if (colorName.equals("Teal")) {
            return Color.rgb(0, 144, 194);
        } else if (colorName.equals("White")) {
            // White is 254,254,254, one step off the 255,255,255 fallback, so a listed White
            // yields a different int than an unknown name.
            return Color.rgb(254, 254, 254);
        } else if (colorName.equals("Forest Green")) {
            return Color.rgb(22, 70, 75);
        } else if (colorName.equals("Gold")) {
            return Color.rgb(253, 180, 0);
        } else if (colorName.equals("Heather Grey")) {
            return Color.rgb(176, 176, 178);
        } else if (colorName.equals("Olive")) {
            return Color.rgb(62, 76, 56);
        } else if (colorName.equals("Brown")) {
            return Color.rgb(76, 39, 17);
        } else if (colorName.equals("Forest")) {
            return Color.rgb(22, 70, 75);
        } else if (colorName.equals("Eggplant")) {
            return Color.rgb(85, 42, 94);
        } else if (colorName.equals("Navy")) {
            return Color.rgb(9, 22, 78);
        } else if (colorName.equals("Purple")) {
            return Color.rgb(79, 65, 143);
        } else if (colorName.equals("Lapis")) {
            return Color.rgb(36, 55, 127);
        } else if (colorName.equals("Grass")) {
            return Color.rgb(86, 175, 78);
        } else if (colorName.equals("Truffle")) {
            return Color.rgb(109, 51, 58);
        } else if (colorName.equals("Mint")) {
            return Color.rgb(76, 196, 164);
        } else if (colorName.equals("Light Aqua")) {
            return Color.rgb(133, 217, 212);
        } else if (colorName.equals("Butter")) {
            return Color.rgb(255, 241, 195);
        } else if (colorName.equals("Light Blue")) {
            return Color.rgb(190, 216, 238);
        } else if (colorName.equals("Royal Blue")) {
            return Color.rgb(10, 42, 143);
        } else if (colorName.equals("Orange")) {
            return Color.rgb(241, 76, 0);
        } else if (colorName.equals("Light Pink")) {
            return Color.rgb(253, 238, 223);
        } else if (colorName.equals("Raspberry")) {
            return Color.rgb(190, 0, 121);
        } else if (colorName.equals("Coral")) {
            return Color.rgb(255, 91, 94);
        } else if (colorName.equals("Fuchsia")) {
            return Color.rgb(244, 31, 145);
        } else if (colorName.equals("Sea Foam")) {
            return Color.rgb(206, 229, 227);
        } else if (colorName.equals("Ash Grey") || colorName.equals("Ashgrey")) {
            return Color.rgb(219, 219, 219);
        } else if (colorName.equals("Lavender")) {
            return Color.rgb(191, 176, 216);
        } else if (colorName.equals("Turquoise")) {
            return Color.rgb(0, 208, 211);
        }
        // Names that match no branch end here, for example the frame names "Cherry Wood Frame" and
        // "Pecan Wood Frame", which give white.
        return Color.rgb(255, 255, 255);
    }

    /**
     * Returns the first entry for finish ("Matte Finish") and frame color ("Cherry Wood Frame"),
     * fixed strings for shirt color and size, and "" for any other key, the variance keys
     * included. A null option throws NullPointerException, because equals is called on it.
     */
    public static String getDefaultOptionValue(String option) {
        if (option.equals(OPTION_REQUEST_FINISH)) {
            return FinishOption.get(0);
        } else if (option.equals(OPTION_REQUEST_TSHIRT_COLOR_FEMALE) || option.equals(OPTION_REQUEST_TSHIRT_COLOR_MALE)) {
            // "White" and "Size M" are literals rather than list lookups. They equal entries in
            // the color and size lists, so keep them in step if those lists change.
            return "White";
        } else if (option.equals(OPTION_REQUEST_TSHIRT_SIZE)) {
            return "Size M";
        } else if (option.equals(OPTION_REQUEST_TILE_FRAME_COLOR)) {
            return TileFrameColorOption.get(0).getStringValue();
        }
        return "";
    }

    @SuppressWarnings("static-access")
    private int getIndexOfOptionValue(String optionName, String optionValue) {
        if (optionName.equals(this.OPTION_REQUEST_FINISH)) {
            return StringUtils.getIndexFromList(this.FinishOption, optionValue);
        } else if (optionName.equals(this.OPTION_REQUEST_TSHIRT_COLOR_FEMALE)) {
            return StringUtils.getIndexFromList(this.FemaleShirtColorOption, optionValue);
        } else if (optionName.equals(this.OPTION_REQUEST_TSHIRT_COLOR_MALE)) {
            return StringUtils.getIndexFromList(this.MaleShirtColorOption, optionValue);
        } else if (optionName.equals(this.OPTION_REQUEST_TSHIRT_SIZE)) {
            return StringUtils.getIndexFromList(this.TshirtSizeOption, optionValue);
        } else if (optionName.equals(OPTION_REQUEST_TILE_FRAME_COLOR)) {
            return StringUtils.getIndexFromList(this.TileFrameColorOption, optionValue);
        }
        return 0;
    }

    /**
     * Spinner adapter for OptionWithImage items. The closed spinner uses
     * spinner_item_option_with_image with a TextView, and the dropdown uses a separate layout with
     * a CheckedTextView; both show the item's thumbnail and name.
     */
    private class OptiomWithImageSpinnerArrayAdapter extends ArrayAdapter<OptionWithImage> {
        private List<OptionWithImage> optionList;
        private Activity _context;

        public OptiomWithImageSpinnerArrayAdapter(Activity context, int resource, List<OptionWithImage> objects) {
            super(context, resource, objects);
            _context = context;
            // Keeps the same list handed to super, so positions in getView and getDropDownView
            // match the adapter's own items.
            optionList = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView is reused as is, and the image and text are always rebound
            // below, so a reused row never shows a previous item.
            View row = convertView;
            if (row == null) {
                row = _context.getLayoutInflater().inflate(
                        R.layout.spinner_item_option_with_image
                        , parent, false);
            }
            ImageView image = (ImageView) row.findViewById(R.id.spinner_item_option_with_image_imageview);
            TextView text = (TextView) row.findViewById(R.id.spinner_item_option_with_image_textview);

            image.setImageResource(optionList.get(position).getImageRes());
            text.setText(optionList.get(position).getStringValue());

            return row;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Same recycle-then-rebind pattern as getView, but with the dropdown layout and its
            // own view ids.
            View row = convertView;
            if (row == null) {
                row = _context.getLayoutInflater().inflate(
                        R.layout.spinner_item_dropdown_option_with_image
                        , parent, false);
            }
            ImageView image = (ImageView) row.findViewById(R.id.spinner_item_dropdown_option_with_image_imageview);
            CheckedTextView checkText = (CheckedTextView) row
                    .findViewById(R.id.spinner_item_dropdown_option_with_image_textview);

            image.setImageResource(optionList.get(position).getImageRes());
            checkText.setText(optionList.get(position).getStringValue());

            return row;
        }
    }

    /**
     * Immutable pair of a display name and a drawable resource id for the color spinners.
     */
    private static class OptionWithImage {

        private String _value;
        private int _imageRes;

        public OptionWithImage(String v, int res) {
            this._imageRes = res;
            this._value = v;
        }

        public String getStringValue() {
            return _value;
        }

        public int getImageRes() {
            return _imageRes;
        }

        /**
         * saveOptions depends on this to read the chosen name from getSelectedItem().
         */
        @Override
        public String toString() {
            return this._value;
        }
    }

    /**
     * Option data
     * 
     */
    // Option choices
    private static List<String> FinishOption = Arrays.asList(new String[] { "Matte Finish", "Glossy Finish" });

    /**
     * List order is the spinner order and sets the indexes that getIndexOfOptionValue returns.
     * Arrays.asList gives fixed-size lists, so they cannot be grown at runtime.
     */
    private static List<String> TshirtSizeOption = Arrays.asList(new String[] { "Size XS", "Size S", "Size M",
            "Size L",
            "Size XL", "Size 2XL" });

    /**
     * White comes first, so index 0, which the spinner shows if no match is found, coincides with
     * the White default from getDefaultOptionValue.
     */
    private static List<OptionWithImage> MaleShirtColorOption = Arrays.asList(new OptionWithImage[] {
            new OptionWithImage("White", R.drawable.thumb_shirt_male_white),
            new OptionWithImage("Aqua", R.drawable.thumb_shirt_male_aqua),
            new OptionWithImage("Ashgrey", R.drawable.thumb_shirt_male_ashgrey),
            new OptionWithImage("Asphalt", R.drawable.thumb_shirt_male_asphalt),
            new OptionWithImage("Black", R.drawable.thumb_shirt_male_black),
            new OptionWithImage("Brown", R.drawable.thumb_shirt_male_brown),
            new OptionWithImage("Butter", R.drawable.thumb_shirt_male_butter),
            new OptionWithImage("Coral", R.drawable.thumb_shirt_male_coral),
            new OptionWithImage("Cranberry", R.drawable.thumb_shirt_male_cranberry),
            new OptionWithImage("Creme", R.drawable.thumb_shirt_male_creme),
            new OptionWithImage("Eggplant", R.drawable.thumb_shirt_male_eggplant),
            new OptionWithImage("Forest", R.drawable.thumb_shirt_male_forest),
            new OptionWithImage("Fuchsia", R.drawable.thumb_shirt_male_fuchsia),
            new OptionWithImage("Gold", R.drawable.thumb_shirt_male_gold),
            new OptionWithImage("Grass", R.drawable.thumb_shirt_male_grass),
            new OptionWithImage("Kelly Green", R.drawable.thumb_shirt_male_kellygreen),
            new OptionWithImage("Lemon", R.drawable.thumb_shirt_male_lemon),
            new OptionWithImage("Light Blue", R.drawable.thumb_shirt_male_lightblue),
            new OptionWithImage("Light Pink", R.drawable.thumb_shirt_male_lightpink),
            new OptionWithImage("Mint", R.drawable.thumb_shirt_male_mint),
            new OptionWithImage("Navy", R.drawable.thumb_shirt_male_navy),
            new OptionWithImage("Olive", R.drawable.thumb_shirt_male_olive),
            new OptionWithImage("Orange", R.drawable.thumb_shirt_male_orange),
            new OptionWithImage("Purple", R.drawable.thumb_shirt_male_purple),
            new OptionWithImage("Raspberry", R.drawable.thumb_shirt_male_raspberry),
            new OptionWithImage("Red", R.drawable.thumb_shirt_male_red),
            new OptionWithImage("Royal Blue", R.drawable.thumb_shirt_male_royalblue),
            new OptionWithImage("Slate", R.drawable.thumb_shirt_male_slate),
            new OptionWithImage("Teal", R.drawable.thumb_shirt_male_teal)
    });

    /**
     * Also begins with White, which keeps index 0 and the default in step for the female picker.
     */
    private static List<OptionWithImage> FemaleShirtColorOption = Arrays.asList(new OptionWithImage[] {
            new OptionWithImage("White", R.drawable.thumb_shirt_female_white),
            new OptionWithImage("Aqua", R.drawable.thumb_shirt_female_aqua),
            new OptionWithImage("Ashgrey", R.drawable.thumb_shirt_female_ashgrey),
            new OptionWithImage("Asphalt", R.drawable.thumb_shirt_female_asphalt),
            new OptionWithImage("Black", R.drawable.thumb_shirt_female_black),
            new OptionWithImage("Brown", R.drawable.thumb_shirt_female_brown),
            new OptionWithImage("Cranberry", R.drawable.thumb_shirt_female_cranberry),
            new OptionWithImage("Creme", R.drawable.thumb_shirt_female_creme),
            new OptionWithImage("Eggplant", R.drawable.thumb_shirt_female_eggplant),
            new OptionWithImage("Forest", R.drawable.thumb_shirt_female_forest),
            new OptionWithImage("Fuchsia", R.drawable.thumb_shirt_female_fuchsia),
            new OptionWithImage("Gold", R.drawable.thumb_shirt_female_gold),
            new OptionWithImage("Grass", R.drawable.thumb_shirt_female_grass),
            new OptionWithImage("Kelly Green", R.drawable.thumb_shirt_female_kellygreen),
            new OptionWithImage("Lavender", R.drawable.thumb_shirt_female_lavender),
            new OptionWithImage("Lemon", R.drawable.thumb_shirt_female_lemon),
            new OptionWithImage("Light Blue", R.drawable.thumb_shirt_female_lightblue),
            new OptionWithImage("Mint", R.drawable.thumb_shirt_female_mint),
            new OptionWithImage("Navy", R.drawable.thumb_shirt_female_navy),
            new OptionWithImage("Olive", R.drawable.thumb_shirt_female_olive),
            new OptionWithImage("Orange", R.drawable.thumb_shirt_female_orange),
            new OptionWithImage("Raspberry", R.drawable.thumb_shirt_female_raspberry),
            new OptionWithImage("Red", R.drawable.thumb_shirt_female_red),
            new OptionWithImage("Royal Blue", R.drawable.thumb_shirt_female_royalblue),
            new OptionWithImage("Slate", R.drawable.thumb_shirt_female_slate),
            new OptionWithImage("Teal", R.drawable.thumb_shirt_female_teal),
            new OptionWithImage("Turquoise", R.drawable.thumb_shirt_female_turquoise)
    });

    /**
     * Cherry comes first, which makes "Cherry Wood Frame" the default returned by
     * getDefaultOptionValue.
     */
    private static List<OptionWithImage> TileFrameColorOption = Arrays.asList(new OptionWithImage[] {
            new OptionWithImage("Cherry Wood Frame", R.drawable.tile_frame_cherry),
            new OptionWithImage("Pecan Wood Frame", R.drawable.tile_frame_pecan)
    });

    //Variance Adapter 
    private class VarianceAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        
        /**
         * The adapter holds no data of its own and reads the outer varianceDeviceList and
         * selectedVarianceDeviceId, so changes to them show after notifyDataSetChanged.
         */
        public VarianceAdapter(Context mContext) {
            this.inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            return varianceDeviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return varianceDeviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, since the device list has no numeric ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused and every field is rebound below, so only a cell that does
            // not yet exist is inflated.
            View view = null;
            if (convertView != null) {
                view = convertView;
            }
            else {
                view = inflater.inflate(R.layout.product_option_view_variance_grid_item, parent, false);
            }
            TextView text = (TextView)view.findViewById(R.id.product_option_view_variance_grid_item_text);
            ImageView image= (ImageView)view.findViewById(R.id.product_option_view_variance_grid_item_image);
            View marker = view.findViewById(R.id.product_option_view_variance_grid_item_marker);
            
            Device d = (Device)getItem(position);
            text.setText(d.getVarienceName());
            image.setImageResource(d.getVarienceThumbRes());
            
            // Both branches set the colors because a recycled cell keeps the previous item's
            // backgrounds; without the else branch stale green highlights would remain. A null
            // selected id matches no cell, so nothing is highlighted.
            if (d.getId().equals(selectedVarianceDeviceId)) {
                marker.setBackgroundResource(R.color.theme_green);
                image.setBackgroundResource(R.color.theme_green);
            }
            else {
                marker.setBackgroundResource(R.color.superlightgray);
                image.setBackgroundResource(R.color.superlightgray);
            }
            return view;
        }
    }
}
