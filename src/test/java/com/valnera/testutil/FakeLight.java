package com.valnera.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.valnera.app.suncsmart.OrderSet;
import com.valnera.bt.Convert;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A light on the far side of a BluetoothGatt that the app opened: it has the FFF0 service with FFF1,
 * records every value written to FFF1 and sends reports through the gatt's callback.
 */
public class FakeLight {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic fff1;
    public BluetoothGatt gatt;
    public final List<byte[]> writes = new ArrayList<>();
    private BluetoothGattCallback mAppCallback;

    public FakeLight(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        fff1 = new BluetoothGattCharacteristic(OrderSet.FFF1,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        fff1.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    }

    public FakeLight name(String name) {
        shadowOf(device).setName(name);
        return this;
    }

    /** Takes the newest gatt the app opened to this light and gives it the light's service. */
    public FakeLight attach() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(OrderSet.FFF0,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(fff1);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(fff1);
        mAppCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Recorder());
        return this;
    }

    /** The app's BleService connects to this light, which then comes up as connect() says. */
    public FakeLight connectThroughService() {
        AppRig.ble.connectBle(device.getAddress());
        return connect();
    }

    /** Attaches, then the link comes up; the app discovers services and turns notifications on. */
    public FakeLight connect() {
        attach();
        mAppCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        AppRig.idleFor(500);
        return this;
    }

    /** The connection drops with the given status. */
    public void drop(int status) {
        mAppCallback.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
        AppRig.idle();
    }

    /** The light notifies these bytes on FFF1. */
    public void report(byte[] value) {
        fff1.setValue(value);
        mAppCallback.onCharacteristicChanged(gatt, fff1);
        AppRig.idle();
    }

    /** The light's answer to a command: a 6-byte header, then the command as written. */
    public void answer(byte[] command) {
        byte[] value = new byte[6 + command.length];
        System.arraycopy(command, 0, value, 6, command.length);
        report(value);
    }

    public List<String> hexWrites() {
        List<String> hex = new ArrayList<>();
        for (byte[] w : writes) {
            hex.add(Convert.bytesToHexString(w).toLowerCase());
        }
        return hex;
    }

    public String lastHex() {
        return writes.isEmpty() ? null : Convert.bytesToHexString(writes.get(writes.size() - 1)).toLowerCase();
    }

    private class Recorder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            mAppCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            mAppCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            writes.add(c.getValue().clone());
            mAppCallback.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            mAppCallback.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            mAppCallback.onCharacteristicChanged(g, c);
        }
    }
}
