package com.jieli.jl_bt_ota.util;

/**
 * Stand-in for the light's firmware-upgrade library (JieLi OTA): unsigned byte/int conversions.
 */
public class CHexConver {

    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    public static byte intToByte(int i) {
        return (byte) i;
    }
}
