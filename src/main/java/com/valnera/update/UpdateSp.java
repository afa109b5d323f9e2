/*
 * Keeps update state in the private "config" SharedPreferences file: whether update notices are
 * wanted, and the latest version seen. getInstance hands out one shared instance, and each setter
 * writes synchronously through commit.
 */
package com.valnera.update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 记录更新信息的缓存
 */

public class UpdateSp {
    public static final String NOTICE_UPDATE = "NOTICE_UPDATE";
    public static final String LATEST_VERSION = "LATEST_VERSION";

    /**
     * Selects the update source; UpdateHelper scrapes the store page instead of reading the JSON
     * URL when this equals "Google".
     */
    public static final String mUpdateNetwork = "Google";

    private Context mContext;
    private SharedPreferences mSharedPreferences;

    private static UpdateSp instance;

    public static synchronized UpdateSp getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateSp(context);
        }
        return instance;
    }

    public UpdateSp(Context context) {
        this.mContext = context;
        mSharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * 是否通知更新
     */
    public boolean getNoticeUpdate() {
        // Defaults to true, so notices stay on until false is stored through setNoticeUpdate.
        return mSharedPreferences.getBoolean(NOTICE_UPDATE, true);
    }

    /**
     * 设置是否通知更新
     */
    public void setNoticeUpdate(boolean enable) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(NOTICE_UPDATE, enable);
        editor.commit();
    }

    /**
     * 最新版本
     */
    public String getLatestVersion() {
        // The default "1.3" equals the version UpdateHelper treats as current, so with nothing
        // stored no update is reported.
        return mSharedPreferences.getString(LATEST_VERSION, "1.3");
    }

    /**
     * 更新最新版本
     */
    public void setLatestVersion(String value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(LATEST_VERSION, value);
        editor.commit();
    }

}
