package com.jieli.ota.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jieli.ota.ble.interfaces.BleEventCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the light's firmware-upgrade library (JieLi OTA): one BLE link to a light through
 * Android's BluetoothGatt (connect, discover services, notifications through the CCC descriptor,
 * writes). Every event is handled and reported to the BleEventCallbacks on the main thread.
 */
public class BleManager {
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BleManager sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BleEventCallback> mCallbacks = new ArrayList<>();

    private volatile BluetoothGatt mGatt;
    private volatile boolean mConnected = false;
    private String mReconnectDevAddr;

    /**
     * One manager per application.
     */
    public static synchronized BleManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new BleManager(app);
        }
        return sInstance;
    }

    private BleManager(Context context) {
        mContext = context;
    }

    public void registerBleEventCallback(BleEventCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void unregisterBleEventCallback(BleEventCallback callback) {
        mCallbacks.remove(callback);
    }

    public void setReconnectDevAddr(String address) {
        mReconnectDevAddr = address;
    }

    /**
     * Only the device whose services have been discovered counts as connected.
     */
    public BluetoothDevice getConnectedBtDevice() {
        BluetoothGatt gatt = mGatt;
        return mConnected && gatt != null ? gatt.getDevice() : null;
    }

    public BluetoothGatt getConnectedBtGatt() {
        return mConnected ? mGatt : null;
    }

    /**
     * Drops the current link, if any, and connects to device. The result arrives as
     * onBleConnection: 1 once its services are discovered, 2 when the connection fails.
     */
    public boolean connectBleDevice(BluetoothDevice device) {
        BluetoothGatt old = mGatt;
        if (old != null) {
            disconnectBleDevice(old.getDevice());
        }
        mConnected = false;
        mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        if (mGatt == null) {
            reportConnection(device, 2);
            return false;
        }
        return true;
    }

    /**
     * Disconnects and closes the link to device and reports it as disconnected (0).
     */
    public void disconnectBleDevice(BluetoothDevice device) {
        BluetoothGatt gatt = mGatt;
        if (gatt == null || device == null || !gatt.getDevice().equals(device)) {
            return;
        }
        mGatt = null;
        mConnected = false;
        gatt.disconnect();
        gatt.close();
        reportConnection(device, 0);
    }

    /**
     * Turns the characteristic's notifications on or off and writes its CCC descriptor; the
     * descriptor write's status is reported as onBleNotificationStatus.
     */
    public boolean setCharacteristicNotification(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, boolean enable) {
        BluetoothGatt gatt = getConnectedBtGatt();
        if (gatt == null || device == null || !gatt.getDevice().equals(device)) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, serviceUUID, characteristicUUID);
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
        if (descriptor == null) {
            // Nothing to write on the light: the local switch is all there is.
            reportNotificationStatus(device, serviceUUID, characteristicUUID, BluetoothGatt.GATT_SUCCESS);
            return true;
        }
        int properties = characteristic.getProperties();
        if (!enable) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        } else if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                && (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Writes data to the characteristic; its status is reported as onBleWriteStatus.
     */
    public boolean writeDataByBle(BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID, byte[] data) {
        if (gatt == null || data == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, serviceUUID, characteristicUUID);
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(data);
        return gatt.writeCharacteristic(characteristic);
    }

    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattService service = gatt.getService(serviceUUID);
        return service == null ? null : service.getCharacteristic(characteristicUUID);
    }

    private List<BleEventCallback> callbacks() {
        return new ArrayList<>(mCallbacks);
    }

    private void reportConnection(BluetoothDevice device, int status) {
        mHandler.post(() -> {
            for (BleEventCallback callback : callbacks()) {
                callback.onBleConnection(device, status);
            }
        });
    }

    private void reportNotificationStatus(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, int status) {
        mHandler.post(() -> {
            for (BleEventCallback callback : callbacks()) {
                callback.onBleNotificationStatus(device, serviceUUID, characteristicUUID, status);
            }
        });
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mHandler.post(() -> {
                if (gatt != mGatt) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!gatt.discoverServices()) {
                        dropLink(gatt, 2);
                    }
                } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    dropLink(gatt, mConnected ? 0 : 2);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHandler.post(() -> {
                if (gatt != mGatt) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mConnected = true;
                    for (BleEventCallback callback : callbacks()) {
                        callback.onBleConnection(gatt.getDevice(), 1);
                    }
                } else {
                    gatt.disconnect();
                    dropLink(gatt, 2);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            onCharacteristicChanged(gatt, characteristic, value == null ? new byte[0] : value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            byte[] data = value.clone();
            UUID serviceUUID = characteristic.getService() == null ? null : characteristic.getService().getUuid();
            UUID characteristicUUID = characteristic.getUuid();
            mHandler.post(() -> {
                if (gatt != mGatt) {
                    return;
                }
                for (BleEventCallback callback : callbacks()) {
                    callback.onBleDataNotification(gatt.getDevice(), serviceUUID, characteristicUUID, data);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            byte[] data = value == null ? new byte[0] : value.clone();
            UUID serviceUUID = characteristic.getService() == null ? null : characteristic.getService().getUuid();
            UUID characteristicUUID = characteristic.getUuid();
            mHandler.post(() -> {
                if (gatt != mGatt) {
                    return;
                }
                for (BleEventCallback callback : callbacks()) {
                    callback.onBleWriteStatus(gatt.getDevice(), serviceUUID, characteristicUUID, data, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (!CCC_DESCRIPTOR.equals(descriptor.getUuid())) {
                return;
            }
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            UUID serviceUUID = characteristic.getService() == null ? null : characteristic.getService().getUuid();
            if (gatt == mGatt) {
                reportNotificationStatus(gatt.getDevice(), serviceUUID, characteristic.getUuid(), status);
            }
        }
    };

    /**
     * Runs on the main thread: closes the link and reports status (0 lost, 2 failed).
     */
    private void dropLink(BluetoothGatt gatt, int status) {
        mGatt = null;
        mConnected = false;
        gatt.close();
        for (BleEventCallback callback : callbacks()) {
            callback.onBleConnection(gatt.getDevice(), status);
        }
    }
}
