package com.valnera.bt;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Bonding calls on a remote device. removeBond is hidden in the SDK, so it is reached by
 * reflection; errors are only printed and give false.
 */
public class BtMethod {

    /**
     * True means bonding was started; the result arrives as ACTION_BOND_STATE_CHANGED.
     */
    public static boolean createBond(BluetoothDevice device) {
        try {
            return device.createBond();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean removeBond(BluetoothDevice device) {
        boolean ret = false;
        if (device != null) {
            try {
                Method removeBond = device.getClass().getMethod("removeBond");
                ret = (boolean) removeBond.invoke(device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
}
