/*
 * Keeps the light's last known state in the private preferences file named "light". The state is
 * held as strings of command hex, which Convert.hexStringToBytes turns back into 6-byte frames,
 * plus an on/off flag. Callers normally share the instance from getInstance. Each setter commits
 * at once, so the value is on disk when the setter returns.
 */
package com.valnera.app.suncsmart;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The light's last known settings. Brightness, mode and clocks are stored as the hex of the command
 * a light reported, so they can be written again to a light that connects later.
 */
public class SpUtil {
    public static final String ADDRESS = "ADDRESS";
    public static final String CLOCK = "CLOCK";
    public static final String CLOCK1 = "CLOCK1";
    public static final String BRIGHTNESS = "BRIGHTNESS";
    public static final String MODE = "MODE";
    public static final String LIGHT_ON_OFF = "LIGHT_ON_OFF";

    private Context mContext;
    private SharedPreferences mSharedPreferences;

    private static SpUtil instance;

    /**
     * Synchronized so that two threads asking at the same time cannot each build an instance; the
     * context passed on any later call is ignored.
     */
    public static synchronized SpUtil getInstance(Context context) {
        if (instance == null) {
            instance = new SpUtil(context);
        }
        return instance;
    }

    public SpUtil(Context context) {
        // The application context is kept, so the shared instance does not hold on to the activity
        // that first asked for it.
        this.mContext = context.getApplicationContext();
        mSharedPreferences = mContext.getSharedPreferences("light", Context.MODE_PRIVATE);
    }

    /**
     * 第一个连接的灯的地址
     */
    public void setAddress(String address) {
        putString(ADDRESS, address);
    }

    /**
     * 闹钟0，默认关闭的 00:00
     */
    public String getClock() {
        // The default is a clock frame with serial 00 in byte 1 and all values zero: 05 00 00 00
        // 00 00.
        return mSharedPreferences.getString(CLOCK, "050000000000");
    }

    public void setClock(String value) {
        putString(CLOCK, value);
    }

    /**
     * 闹钟1，默认关闭的 00:00
     */
    public String getClock1() {
        return mSharedPreferences.getString(CLOCK1, "050100000000");
    }

    public void setClock1(String value) {
        putString(CLOCK1, value);
    }

    /**
     * 亮度，默认 100
     */
    public String getBrightness() {
        // Byte 2 of this frame is the brightness: 0x64 is 100, the top of the 5..100 range.
        return mSharedPreferences.getString(BRIGHTNESS, "020164000000");
    }

    public void setBrightness(String value) {
        putString(BRIGHTNESS, value);
    }

    /**
     * 模式（颜色或形式），默认白色
     */
    public String getMode() {
        // Colour command 03 01 00 with red, green and blue all FF.
        return mSharedPreferences.getString(MODE, "030100FFFFFF");
    }

    public void setMode(String value) {
        putString(MODE, value);
    }

    /**
     * 灯是否开着，默认关
     */
    public boolean getLightOnOff() {
        return mSharedPreferences.getBoolean(LIGHT_ON_OFF, false);
    }

    public void setLightOnOff(boolean on) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(LIGHT_ON_OFF, on);
        editor.commit();
    }

    private void putString(String key, String value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
