package com.jieli.jl_bt_ota.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the light's firmware-upgrade library (JieLi OTA): the library's own settings file.
 */
public class PreferencesHelper {
    private static final String NAME = "jl_ota_preferences";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
