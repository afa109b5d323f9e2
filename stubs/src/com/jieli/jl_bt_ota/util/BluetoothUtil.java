package com.jieli.jl_bt_ota.util;

import java.util.Locale;

/**
 * Stand-in for the light's firmware-upgrade library (JieLi OTA): conversions between a Bluetooth
 * address "AA:BB:CC:DD:EE:FF" and its six bytes.
 */
public class BluetoothUtil {

    public static byte[] addressCovertToByteArray(String address) {
        String[] parts = address.split(":");
        byte[] data = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            data[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return data;
    }

    public static String hexDataCovetToAddress(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
