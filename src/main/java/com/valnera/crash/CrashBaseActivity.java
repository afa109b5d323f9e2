package com.valnera.crash;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: tells CrashApplication of each activity's create and destroy.
 */
public class CrashBaseActivity extends AppCompatActivity {

    protected CrashApplication mCrashApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCrashApplication = (CrashApplication) getApplication();
        mCrashApplication.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        mCrashApplication.removeActivity(this);
        super.onDestroy();
    }
}
