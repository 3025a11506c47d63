/*
 * Holds a fixed catalogue of eight stamp-sheet devices that differ only in postage value, and
 * tracks which one is selected. The constructor builds every entry, then gives each the same
 * non-variance name. Selection is an index into the list. Only the two setters change it: they
 * match on device id and leave the index unchanged when nothing matches. Lookups scan the list
 * from the front and stop at the first id match.
 */
package com.ixnera.android.app.domain.devices;

import com.ixnera.android.app.R;
import com.ixnera.android.app.domain.Device;
import com.ixnera.android.app.domain.IDeviceVarianceManager;

import java.util.ArrayList;

public class DeviceVarianceStamp implements IDeviceVarianceManager {
	/**
	 * Built once in the constructor; getDeviceVarianceList hands out this same instance, so
	 * changes a caller makes to it show up here too.
	 */
	private final ArrayList<Device> varianceList = new ArrayList<Device>();
	/**
	 * Starts at 0, so the first entry added below is the selection until a setter finds a match;
	 * it is only assigned loop indices taken from inside the list's bounds.
	 */
	private int selectedIndex = 0;

	public DeviceVarianceStamp() {

        // The setVarienceName and setVarienceThumbRes calls are chained onto the new Device and
        // their result is added, so these setters return a Device; the order of the adds fixes
        // each variance's index.
        varianceList.add(new Device("20 Stamps 34 Cents", "20 Stamps 34 Cents", R.drawable.frame_stamp_34, R.drawable.frame_stamp_34_bg, 0, 0, new int[1], 0, new float[0][], 1455, 350, 695, "", new String[0], 450, R.string.empty_string, R.string.empty_string, R.string.prod_stamp_shipping, R.string.empty_string, R.array.empty_array, null).setVarienceName("\u00a234 Postcard.").setVarienceThumbRes(R.drawable.frame_stamp_34));
        varianceList.add(new Device("20 Stamps 48 Cents", "20 Stamps 48 Cents", R.drawable.frame_stamp_48, R.drawable.frame_stamp_48_bg, 0, 0, new int[1], 0, new float[0][], 1755, 350, 695, "", new String[0], 450, R.string.empty_string, R.string.empty_string, R.string.prod_stamp_shipping, R.string.empty_string, R.array.empty_array, null).setVarienceName("\u00a248 1st Class Letter 1oz.").setVarienceThumbRes(R.drawable.frame_stamp_48));
        varianceList.add(new Device("20 Stamps 69 Cents", "20 Stamps 69 Cents", R.drawable.frame_stamp_69, R.drawable.frame_stamp_69_bg, 0, 0, new int[1], 0, new float[0][], 2155, 350, 695, "", new String[0], 450, R.string.empty_string, R.string.empty_string, R.string.prod_stamp_shipping, R.string.empty_string, R.array.empty_array, null).setVarienceName("\u00a269 1st Class Letter 2oz or 1oz odd.").setVarienceThumbRes(R.drawable.frame_stamp_69));
        varianceList.add(new Device("20 Stamps 98 Cents", "20 Stamps 98 Cents", R.drawable.frame_stamp_98, R.drawable.frame_stamp_98_bg, 0, 0, new int[1], 0, new float[0][], 2755, 350, 695, "", new String[0], 450, R.string.empty_string, R.string.empty_string, R.string.prod_stamp_shipping, R.string.empty_string, R.array.empty_array, null).setVarienceName("\u00a298 1st Class Large Envelope 1oz").setVarienceThumbRes(R.drawable.frame_stamp_98));
        varianceList.add(new Device("20 Stamps 119 Cents", "20 Stamps 119 Cents", R.drawable.frame_stamp_119, R.drawable.frame_stamp_119_bg, 0, 0, new int[1], 0, new float[0][], 3155, 350, 695, "", new String[0], 450, R.string.empty_string, R.string.empty_string, R.string.prod_stamp_shipping, R.string.empty_string, R.array.empty_array, null).setVarienceName("$1.19 1st Class Large Envelope 2oz").setVarienceThumbRes(R.drawable.frame_stamp_119));
        varianceList.add(new Device("20 Stamps 161 Cents", "20 Stamps 161 Cents", R.drawable.frame_stamp_161, R.drawable.frame_stamp_161_bg, 0, 0, new int[1], 0, new float[0][], 3955, 350, 695, "", new String[0], 450, R.string.empty_string, R.string.empty_string, R.string.prod_stamp_shipping, R.string.empty_string, R.array.empty_array, null).setVarienceName("$1.61 1st Class Large Envelope 4oz").setVarienceThumbRes(R.drawable.frame_stamp_161));
        varianceList.add(new Device("20 Stamps 203 Cents", "20 Stamps 203 Cents", R.drawable.frame_stamp_203, R.drawable.frame_stamp_203_bg, 0, 0, new int[1], 0, new float[0][], 4855, 350, 695, "", new String[0], 450, R.string.empty_string, R.string.empty_string, R.string.prod_stamp_shipping, R.string.empty_string, R.array.empty_array, null).setVarienceName("$2.03 1st Class Large Envelope 6oz").setVarienceThumbRes(R.drawable.frame_stamp_203));
        varianceList.add(new Device("20 Stamps 560 Cents", "20 Stamps 560 Cents", R.drawable.frame_stamp_560, R.drawable.frame_stamp_560_bg, 0, 0, new int[1], 0, new float[0][], 11955, 350, 695, "", new String[0], 450, R.string.empty_string, R.string.empty_string, R.string.prod_stamp_shipping, R.string.empty_string, R.array.empty_array, null).setVarienceName("$5.60 Priority up to 16oz").setVarienceThumbRes(R.drawable.frame_stamp_560));

        // Runs after every add, so all eight variances share one non-variance name whichever is
        // selected.
        for (Device d : varianceList) {
            d.setNonVarienceName("20 USPS Stamps");
        }

	}

