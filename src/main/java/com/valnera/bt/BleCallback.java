/*
 * Holds only constants: action names and extra keys for Bluetooth LE event intents, plus int codes
 * for connection states.
 */
package com.valnera.bt;

public class BleCallback {



    public static final String ACTION_BLE_STATE_CHANGED = "com.valnera.bt.action.BLE_STATE_CHANGED";
    public static final String EXTRA_BLE_STATE = "com.valnera.bt.extra.BLE_STATE";

    /**
     * The four state codes are distinct ints from 0 to 3, so a receiver can switch on them
     * directly.
     */
    public static final int BLE_STATE_DISCONNECTED = 0;
    public static final int BLE_STATE_CONNECT_ERROR = 1;
    public static final int BLE_STATE_CONNECTED = 2;
    public static final int BLE_STATE_DISCOVERY_SERVICE = 3;

    public static final String ACTION_BLE_NOTIFICATION_SET = "com.valnera.bt.action.BLE_NOTIFICATION_CHANGE";
    public static final String ACTION_BLE_CHARACTERISTIC_WRITE = "com.valnera.bt.action.BLE_CHARACTERISTIC_WRITE";
    public static final String ACTION_BLE_CHARACTERISTIC_CHANGED = "com.valnera.bt.action.BLE_CHARACTERISTIC_CHANGED";
    public static final String ACTION_BLE_CHARACTERISTIC_READ = "com.valnera.bt.action.BLE_CHARACTERISTIC_READ";

    /**
     * Its action text differs from ACTION_BLE_NOTIFICATION_SET's, so the two broadcasts stay
     * distinct despite their similar wording.
     */
    public static final String ACTION_BLE_DESCRIPTOR_WRITE = "com.valnera.bt.action.BLE_NOTIFICATION_STATUS_CHANGED";

    public static final String EXTRA_BLE_NOTIFICATION_SET_RESULT = "com.valnera.bt.extra.BLE_NOTIFICATION_SET_RESULT";
    public static final String EXTRA_BLE_NOTICE_UUID = "com.valnera.bt.extra.BLE_NOTICE_UUID";
    public static final String EXTRA_BLE_CHARACTERISTIC = "com.valnera.bt.extra.BLE_CHARACTERISTIC";

    public static final String EXTRA_BLE_NOTIFICATION_STATE = "com.valnera.bt.extra.BLE_NOTIFICATION_STATE";
    public static final String EXTRA_BLE_SERVICE_UUID = "com.valnera.bt.extra.BLE_SERVICE_UUID";
    public static final String EXTRA_BLE_VALUE = "com.valnera.bt.extra.BLE_VALUE";
    public static final String EXTRA_BLE_STATUS = "com.valnera.bt.extra.BLE_STATUS";

}
