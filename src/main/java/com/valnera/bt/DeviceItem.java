/*
 * Holds one device row for DeviceAdapter: its address, which the adapter matches on, a display
 * name and a connection state of Disconnect, Connecting or Connected. The first two constructors
 * take the name from the BluetoothDevice when it has a non-empty one and otherwise from a
 * fallback, while the third stores what it is given.
 */
package com.valnera.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

public class DeviceItem {
    public static final int Disconnect = 0;
    public static final int Connecting = 1;
    public static final int Connected = 2;

    public int mState = 0;
    public String mName;
    public String mAddress;

    /**
     * No constructor sets these, so each item starts with these defaults.
     */
    public String mClientCode = "00e2";
    public int mModel = 0;

    /**
     * Falls back to the advertised name in the scan record when the device reports none.
     */
    public DeviceItem(ScanResult result, int state) {
        BluetoothDevice mBluetoothDevice = result.getDevice();
        mAddress = mBluetoothDevice.getAddress();
        mState = state;
        if (mBluetoothDevice.getName() != null && !mBluetoothDevice.getName().equals("")) {
            mName = mBluetoothDevice.getName();
        } else {
            mName = result.getScanRecord().getDeviceName();
        }
    }

    public DeviceItem(BluetoothDevice device, String name, int state) {
        mAddress = device.getAddress();
        mState = state;
        if (!TextUtils.isEmpty(device.getName())) {
            mName = device.getName();
        } else {
            mName = name;
        }
    }

    /**
     * Stores the values as given, with no fallback for an empty name.
     */
    public DeviceItem(String address, String name, int state) {
        mAddress = address;
        mName = name;
        mState = state;
    }

}
