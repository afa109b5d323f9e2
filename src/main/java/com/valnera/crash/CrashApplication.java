package com.valnera.crash;

import android.app.Activity;
import android.app.Application;

import com.hjq.toast.ToastUtils;

import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: starts the database and the toast at launch and keeps the live activities, which
 * CrashBaseActivity adds on create and removes on destroy.
 */
public class CrashApplication extends Application {

    private final List<Activity> mActivityList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        LitePal.initialize(this);
        ToastUtils.init(this);
    }

    public void addActivity(Activity activity) {
        mActivityList.add(activity);
    }

    public void removeActivity(Activity activity) {
        mActivityList.remove(activity);
    }

    /**
     * True while an activity of exactly this class is alive.
     */
    public boolean isExist(Class<?> clazz) {
        for (Activity activity : mActivityList) {
            if (activity.getClass().equals(clazz)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finishes every live activity, newest first.
     */
    public void clearAllActivity() {
        for (int i = mActivityList.size() - 1; i >= 0; i--) {
            mActivityList.get(i).finish();
        }
        mActivityList.clear();
    }
}
