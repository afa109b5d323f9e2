/*
 * Connects and disconnects A2DP audio devices through hidden profile methods, tracks the connected
 * address, and relays Bluetooth broadcasts to a single A2dpListener. Callers register it with its
 * public filter. connectA2dp finds a bonded device, starts discovery, or starts bonding, and for
 * bonded devices calls pair2connectA2dp, which obtains the profile proxy and connects. Results
 * come back through onReceive as connection, bond or found broadcasts. The proxy field is shared
 * by pair2connectA2dp and disconnect.
 */
package com.valnera.bt;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.reflect.Method;
import java.util.List;

public class A2dpReceiver extends BroadcastReceiver {

    /**
     * Profile proxy from the last onServiceConnected; disconnect needs it and does nothing while
     * it is null.
     */
    private BluetoothA2dp mBluetoothA2dp = null;
    private A2dpListener mListener;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address of the connected device, or empty when none; set when a connection is seen and
     * cleared on a disconnect or failed connect.
     */
    private String mConnectAddress = "";

    /**
     * Lazily creates one shared instance, though the public constructor still allows other
     * instances with their own state.
     */
    public static A2dpReceiver getInstance() {
        if (instance == null) {
            instance = new A2dpReceiver();
        }
        return instance;
    }

    private static A2dpReceiver instance;

    /**
     * Lists the actions onReceive handles; callers pass it when registering, and any other action
     * falls through the switch.
     */
    public IntentFilter filter = new IntentFilter();

