package com.valnera.bt.ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * A light in the firmware update list. State 0 disconnected, 1 connecting, 2 connected; client
 * code, model and version come from the light's version report.
 */
public class OtaDeviceItem {
    public BluetoothDevice mDevice;
    public String mName;
    public int mState = 0;
    public String mClientCode;
    public String mModel;
    public String mVersion;

    public OtaDeviceItem(BluetoothDevice device, int state) {
        mDevice = device;
        mName = device.getName();
        mState = state;
    }

    public OtaDeviceItem(ScanResult result, int state) {
        mDevice = result.getDevice();
        mState = state;
        // A null or empty device name falls back to the advertised name in the scan record.
        if (mDevice.getName() != null && !mDevice.getName().equals("")) {
            mName = mDevice.getName();
        } else if (result.getScanRecord() != null) {
            mName = result.getScanRecord().getDeviceName();
        }
    }
}
