/*
 * Shows a grid of shape options for one device and returns the chosen shape to the caller. The
 * caller passes a device id and the current shape's drawable resource id as extras. onCreate looks
 * up the device and binds ShapeGridAdapter, whose cells are the entries of the device's
 * getFrameMaskMaskRes array. A tap on a cell stores that entry in _currentResId and redraws the
 * grid so the check mark follows it. Save returns the id with RESULT_OK under the same extra key,
 * and Cancel returns RESULT_CANCELED.
 */
package com.ixnera.android.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.localytics.android.LocalyticsSession;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.domain.Device;

public class ProductShapeOptionActivity extends Activity implements
		OnClickListener, OnItemClickListener {

	public static final String OPTION_SHAPE_REQUEST_DEVICEID = "ProductShapeOptionActivity.OptionShapeRequestDeviceId";

	/**
	 * Used both for the initial selection in the launching intent and for the chosen id in the
	 * result intent.
	 */
	public static final String OPTION_SHAPE_REQUEST_CURRENT_SHAPE = "ProductShapeOptionActivity.OptionShapeRequestCurrentShape";

	private GridView _grid;

	private ShapeGridAdapter _gridAdapter;

	/**
	 * The selected shape as a drawable resource id. It defaults to 0 when the extra is absent, and
	 * a cell shows the check mark only when its id equals this value.
	 */
	private int _currentResId;

	private Device _device;

	private static final boolean DEBUGLOG = Setting.ALL_LOG;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		this.setContentView(R.layout.product_shape_option_view);

		_grid = (GridView) this
				.findViewById(R.id.product_shape_option_view_grid);

		Button cancelBtn = (Button) this
				.findViewById(R.id.product_shape_option_view_cancel_btn);
		Button saveBtn = (Button) this
				.findViewById(R.id.product_shape_option_view_save_btn);

		cancelBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);

		_currentResId = this.getIntent().getIntExtra(
				OPTION_SHAPE_REQUEST_CURRENT_SHAPE, 0);

		_device = Device.getDeviceById(this.getIntent().getStringExtra(
				OPTION_SHAPE_REQUEST_DEVICEID));
		// The problem is only logged, with the raw id from the intent so the cause can be traced,
		// and setup continues below.
		if(_device == null || !_device.hasShapes()) {
			Crashlytics.log(Log.ERROR, "case", "ProductShapeOptionActivity wrong device...deviceid is " + this.getIntent().getStringExtra(OPTION_SHAPE_REQUEST_DEVICEID));
		}

		_gridAdapter = new ShapeGridAdapter(this);
		_grid.setAdapter(_gridAdapter);
		_grid.setOnItemClickListener(this);

		// The session opened here is reopened in onResume and closed and uploaded in onPause, so
		// it follows each pause and resume cycle.
		localyticsSession = new LocalyticsSession(this.getApplicationContext());
		localyticsSession.open();
		localyticsSession.tagScreen("ProductShapeOptionActivity");
		localyticsSession.upload();
	}

    @Override
    public void onStart() {
        super.onStart();
        Tracker tracker = GoogleAnalytics.getInstance(this.getApplicationContext()).getDefaultTracker();
        tracker.send(MapBuilder.createAppView().set("&cd", "ProductShapeOptionActivity").build());
    }

	@Override
	public void onResume() {

		super.onResume();
		localyticsSession.open();
	}

	@Override
	public void onPause() {
		localyticsSession.close();
		localyticsSession.upload();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.product_shape_option_view_cancel_btn) {
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
		} else if (v.getId() == R.id.product_shape_option_view_save_btn) {
			this.saveShapeOption();
		}
	}

	private void saveShapeOption() {
		Intent data = new Intent();
		data.putExtra(OPTION_SHAPE_REQUEST_CURRENT_SHAPE, _currentResId);

		this.setResult(Activity.RESULT_OK, data);
		this.finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap does not finish the activity; it only moves the selection. notifyDataSetChanged
		// makes getView run again so the check mark is redrawn on the new cell.
		_currentResId = (Integer) _gridAdapter.getItem(position);
		_gridAdapter.notifyDataSetChanged();
	}

	/**
	 * Adapts the device's shape array: position n maps to the n-th resource id, and getItemId
	 * returns the position itself.
	 */
	private class ShapeGridAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Drawable deviceDrawable;

		public ShapeGridAdapter(Context mContext) {

			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The device frame is loaded once here and reused as the bottom layer of every cell.
			deviceDrawable = getResources().getDrawable(
					_device.getFrameMaskRes());
		}

		@Override
		public int getCount() {
			return _device.getFrameMaskMaskRes().length;
		}

		@Override
		public Object getItem(int position) {
			return _device.getFrameMaskMaskRes()[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView != null) {
				view = convertView;
			} else {
				view = inflater.inflate(
						R.layout.product_shape_option_view_grid_item, parent,
						false);
			}

			ImageView image = (ImageView) view
					.findViewById(R.id.product_shape_option_view_grid_item_image);

			Drawable shapeDrawable = getResources().getDrawable(
					_device.getFrameMaskMaskRes()[position]);

			// Layers draw in array order, so the shape is drawn over the device frame.
			LayerDrawable shapeLayer = new LayerDrawable(new Drawable[] {
					deviceDrawable, shapeDrawable });
			image.setImageDrawable(shapeLayer);

			ImageView statusImage = (ImageView) view
					.findViewById(R.id.product_shape_option_view_grid_item_status_image);

			// For example, if _currentResId equals the entry at position 2, only that cell gets
			// ic_checked and every other cell gets the transparent image. This also clears a check
			// mark left on a recycled view.
			if (_currentResId == _device.getFrameMaskMaskRes()[position]) {
				statusImage.setImageResource(R.drawable.ic_checked);
			} else {
				statusImage.setImageResource(R.drawable.transparent);
			}

			return view;
		}
	}

    private LocalyticsSession localyticsSession;
}