    public A2dpReceiver() {
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setA2dpListener(A2dpListener listener) {
        mListener = listener;
    }

    synchronized public String getConnectAddress() {
        return mConnectAddress;
    }

    /**
     * getProfileProxy answers later in onServiceConnected. A device that is already connected is
     * only recorded and reported; any other device is connected through the non-public connect
     * method, found by reflection; when that fails the listener hears of a failed connect. A
     * proxy from an earlier call is closed when the new one arrives.
     */
    public void pair2connectA2dp(final Context context, final BluetoothDevice device) {
        BluetoothProfile.ServiceListener servicelistener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) { //当绑定服务时回调
                if (proxy != null) {
                    if (mBluetoothA2dp != null && mBluetoothA2dp != proxy) {
                        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
                    }
                    mBluetoothA2dp = (BluetoothA2dp) proxy;
                    List<BluetoothDevice> devices = mBluetoothA2dp.getConnectedDevices();
                    for (int i = 0; i < devices.size(); i++) {
                        BluetoothDevice b = devices.get(i);
                        if (device.equals(b)) {
                            mConnectAddress = b.getAddress();
                            if (mListener != null)
                                mListener.onDeviceConnected(device);
                            return;
                        }
                    }
                    try {
                        // The lookup searches the declared methods of the proxy's runtime class,
                        // and setAccessible lets the hidden method be invoked.
                        Method connect = mBluetoothA2dp.getClass().getDeclaredMethod("connect", BluetoothDevice.class);//connect
                        connect.setAccessible(true);
                        connect.invoke(proxy, device);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mListener != null)
                            mListener.onDeviceConnectFail(device);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(int profile) { //当解除绑定时回调
                // Dropping the proxy makes disconnect() do nothing until a later pair2connectA2dp
                // supplies a new one.
                if (profile == BluetoothProfile.A2DP) {
                    mBluetoothA2dp = null;
                }
            }
        };
        mBluetoothAdapter.getProfileProxy(context, servicelistener, BluetoothProfile.A2DP);
    }

    /**
     * With isDiscover, a bonded device with the address is connected at once; otherwise discovery
     * runs for up to 10 seconds, and found devices reach the listener through ACTION_FOUND without
     * being connected here. Without isDiscover, an unbonded device is only bonded, with the
     * outcome arriving as ACTION_BOND_STATE_CHANGED, while a bonded one is connected.
     */
    public void connectA2dp(final Context context, final String deviceAddress, boolean isDiscover) {
        if (isDiscover) {  //是否需要搜索新设备
            //找到devices;
            if (mBluetoothAdapter.isDiscovering()) {
                // Any scan already running is stopped before the bonded devices are checked and a
                // connect or new scan begins.
                mBluetoothAdapter.cancelDiscovery();
            }
            for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {  //get bonded devices
                if (device.getAddress().equals(deviceAddress)) {
                    pair2connectA2dp(context,device);   //connect
                    return;
                }
            }
            mBluetoothAdapter.startDiscovery();
            // A background thread ends discovery after 10 seconds unless it has already stopped.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10*1000);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (mBluetoothAdapter.isDiscovering()) {
                        mBluetoothAdapter.cancelDiscovery();
                    }
                }
            }).start();
        } else {
            BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);
            if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                BtMethod.createBond(bluetoothDevice);  //click pair...
            } else {
                pair2connectA2dp(context,bluetoothDevice);
            }
        }
    }

    /**
     * Works only with the proxy kept by pair2connectA2dp. It calls the hidden disconnect, then
     * closes and drops the proxy, so the next connect must fetch a new one. mConnectAddress is
     * left for the disconnect broadcast to clear.
     */
    public void disconnect(String deviceAddress) {
        BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);
        if (bluetoothDevice != null && mBluetoothA2dp != null) {
            try {
                Method disconnect = mBluetoothA2dp.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class);
                disconnect.setAccessible(true);
                disconnect.invoke(mBluetoothA2dp, bluetoothDevice);
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
                mBluetoothA2dp = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED:
                // Only playing and not-playing states reach the listener; a missing state reads as
                // -1 and is ignored.
                int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
                switch (state) {

                    case BluetoothA2dp.STATE_PLAYING:
                        if (mListener != null) mListener.onA2dpPlayingStateChange(true);
                        break;
                    case BluetoothA2dp.STATE_NOT_PLAYING:
                        if (mListener != null) mListener.onA2dpPlayingStateChange(false);
                        break;
                }
                break;
            case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int prevState = intent.getIntExtra(BluetoothA2dp.EXTRA_PREVIOUS_STATE, BluetoothA2dp.STATE_DISCONNECTED);
                state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED);
                // Transitions are checked in order: any move to connected records the address,
                // connected to disconnected is a disconnect, and connecting to disconnected is a
                // failed connect. Missing extras count as disconnected, and with no listener the
                // address is left unchanged.
                if (state == BluetoothA2dp.STATE_CONNECTED && mListener != null) {
                    mConnectAddress = remoteDevice.getAddress();
                    mListener.onDeviceConnected(remoteDevice);
                } else if (prevState == BluetoothA2dp.STATE_CONNECTED && state == BluetoothA2dp.STATE_DISCONNECTED && mListener != null) {
                    mConnectAddress = "";
                    mListener.onDeviceDisconnected(remoteDevice);
                } else if (prevState == BluetoothA2dp.STATE_CONNECTING && state == BluetoothA2dp.STATE_DISCONNECTED && mListener != null) {
                    mConnectAddress = "";
                    mListener.onDeviceConnectFail(remoteDevice);
                }
                break;
            case BluetoothDevice.ACTION_FOUND:
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (mListener != null) mListener.onDeviceFound(bluetoothDevice);
                break;
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only bonded and none are reported; bonding in progress and a missing state, read
                // as ERROR, are ignored.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                if (bondState == BluetoothDevice.BOND_BONDED && mListener != null) {
                    mListener.onDeviceBonded(device);
                } else if (bondState == BluetoothDevice.BOND_NONE && mListener != null) {
                    mListener.onDeviceNone(device);
                }
                break;
        }
    }

    /**
     * onDeviceConnected can come both from pair2connectA2dp, when the device is already connected,
     * and from the connection broadcast; onDeviceConnectFail comes from a failed reflective
     * connect or a connecting-to-disconnected change.
     */
    public interface A2dpListener {
        void onDeviceConnected(BluetoothDevice device);

        void onDeviceDisconnected(BluetoothDevice device);

        void onDeviceConnectFail(BluetoothDevice device);

        void onA2dpPlayingStateChange(boolean play);

        void onDeviceFound(BluetoothDevice device);

        void onDeviceBonded(BluetoothDevice device);

        void onDeviceNone(BluetoothDevice device);
    }
}
