/*
 * Declares how Device entries are listed, looked up by id, and selected by id or object, with
 * boolean results from both selection setters.
 */
package com.ixnera.android.app.domain;

import java.util.ArrayList;

public interface IDeviceVarianceManager {

    String getVarianceName();

    ArrayList<Device> getDeviceVarianceList();

    Device getDeviceVarianceById(String deviceId);

    boolean setSelectedDeviceVarianceById(String deviceId);

    Device getSelectedDeviceVariance();

    boolean setSelectedDeviceVariance(Device newDevice);

}
