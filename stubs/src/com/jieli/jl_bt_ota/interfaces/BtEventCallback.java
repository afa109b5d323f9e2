package com.jieli.jl_bt_ota.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the light's firmware-upgrade library (JieLi OTA): connection events that
 * OTAManager reports. Status 0 = disconnected, 1 = connected (services found), 2 = connect failed.
 */
public abstract class BtEventCallback {

    public void onConnection(BluetoothDevice device, int status) {
    }
}
