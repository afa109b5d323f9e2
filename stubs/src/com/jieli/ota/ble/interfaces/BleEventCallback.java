package com.jieli.ota.ble.interfaces;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Stand-in for the light's firmware-upgrade library (JieLi OTA): what BleManager reports, on the
 * main thread. Connection status 0 = disconnected, 1 = connected (services found), 2 = failed.
 */
public abstract class BleEventCallback {

    public void onBleConnection(BluetoothDevice device, int status) {
    }

    public void onBleDataNotification(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, byte[] data) {
    }

    public void onBleNotificationStatus(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, int status) {
    }

    public void onBleWriteStatus(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, byte[] data, int status) {
    }
}
