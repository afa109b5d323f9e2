/*
 * Runs a bound Android service that opens BLE GATT connections by device address and keeps each
 * connected BluetoothGatt in a shared list. It reports connection changes, service discovery,
 * notification set-up results and incoming characteristic values as broadcasts limited to one app
 * package. Clients bind, get the service through BleBinder and call connectBle, then wait for the
 * connected and services-discovered broadcasts. Only after that do they use the address-based
 * methods, which find a device only once its connection callback has added it to the list. One
 * callback object, built in onCreate, serves every connection, so the list is written both from
 * callback threads and from client calls.
 */
package com.valnera.bt;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every address-based method searches mGattList, so a device still connecting, or one whose
 * connection failed, is never found by them.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleService extends Service {
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902 in the Bluetooth base UUID).
     * Writing it tells the remote device to start or stop sending notifications or indications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Built once in onCreate and passed to every connectGatt call. It stays null when
     * getSystemService returns no BluetoothManager.
     */
    private BluetoothGattCallback mGattCallback = null;

    protected BluetoothManager mBluetoothManager;
    protected BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds only handles whose callback reported connected with success. Entries leave on
     * disconnect, on status 133, through closeBle and in onDestroy.
     */
    protected List<BluetoothGatt> mGattList;

    /**
     * Created in onCreate and used only to delay the notification-result broadcasts.
     */
    private Handler mHandler;

    private void initBluetoothGattCallback() {
        mGattCallback = new BluetoothGattCallback() {
            // Branch order matters: status 133 is checked first whatever newState is; a success
            // status handles connect and disconnect; any other status is acted on only when the
            // new state is disconnected and is otherwise ignored.
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // For status 133 the handle is dropped from the list, BtMethod.removeBond is
                // called on the device, and the cache is refreshed and the handle closed before
                // the connect-error broadcast. A retry therefore needs a fresh connectBle call.
                if (status == 133) {
                    mGattList.remove(gatt);
                    BtMethod.removeBond(gatt.getDevice());
                    refreshGatt(gatt);
                    gatt.close();

                    // Each broadcast carries the device as EXTRA_DEVICE so receivers can tell
                    // connections apart, and setPackage restricts delivery to that package.
                    Intent intent = new Intent(BleCallback.ACTION_BLE_STATE_CHANGED);
                    intent.putExtra(BleCallback.EXTRA_BLE_STATE, BleCallback.BLE_STATE_CONNECT_ERROR);
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                    intent.setPackage("com.valnera.app.suncsmart");
                    sendBroadcast(intent);

                } else if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Listed before discovery starts, so address-based calls can find the
                        // device as soon as the connected broadcast goes out.
                        mGattList.add(gatt);

                        Intent intent = new Intent(BleCallback.ACTION_BLE_STATE_CHANGED);
                        intent.putExtra(BleCallback.EXTRA_BLE_STATE, BleCallback.BLE_STATE_CONNECTED);
                        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                        intent.setPackage("com.valnera.app.suncsmart");
                        sendBroadcast(intent);

                        // The boolean from discoverServices is ignored. The outcome arrives in
                        // onServicesDiscovered.
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        mGattList.remove(gatt);

                        Intent intent = new Intent(BleCallback.ACTION_BLE_STATE_CHANGED);
                        intent.putExtra(BleCallback.EXTRA_BLE_STATE, BleCallback.BLE_STATE_DISCONNECTED);
                        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                        intent.setPackage("com.valnera.app.suncsmart");
                        sendBroadcast(intent);

                        // Refresh and close run after the broadcast. A closed handle gets no
                        // further callbacks, so reconnecting needs a new connectBle call.
                        refreshGatt(gatt);
                        gatt.close();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    mGattList.remove(gatt);

                    Intent intent = new Intent(BleCallback.ACTION_BLE_STATE_CHANGED);
                    intent.putExtra(BleCallback.EXTRA_BLE_STATE, BleCallback.BLE_STATE_DISCONNECTED);
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                    intent.setPackage("com.valnera.app.suncsmart");
                    sendBroadcast(intent);

                    refreshGatt(gatt);
                    gatt.close();
                }
            }

            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Intent intent = new Intent(BleCallback.ACTION_BLE_STATE_CHANGED);
                    intent.putExtra(BleCallback.EXTRA_BLE_STATE, BleCallback.BLE_STATE_DISCOVERY_SERVICE);
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                    intent.setPackage("com.valnera.app.suncsmart");
                    sendBroadcast(intent);
                } else {
                    // A failed discovery is not retried. The disconnect leads back to
                    // onConnectionStateChange, which removes and closes the handle and broadcasts
                    // disconnected.
                    gatt.disconnect();
                }
            }

            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);

                Intent intent = new Intent(BleCallback.ACTION_BLE_CHARACTERISTIC_CHANGED);
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                intent.putExtra(BleCallback.EXTRA_BLE_NOTICE_UUID, characteristic.getUuid());
                intent.putExtra(BleCallback.EXTRA_BLE_VALUE, characteristic.getValue());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The characteristic object itself is attached only on API 24 and later.
                    // Receivers on older releases must rely on the UUID and value extras.
                    intent.putExtra(BleCallback.EXTRA_BLE_CHARACTERISTIC, characteristic);
                }
                intent.setPackage("com.valnera.app.suncsmart");
                sendBroadcast(intent);
            }

            // This and the callbacks below do nothing beyond the base class, so read and write
            // completions, RSSI and MTU changes are never reported to clients.
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
            }

            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
            }

            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
            }

            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
            }

            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
            }

            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
            }

            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);
            }
        };
    }

    // 通过反射调用隐藏的 refresh() 清除 GATT 缓存
    private boolean refreshGatt(BluetoothGatt gatt) {
        // Returns false for a null handle, or when refresh is missing or throws; exceptions are
        // printed and swallowed. Both callers ignore the result.
        boolean ret = false;
        if (gatt != null) {
            try {
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    ret = (boolean) refresh.invoke(gatt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Returns true as soon as the request is issued, not when connected, and false only when the
     * adapter is off or the address is not of the form checkBluetoothAddress accepts (upper-case
     * hex, e.g. "00:11:AA:BB:CC:DD"). The result comes later as a broadcast.
     */
    public boolean connectBle(final String address) {
        if (!mBluetoothAdapter.isEnabled()) {
            return false;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        BluetoothDevice mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
        // API 26 and later forces the LE transport with the 1M PHY, API 23 to 25 forces the LE
        // transport, and older releases let the platform choose. autoConnect is false in all
        // three, and the returned handle is not stored; it is listed only by the callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBluetoothDevice.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothDevice.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothDevice.connectGatt(this, false, mGattCallback);
        }
        return true;
    }

    /**
     * Only the first listed handle with an exactly equal address string is affected. Its removal
     * and close happen later in the disconnected callback.
     */
    public void disconnectBle(String address) {
        for (BluetoothGatt gatt : mGattList) {
            if (gatt.getDevice().getAddress().equals(address)) {
                gatt.disconnect();
                break;
            }
        }
    }

    /**
     * Closes at once without a disconnect, so no disconnected broadcast is sent for this device.
     */
    public void closeBle(String address) {
        for (BluetoothGatt gatt : mGattList) {
            if (gatt.getDevice().getAddress().equals(address)) {
                // A closed gatt gets no more callbacks, so it leaves the list here.
                gatt.close();
                // Removing inside the for-each does not break the loop, because a
                // CopyOnWriteArrayList iterator walks a snapshot.
                mGattList.remove(gatt);
                break;
            }
        }
    }

    /**
     * Returns the live list, so changes by a caller change the service's own state.
     */
    public List<BluetoothGatt> getGattList() {
        return mGattList;
    }

    // 结果广播经 Handler 延迟 300ms 发送
    public boolean setCharacteristicNotification(final BluetoothGatt mBluetoothGatt, UUID serviceUuid, UUID noticeUuid, boolean enable) {
        final Intent tNotification = new Intent(BleCallback.ACTION_BLE_NOTIFICATION_SET);
        tNotification.putExtra(BluetoothDevice.EXTRA_DEVICE, mBluetoothGatt.getDevice());
        tNotification.putExtra(BleCallback.EXTRA_BLE_SERVICE_UUID, serviceUuid);
        tNotification.putExtra(BleCallback.EXTRA_BLE_NOTICE_UUID, noticeUuid);
        tNotification.putExtra(BleCallback.EXTRA_BLE_NOTIFICATION_STATE, enable);
        tNotification.setPackage("com.valnera.app.suncsmart");
        try {
            //开启特征值的通知或者关闭特征值的通知
            BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(serviceUuid).getCharacteristic(noticeUuid);
            boolean notification = mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
            //notification为true只是代表手机端响应正确了，并不代表蓝牙端是否可以收到通知
            if (notification) {
                List<BluetoothGattDescriptor> mDescriptors = characteristic.getDescriptors();
                // When the characteristic has no descriptors, the result is just the local
                // setCharacteristicNotification value.
                if (mDescriptors != null && mDescriptors.size() > 0) {
                    // Only the client configuration descriptor is written, so no second write is
                    // issued while the first is pending. Disabling writes the disable value;
                    // otherwise notify takes precedence over indicate when both properties are set.
                    for (BluetoothGattDescriptor descriptor : mDescriptors) {
                        if (!CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                            continue;
                        }
                        if (!enable) {
                            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            //使该特征开启通知功能。
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                            //使该特征开启指示功能。
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        }
                        //将描述符写入远端设备。
                        mBluetoothGatt.writeDescriptor(descriptor);
                    }
                }
            }
            // The result reflects only the local call; the writeDescriptor return value is ignored
            // and onDescriptorWrite reports nothing. Example: enabling a notify characteristic
            // returns true at once, and the broadcast with true follows 300 ms later.
            tNotification.putExtra(BleCallback.EXTRA_BLE_NOTIFICATION_SET_RESULT, notification);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendBroadcast(tNotification);
                }
            }, 300);
            return notification;
        } catch (Exception e) {
            // Any exception, for example a missing service, yields false and the same delayed
            // broadcast.
            tNotification.putExtra(BleCallback.EXTRA_BLE_NOTIFICATION_SET_RESULT, false);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendBroadcast(tNotification);
                }
            }, 300);
            return false;
        }
    }

    /**
     * Returns false without any broadcast when no listed handle matches, unlike the handle
     * overload, which always broadcasts.
     */
    public boolean setCharacteristicNotification(String address, UUID serviceUuid, UUID noticeUuid, boolean enable) {
        for (BluetoothGatt gatt : mGattList) {
            if (gatt.getDevice().getAddress().equals(address)) {
                return setCharacteristicNotification(gatt, serviceUuid, noticeUuid, enable);
            }
        }
        return false;
    }

    /**
     * Stores the bytes as the characteristic's value and queues the write. True means only that
     * the request was accepted locally, since onCharacteristicWrite reports nothing. A missing
     * service or characteristic throws inside the try and gives false.
     */
    public boolean writeCharacteristic(BluetoothGatt mBluetoothGatt, UUID serviceUuid, UUID charUuid, byte[] value) {
        try {
            BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(serviceUuid).getCharacteristic(charUuid);
            characteristic.setValue(value);
            return mBluetoothGatt.writeCharacteristic(characteristic);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean writeCharacteristic(String address, UUID serviceUuid, UUID charUuid, byte[] value) {
        for (BluetoothGatt gatt : mGattList) {
            if (gatt.getDevice().getAddress().equals(address)) {
                return writeCharacteristic(gatt, serviceUuid, charUuid, value);
            }
        }
        return false;
    }

    /**
     * True only while a connected handle for that exact address string is listed.
     */
    public boolean checkAddress(String address) {
        for (BluetoothGatt gatt : mGattList) {
            if (gatt.getDevice().getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // connectBle uses this adapter; the manager is used only here, to find devices already
        // connected.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Connection callbacks change the list on a binder thread while clients iterate it.
        mGattList = new CopyOnWriteArrayList<BluetoothGatt>();
        // Opens this service's own handle to each device already connected over GATT when the
        // service starts. Each joins the list only when its callback reports connected.
        if (mBluetoothManager != null) {
            initBluetoothGattCallback();
            List<BluetoothDevice> mDeviceList = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            for (BluetoothDevice device : mDeviceList) {
                device.connectGatt(this, false, mGattCallback);
            }

        }

        // Bound to the looper of the thread running onCreate, so the delayed broadcasts run there.
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        // Closed handles get no disconnect callbacks, so no disconnected broadcasts are sent on
        // destroy.
        for (BluetoothGatt gatt : mGattList) {
            gatt.close();
        }
        mGattList.clear();
        super.onDestroy();
    }

    /**
     * One binder instance is returned to every client. It hands out the service object directly,
     * which works only for clients in the same process.
     */
    private BleBinder mBinder = new BleBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class BleBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }
}
