/*
 * Lists nearby Bluetooth LE devices whose advertisement carries the manufacturer data in
 * OrderSet.mManufactureData, together with devices the system already reports as GATT-connected,
 * and lets the user connect or disconnect them through a MainListener. scanDevice first checks
 * that Bluetooth is on and, on Android 6 and later, that location permission and location services
 * are available, then starts a scan that stops itself after 10 seconds. The two scan callbacks,
 * one per API level, feed matching devices into the shared DeviceAdapter. The mScanning flag, the
 * progress bar and the scan button's drawable level are always changed together by scanDevice and
 * stopScanDevice. setMainListener has to be called before the dialog is shown, because onStart and
 * every click handler call the listener.
 */
package com.valnera.app.suncsmart.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valnera.app.suncsmart.OrderSet;
import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.activity.MainListener;
import com.valnera.app.suncsmart.adapter.ChildItem;
import com.valnera.app.suncsmart.database.ChildRecord;
import com.valnera.bt.DeviceAdapter;
import com.valnera.bt.DeviceItem;
import com.valnera.bt.ScanRecordUtil;
import com.valnera.permission.PermissionActivity;
import com.valnera.permission.PermissionAdapter;
import com.valnera.permission.PermissionHelper;

import org.litepal.LitePal;

import java.util.List;

public class ScanDialog extends AlertDialog {

    private MainListener mMainListener;
    private View mRootView;
    private ImageView bt_close;
    private ImageView bt_scan;
    private ImageView bt_one_connect;
    private ProgressBar pb_prompt;
    private ListView lv_device;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanCallback mScanCallback;
    private BluetoothLeScanner mBluetoothLeScanner;
    private DeviceAdapter mDeviceAdapter;

    private Handler mHandler;
    /**
     * Stops a second scan from starting while one runs; stopScanDevice is the only place that
     * clears it.
     */
    private boolean mScanning = false;

