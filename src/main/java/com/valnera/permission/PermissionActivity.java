package com.valnera.permission;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.valnera.app.suncsmart.R;

/**
 * Lists the permissions that callers put into PermissionAdapter and asks for them. Each one
 * granted leaves the list and is broadcast as ACTION_PERMISSION_OPEN to this app. With the extra
 * NEED_GPS it also offers the location settings. It closes once nothing is left.
 */
public class PermissionActivity extends AppCompatActivity {
    private static final int REQUEST_PERMISSION = 1;

    private ListView lv_permission;
    private Button bt_allow;
    private Button bt_open_gps;

    private PermissionAdapter mPermissionAdapter;
    private boolean mNeedGps;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_allow:
                    requestPermissions();
                    break;
                case R.id.bt_open_gps:
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        mPermissionAdapter = PermissionAdapter.getInstance();
        mNeedGps = getIntent().getBooleanExtra("NEED_GPS", false);
        lv_permission = findViewById(R.id.lv_permission);
        lv_permission.setAdapter(mPermissionAdapter);
        bt_allow = findViewById(R.id.bt_allow);
        bt_allow.setOnClickListener(mOnClickListener);
        bt_open_gps = findViewById(R.id.bt_open_gps);
        bt_open_gps.setOnClickListener(mOnClickListener);
        requestPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions or GPS may have been turned on elsewhere (settings) meanwhile.
        removeGranted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            removeGranted();
        }
    }

    private void requestPermissions() {
        String[] permissions = mPermissionAdapter.getPermissions();
        if (permissions.length > 0) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION);
        }
    }

    /**
     * Removes and broadcasts every listed permission that is now held, and closes when no
     * permission is left and GPS is no longer needed.
     */
    private void removeGranted() {
        for (String permission : mPermissionAdapter.getPermissions()) {
            if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                mPermissionAdapter.removePermission(permission);
                Intent intent = new Intent(PermissionCallback.ACTION_PERMISSION_OPEN);
                intent.putExtra(PermissionCallback.EXTRA_PERMISSION, permission);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        }
        if (mNeedGps && PermissionHelper.checkGPS(this)) {
            mNeedGps = false;
        }
        bt_allow.setVisibility(mPermissionAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
        bt_open_gps.setVisibility(mNeedGps ? View.VISIBLE : View.GONE);
        if (mPermissionAdapter.getCount() == 0 && !mNeedGps) {
            finish();
        }
    }
}