	@Override
	public ArrayList<Device> getDeviceVarianceList() {
		return varianceList;
	}

	@Override
	public Device getSelectedDeviceVariance() {
		// Returns the entry at the stored index; with no successful setter call, that is the first
		// entry added.
		return varianceList.get(selectedIndex);
	}

	@Override
	public boolean setSelectedDeviceVariance(Device device) {
		boolean success = false;
		if (device == null)
			return false;
		else {
			// The !success test ends the scan at the first matching id, so if two entries shared
			// an id the earlier one would win; with no match, selectedIndex keeps its old value
			// and false is returned.
			for (int index = 0; index < varianceList.size() && !success; index++)
				if (varianceList.get(index).getId()
						.equals(device.getId())) {
					this.selectedIndex = index;
					success = true;
				}
		}
		return success;
	}

	@Override
	public boolean setSelectedDeviceVarianceById(String deviceid) {
		boolean success = false;
		if (deviceid == null)
			return false;
		else {
			// Same scan as setSelectedDeviceVariance but compares the raw id string; for example,
			// passing the fourth entry's id sets selectedIndex to 3.
			for (int index = 0; index < varianceList.size() && !success; index++)
				if (varianceList.get(index).getId()
						.equals(deviceid)) {
					this.selectedIndex = index;
					success = true;
				}
		}
		return success;
	}

	@Override
	public Device getDeviceVarianceById(String deviceid) {
		Device ret = null;
		boolean success = false;
		// There is no null guard here, unlike the setters; equals returns false for a null
		// argument, so a null id matches nothing and null is returned, as for any unknown id.
		for (int index = 0; index < varianceList.size() && !success; index++)
			if (varianceList.get(index).getId()
					.equals(deviceid)) {
				ret = varianceList.get(index);
				success = true;
			}
		return ret;
	}


    @Override
    public String getVarianceName() {
        // Fixed label for the dimension these variances differ by.
        return "Postage Value";
    }
}
