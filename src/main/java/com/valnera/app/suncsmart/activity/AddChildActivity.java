package com.valnera.app.suncsmart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.database.ChildRecord;
import com.valnera.bt.DeviceAdapter;
import com.valnera.bt.DeviceItem;
import com.valnera.crash.CrashBaseActivity;

import org.litepal.LitePal;

/**
 * Lists the lights the app has stored, each address once; the one tapped is returned to the
 * caller (GroupFragment) with its address, name, model and status.
 */
public class AddChildActivity extends CrashBaseActivity {

    private ImageView iv_back;
    private ListView lv_child;
    private DeviceAdapter mDeviceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_child);

        iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        lv_child = findViewById(R.id.lv_child);
        mDeviceAdapter = new DeviceAdapter();
        // A light stored in several groups has one record per group: addItem keeps one row per
        // address.
        for (ChildRecord record : LitePal.findAll(ChildRecord.class)) {
            DeviceItem item = new DeviceItem(record.address, record.name, record.status);
            item.mModel = record.model;
            mDeviceAdapter.addItem(item);
        }
        lv_child.setAdapter(mDeviceAdapter);
        lv_child.setOnItemClickListener((parent, view, position, id) -> {
            DeviceItem item = (DeviceItem) mDeviceAdapter.getItem(position);
            Intent data = new Intent();
            data.putExtra("CHILD_ADDRESS", item.mAddress);
            data.putExtra("CHILD_NAME", item.mName);
            data.putExtra("CHILD_MODEL", item.mModel);
            data.putExtra("CHILD_STATUS", item.mState);
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