    public ScanDialog(Context context){
        super(context);
        // Inflated in the constructor rather than in onCreate, so the views, adapter and listeners
        // exist before the dialog is ever shown and onCreate only attaches the view.
        mRootView = LayoutInflater.from(context).inflate(R.layout.activity_scan,null);

        bt_one_connect = mRootView.findViewById(R.id.bt_one_connect);
        bt_one_connect.setOnClickListener(mOnClickListener);

        lv_device = mRootView.findViewById(R.id.lv_device);
        mDeviceAdapter = new DeviceAdapter();
        lv_device.setAdapter(mDeviceAdapter);
        lv_device.setOnItemClickListener((parent, view, position, id) -> {
            DeviceItem deviceItem  = (DeviceItem) mDeviceAdapter.getItem(position);
            // Clicking an item toggles it: a Connected item is disconnected and every other state
            // asks for a connection.
            if(deviceItem.mState==DeviceItem.Connected) {
                mMainListener.onDisconnectBle(deviceItem.mAddress);
                // Every stored ChildRecord with this address is updated, not only the first, so
                // duplicate rows all end up in the Disconnect status.
                List<ChildRecord> childRecordList = LitePal.where("address=?", deviceItem.mAddress).find(ChildRecord.class);
                for(ChildRecord childRecord : childRecordList){
                    childRecord.status = ChildItem.Disconnect;
                    childRecord.save();
                }
            }else {
                // The item is marked Connecting before the request goes out, so the list shows the
                // pending state until the listener reports back through updateDeviceItem.
                mDeviceAdapter.update(deviceItem.mAddress, DeviceItem.Connecting);
                mMainListener.onConnectBle(deviceItem.mAddress);
            }
        });
        pb_prompt = mRootView.findViewById(R.id.pb_prompt);
        pb_prompt.setVisibility(View.GONE);
        bt_scan = mRootView.findViewById(R.id.bt_scan);
        bt_scan.setOnClickListener(mOnClickListener);
        bt_close = mRootView.findViewById(R.id.bt_close);
        bt_close.setOnClickListener(mOnClickListener);

        mBluetoothManager = (BluetoothManager)getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // On API 21 and later, BluetoothLeScanner with a ScanCallback is used; older versions use
        // the adapter's LeScanCallback. Only the callback for the running API level is created,
        // and scanDevice and stopScanDevice branch on the same version check, so they always use
        // the matching one.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    // Only advertisements that match the manufacturer data pattern are listed.
                    // Byte 4 of the matched data, masked with 0xFF, becomes the model, so a byte
                    // of -1 gives 255.
                    ScanRecordUtil scanRecordUtil = ScanRecordUtil.parseFromBytes(result.getScanRecord().getBytes());
                    byte[] data = scanRecordUtil.matchManufactureData(OrderSet.mManufactureData);
                    if (data != null) {
                        DeviceItem deviceItem = new DeviceItem(result,DeviceItem.Disconnect);
                        deviceItem.mModel = data[4] & 0xFF;
                        mDeviceAdapter.addItem(deviceItem);
                    }
                }
            };
        } else {
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                    ScanRecordUtil scanRecordUtil = ScanRecordUtil.parseFromBytes(scanRecord);
                    byte[] data = scanRecordUtil.matchManufactureData(OrderSet.mManufactureData);
                    if (data != null) {
                        // On the legacy path, the displayed name comes from the parsed scan
                        // record.
                        DeviceItem deviceItem = new DeviceItem(device,scanRecordUtil.getDeviceName(),DeviceItem.Disconnect);
                        deviceItem.mModel = data[4] & 0xFF;
                        mDeviceAdapter.addItem(deviceItem);
                    }
                }
            };
        }

        mHandler = new Handler();
    }

    public void scanDevice(){
        // A null adapter means the phone has no Bluetooth. In that case, and when Bluetooth is
        // off, the listener is asked to handle enabling it, and no scan starts.
        if(mBluetoothAdapter==null||!mBluetoothAdapter.isEnabled()){
            mMainListener.onAskOpenBluetooth();
        }else{
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                boolean isNeedGPS = PermissionHelper.checkBLEOpenGPS(getContext());
                boolean isNeedLocal = !PermissionHelper.checkPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

                // When location services or permission is missing, PermissionActivity is opened
                // and this call returns without scanning; a later call, from onStart or the scan
                // button, has to start the scan.
                if(isNeedGPS||isNeedLocal) {
                    Intent intent = new Intent(getContext(), PermissionActivity.class);
                    intent.putExtra("NEED_GPS",isNeedGPS);
                    // The permission is queued in the PermissionAdapter singleton before the
                    // activity starts, so the activity can find it to request.
                    if(isNeedLocal)PermissionAdapter.getInstance().addPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                    getContext().startActivity(intent);

                    return;
                }
            }

            // The running check comes after the Bluetooth and permission checks, so the permission
            // screen can still open while a scan is running.
            if(mScanning)return;
            mScanning = true;
            mDeviceAdapter.clear();

            // After clearing, the list is seeded with devices the system reports as
            // GATT-connected, so they appear before any scan result arrives.
            List<BluetoothDevice> deviceList = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            for(BluetoothDevice device : deviceList){
                ChildRecord childRecord = LitePal.where("address =?",device.getAddress()).findFirst(ChildRecord.class);
                // A connected device with a stored record shows as Connected, with the stored name
                // and model. A connected device without a record is disconnected through the
                // listener and listed as Disconnect with an empty name.
                if(childRecord!=null){
                    DeviceItem deviceItem = new DeviceItem(childRecord.address,childRecord.name,DeviceItem.Connected);
                    deviceItem.mModel = childRecord.model;
                    mDeviceAdapter.addItem(deviceItem);
                }else{
                    mMainListener.onDisconnectBle(device.getAddress());
                    DeviceItem deviceItem = new DeviceItem(device,"", DeviceItem.Disconnect);
                    mDeviceAdapter.addItem(deviceItem);
                }
            }

            pb_prompt.setVisibility(View.VISIBLE);
            bt_scan.getDrawable().setLevel(1);
            // The scan ends after 10000 ms even if the user never stops it. The stop of an earlier
            // scan is dropped first, so it cannot cut this one short.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScanDevice();
                }
            },10000);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                // The scanner is fetched from the adapter on every start and stop rather than
                // cached.
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                mBluetoothLeScanner.startScan(mScanCallback);
            }else{
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
    }

    private void stopScanDevice(){
        // The scanner calls are skipped when Bluetooth is off, but the flag, progress bar and
        // button level are still reset, so the dialog leaves its scanning state either way.
        if(mBluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                mBluetoothLeScanner.stopScan(mScanCallback);
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
        mScanning = false;
        pb_prompt.setVisibility(View.GONE);
        bt_scan.getDrawable().setLevel(0);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_one_connect:
                    // Every item not in the Connected state, including items already Connecting,
                    // is set to Connecting and sent a new connect request.
                    for(int i = 0;i < mDeviceAdapter.getCount();i ++) {
                        DeviceItem deviceItem = (DeviceItem) mDeviceAdapter.getItem(i);
                        if (deviceItem.mState != DeviceItem.Connected) {
                            mDeviceAdapter.update(deviceItem.mAddress,DeviceItem.Connecting);
                            mMainListener.onConnectBle(deviceItem.mAddress);
                        }
                    }
                    break;
                case R.id.bt_scan:
                    if(mScanning)stopScanDevice();
                    else scanDevice();
                    break;
                case R.id.bt_close:
                    // Stops the scan before dismissing; the dismiss listener set in onCreate calls
                    // stopScanDevice again.
                    stopScanDevice();
                    dismiss();
                    break;

            }

        }
    };

    public DeviceItem getDeviceItem(String address){
        return mDeviceAdapter.getItem(address);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A ColorDrawable with color 0 is fully transparent, so only the inflated layout is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // The dialog cannot be closed by the back key or an outside touch; the close button or a
        // dismiss call is needed, and either one stops the scan.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(mRootView);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopScanDevice();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // A scan starts each time the dialog becomes visible.
        scanDevice();

        // Each ChildRecord stored with status "2" is sent a connect request unless the listener's
        // checkAddress returns true for its address.
        List<ChildRecord> childRecordList = LitePal.where("status=?","2").find(ChildRecord.class);
        for(ChildRecord childRecord : childRecordList){
            if(!mMainListener.checkAddress(childRecord.address))mMainListener.onConnectBle(childRecord.address);
        }
    }

    public void setMainListener(MainListener mainListener){
        this.mMainListener = mainListener;
    }

    /**
     * Lets the listener push connection state changes into the list by address.
     */
    public void updateDeviceItem(String address,int state){
        mDeviceAdapter.update(address,state);
    }

    public void addDeviceItem(DeviceItem deviceItem){
        mDeviceAdapter.addItem(deviceItem);
    }

}
