/*
 * Lets the user pick a nearby Bluetooth LE device and flash new firmware to it. A scan fills the
 * device list with advertisers whose scan record passes the manufacturer-data check. Tapping a row
 * connects it through BleManager. Once OTAManager reports the link, a notification handshake on
 * FFF1 asks whether upgrading is allowed and then reads the device's client code, model and
 * version. The upgrade button asks a server for the newest file, downloads it into the external
 * cache when it is absent and hands it to OTAManager; the flags mIsOta and mCanOta, plus each
 * row's mState, are shared between click handlers and callbacks and decide which step may run.
 */
package com.valnera.app.suncsmart.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hjq.toast.ToastUtils;
import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.util.BluetoothUtil;
import com.jieli.jl_bt_ota.util.CHexConver;
import com.jieli.jl_bt_ota.util.PreferencesHelper;
import com.jieli.ota.OTAManager;
import com.jieli.ota.ble.BleManager;
import com.jieli.ota.ble.interfaces.BleEventCallback;
import com.valnera.app.suncsmart.OrderSet;
import com.valnera.app.suncsmart.R;
import com.valnera.bt.Convert;
import com.valnera.bt.ScanRecordUtil;
import com.valnera.bt.ota.OtaDeviceAdapter;
import com.valnera.bt.ota.OtaDeviceItem;
import com.valnera.bt.ota.OtaUtil;
import com.valnera.crash.CrashBaseActivity;
import com.valnera.permission.PermissionActivity;
import com.valnera.permission.PermissionAdapter;
import com.valnera.permission.PermissionHelper;
import com.valnera.update.AskUpdateActivity;
import com.valnera.update.UpdateHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Everything is set up in onCreate only when the launching intent's SYSTEM_SUPPORT extra is true
 * or absent; otherwise the managers, adapter and callbacks stay null and the screen shows only a
 * not-supported prompt.
 */
public class FirmwareUpdateActivity extends CrashBaseActivity {

    //Request for enable bluetooth
    public static final int REQUEST_ENABLE_BT = 1;
    //System version supports OTA
    public final static String SYSTEM_SUPPORT = "SYSTEM_SUPPORT";

    /**
     * Its list of GATT-connected devices lets a new scan keep the rows of devices that are already
     * connected.
     */
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Fetched again from the adapter before each start and stop rather than cached once.
     */
    private BluetoothLeScanner mBluetoothLeScanner;

    //System OTA support or not
    private boolean mSystemSupport = true;
    //Is scanning
    private boolean mScanning = false;
    //Scan callback
    private ScanCallback mScanCallback;

    //Title
    private TextView tv_title;
    //Devices list
    private ListView lv_device;
    //Prompt
    private ProgressBar bar_prompt;
    private TextView tv_prompt;
    //Close
    private ImageView iv_close;
    //Scan
    private TextView bt_scan;
    //Update
    private TextView bt_upgrade;

    /**
     * Main-thread handler used only to post the 10-second automatic scan stop; startScan21 clears
     * every pending post before it adds a new one.
     */
    private Handler mHandler;
    /**
     * Rows are keyed by device address. A row's mState is set to 1 while connecting, 2 once the
     * version reply arrives and 0 on disconnect, and only state 2 lets an upgrade start.
     */
    private OtaDeviceAdapter mOtaDeviceAdapter;

    /**
     * Created in onCreate; its Bluetooth callback sets mCanOta and starts the notification
     * handshake, and it runs the firmware transfer with mIUpgradeCallback.
     */
    private OTAManager mOTAManager;
    private BleManager mBleManager;

    //Update
    private String mFilePath = "";
    /**
     * Built in onCreate and passed to every startOTA call; its methods keep mIsOta and the button
     * label in step with the transfer.
     */
    private IUpgradeCallback mIUpgradeCallback;

    /**
     * Shared by the scan, upgrade and close views; the scan and upgrade buttons get it only in the
     * supported branch of onCreate.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // One button toggles scanning, so its label, set in startScan21 and
                // stopScanDevice, has to match mScanning.
                case R.id.bt_scan:
                    if (mScanning) {
                        stopScanDevice();
                    } else {
                        scanDevice();
                    }
                    break;
                case R.id.bt_upgrade: {
                    // Storage read permission is checked before anything else, so even cancelling
                    // a running update needs it first; without it, PermissionActivity is opened
                    // with the permission queued and the click ends.
                    boolean permission = PermissionHelper.checkPermission(FirmwareUpdateActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (!permission) {
                        Intent intent = new Intent(FirmwareUpdateActivity.this, PermissionActivity.class);
                        PermissionAdapter.getInstance().addPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                        startActivity(intent);
                        return;
                    }
                    // While a transfer runs, this button acts as cancel; onCancelOTA then clears
                    // mIsOta.
                    if (mIsOta) {
                        mOTAManager.cancelOTA();
                    } else if (mCanOta) {
                        BluetoothDevice bluetoothDevice = mOTAManager.getConnectedDevice();
                        if (bluetoothDevice == null) {
                            ToastUtils.show(R.string.select_device_first);
                            return;
                        }
                        OtaDeviceItem deviceItem = mOtaDeviceAdapter.getItem(bluetoothDevice.getAddress());
                        // State 2 is set only after the device has sent its version, so the client
                        // code, model and version that upgrade reads are filled in.
                        if (deviceItem.mState == 2) {
                            // Notifications on FFF1 are switched off before the transfer;
                            // onConnection also skips turning them back on while mIsOta is true.
                            mBleManager.setCharacteristicNotification(bluetoothDevice, OrderSet.FFF0, OrderSet.FFF1, false);
                            upgrade(deviceItem);
                        } else {
                            ToastUtils.show(R.string.select_device_first);
                        }
                    } else {
                        ToastUtils.show(R.string.select_device_first);
                    }
                }
                break;
                case R.id.iv_close:
                    finish();
                    break;
            }
        }
    };

    /**
     * Starts a fresh scan unless one is already running. The list is rebuilt so that rows for
     * currently GATT-connected devices survive with their state and version, while all other rows
     * are dropped and refilled by onScanResult. The scan stops on its own after 10000 ms.
     */
    private void startScan21() {
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mScanning) {
            return;
        }
        //Stop scan
        mBluetoothLeScanner.stopScan(mScanCallback);
        mScanning = true;
        //Connected devices keep their rows, with state and version
        ArrayList<OtaDeviceItem> connected = new ArrayList<>();
        for (BluetoothDevice device : mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT)) {
            OtaDeviceItem deviceItem = mOtaDeviceAdapter.getItem(device.getAddress());
            // A connected device that has no row yet gets a new one in state 0.
            connected.add(deviceItem != null ? deviceItem : new OtaDeviceItem(device, 0));
        }
        //Clear all
        mOtaDeviceAdapter.clear();
        //Add connected device
        for (OtaDeviceItem deviceItem : connected) {
            mOtaDeviceAdapter.addItem(deviceItem);
        }
        mBluetoothLeScanner.startScan(mScanCallback);

        tv_prompt.setText("");
        bar_prompt.setVisibility(View.VISIBLE);
        bt_scan.setText(R.string.stop_scan);
        //The stop of an earlier scan must not cut this one short
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScanDevice();
            }
        }, 10000);
    }

    /**
     * Also runs when no scan is active, as from the timer or a row tap. The scanner is touched
     * only while Bluetooth is on, but the flag and the scan button label are reset in every case.
     */
    private void stopScanDevice() {
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mBluetoothLeScanner.stopScan(mScanCallback);
        }
        mScanning = false;

        bar_prompt.setVisibility(View.GONE);
        bt_scan.setText(R.string.scan_device);
    }


    /**
     * When Bluetooth is off or there is no adapter, this asks the system to enable it. On API 23
     * and up, it first checks location permission and location services and opens
     * PermissionActivity when either is missing. Otherwise startScan21 runs. onStart calls this
     * each time the screen becomes visible.
     */
    private void scanDevice() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            //Ask the user to enable bluetooth
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean needOpenGPS = PermissionHelper.checkBLEOpenGPS(this);
                boolean hasLocationPerm =
                        PermissionHelper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

                if (needOpenGPS || !hasLocationPerm) {
                    //Request Permission
                    Intent intent = new Intent(this, PermissionActivity.class);
                    // NEED_GPS tells PermissionActivity whether location services also have to be
                    // switched on.
                    intent.putExtra("NEED_GPS", needOpenGPS);
                    PermissionAdapter.getInstance().addPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                    startActivity(intent);
                } else {
                    startScan21();
                }
            } else {//No permission required
                startScan21();
            }
        }
    }

    /**
     * Runs the server check, download and OTA start on a new thread. A reply without fileVersion
     * ends silently. A server version that does not compare higher shows the up-to-date tip, and
     * any exception shows the failure toast.
     */
    private void upgrade(OtaDeviceItem pItem) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = OtaUtil.getUpdateInfo(pItem.mClientCode, pItem.mModel);
                    //The version number needs to be updated
                    if (result != null && result.has("fileVersion")) {
                        String serverVersion = result.getString("fileVersion");
                        // Only a negative comparison result continues to the file step; zero or a
                        // positive result shows the up-to-date tip.
                        if (UpdateHelper.compareVersion(pItem.mVersion, serverVersion) < 0) {
                            // fileName comes from the server reply and becomes the last part of
                            // the cache path.
                            String mFileName = result.getString("fileName");
                            File path = new File(getExternalCacheDir().getPath());
                            if (!path.exists()) {
                                path.mkdir();
                            }
                            mFilePath = getExternalCacheDir().getPath() + File.separator + mFileName;
                            File file = new File(mFilePath);
                            // A name that resolves outside the cache folder, such as one starting
                            // with "../", ends the upgrade here without any message.
                            if (!isInsideDir(path, file)) {
                                return;
                            }
                            // A file left by an earlier download with the same name is reused
                            // instead of being fetched again.
                            if (file.exists()) {
                                mOTAManager.setFirmWareFile(file);
                                mOTAManager.startOTA(mIUpgradeCallback);
                            } else {//file not exists download from server
                                // download writes to mFilePath and reports success; on false, no
                                // transfer starts.
                                boolean download = OtaUtil.download(pItem.mClientCode, pItem.mModel, mFilePath);
                                if (download) {
                                    mOTAManager.setFirmWareFile(file);
                                    mOTAManager.startOTA(mIUpgradeCallback);
                                } else {
                                    ToastUtils.show(R.string.download_failed);
                                }
                            }
                        } else {
                            String tip = getString(R.string.current_device_is_latest) + pItem.mVersion
                                    + getString(R.string.not_need_upgrade);
                            ToastUtils.show(tip);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.update_fail);
                }
            }
        }).start();

    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. A
     * separator is added to the base so that a sibling with a longer name does not match: with
     * base /cache, /cache2/fw.bin fails and /cache/fw.bin passes. The folder itself does not count
     * as inside. An IOException from building a canonical path reaches upgrade's catch and shows
     * the failure toast.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);

        tv_title = findViewById(R.id.tv_title);
        lv_device = findViewById(R.id.lv_device);
        bar_prompt = findViewById(R.id.bar_prompt);
        tv_prompt = findViewById(R.id.tv_prompt);
        iv_close = findViewById(R.id.iv_close);
        iv_close.setOnClickListener(mOnClickListener);
        bt_scan = findViewById(R.id.bt_scan);
        bt_upgrade = findViewById(R.id.bt_upgrade);

        mHandler = new Handler();
        Intent intent = getIntent();
        // A null intent leaves mSystemSupport true but sets nothing up.
        if (intent != null) {
            mSystemSupport = intent.getBooleanExtra(SYSTEM_SUPPORT, true);
            if (mSystemSupport) {
                mOtaDeviceAdapter = new OtaDeviceAdapter();
                lv_device.setAdapter(mOtaDeviceAdapter);
                //Click device
                lv_device.setOnItemClickListener((parent, view, position, id) -> {
                    OtaDeviceItem item = (OtaDeviceItem) mOtaDeviceAdapter.getItem(position);
                    stopScanDevice();
                    tv_prompt.setText("");
                    bar_prompt.setVisibility(View.GONE);
                    if (item.mState == 2) {
                        mBleManager.disconnectBleDevice(item.mDevice);
                    } else {
                        if (mBleManager.getConnectedBtDevice() != null) {
                            mBleManager.disconnectBleDevice(mBleManager.getConnectedBtDevice());
                        }
                        mOtaDeviceAdapter.update(item.mDevice.getAddress(), 1);
                        mBleManager.connectBleDevice(item.mDevice);
                    }
                });
                //Scan
                bt_scan.setOnClickListener(mOnClickListener);
                //Update
                bt_upgrade.setOnClickListener(mOnClickListener);
                //Initialize for System supports Update
                tv_title.setVisibility(View.VISIBLE);
                lv_device.setVisibility(View.VISIBLE);
                bt_scan.setVisibility(View.VISIBLE);
                bt_upgrade.setVisibility(View.VISIBLE);

                //Bluetooth adapter
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = mBluetoothManager.getAdapter();

                //Can be used only for android5.0 and above
                mScanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        ScanRecord sr = result.getScanRecord();
                        if (ScanRecordUtil.checkManufactureData(sr.getBytes(), OrderSet.mManufactureData)) {
                            OtaDeviceItem deviceItem = new OtaDeviceItem(result, 0);
                            mOtaDeviceAdapter.addItem(deviceItem);
                        }
                    }
                };

                mBleManager = BleManager.getInstance(this);
                mBleManager.registerBleEventCallback(mBleEventCallback);

                mOTAManager = new OTAManager(this);
                // Status 1 allows OTA and, unless a transfer is running, turns on FFF1
                // notifications, which leads to onBleNotificationStatus and the handshake.
                // Statuses 0 and 2 block OTA and reset the row to state 0; other values change
                // nothing.
                mOTAManager.registerBluetoothCallback(new BtEventCallback() {
                    @Override
                    public void onConnection(BluetoothDevice device, int status) {
                        super.onConnection(device, status);
                        switch (status) {
                            case 1: //Connected
                                mCanOta = true;
                                if (!mIsOta) {
                                    mBleManager.setCharacteristicNotification(device,
                                            OrderSet.FFF0, OrderSet.FFF1, true);
                                }
                                break;
                            case 0:
                            case 2:
                                mCanOta = false;
                                mOtaDeviceAdapter.update(device.getAddress(), 0);
                                break;
                        }

                    }
                });
                //Update implements callback
                mIUpgradeCallback = new IUpgradeCallback() {
                    @Override
                    public void onStartOTA() {
                        mIsOta = true;
                        bt_upgrade.setText(R.string.upgrade_cancel);
                    }

                    @Override
                    public void onNeedReconnect(String deviceAddr) {
                        // The custom reconnect way stays off unless the stored flag is set. When
                        // it is on, OTAManager gets the given address with its last byte raised by
                        // one, so an address ending 1A becomes one ending 1B. BleManager keeps the
                        // original address.
                        boolean useCustomReconnectWay = PreferencesHelper.getSharedPreferences(FirmwareUpdateActivity.this).getBoolean("use_custom_reconnect_way", false);
                        if (useCustomReconnectWay) {
                            byte[] data = BluetoothUtil.addressCovertToByteArray(deviceAddr);
                            int lastData = CHexConver.byteToInt(data[data.length - 1]) + 1;
                            data[data.length - 1] = CHexConver.intToByte(lastData);
                            String reconnectAddr = BluetoothUtil.hexDataCovetToAddress(data);
                            mOTAManager.setReconnectAddress(reconnectAddr);
                            mBleManager.setReconnectDevAddr(deviceAddr);
                        }
                    }

                    @Override
                    public void onProgress(int type, float progress) {
                        // Progress 42.6 with type 1 shows the upgrading text followed by "43%" and
                        // sets the bar to 43.
                        bar_prompt.setProgress(Math.round(progress));
                        //Type 0 is file verification
                        String format = type == 0 ? getString(R.string.verify_file)
                                : getString(R.string.upgrading);
                        String tip = format + Math.round(progress) + "%";
                        tv_prompt.setText(tip);
                    }

                    @Override
                    public void onStopOTA() {
                        // Stop, cancel and error each clear mIsOta and reset the label, so the
                        // button starts an upgrade again.
                        mIsOta = false;
                        tv_prompt.setText(R.string.upgrade_success);
                        bar_prompt.setProgress(100);
                        bt_upgrade.setText(R.string.upgrade);
                    }

                    @Override
                    public void onCancelOTA() {
                        mIsOta = false;
                        tv_prompt.setText(R.string.upgrade_cancel);
                        bar_prompt.setProgress(5);
                        bt_upgrade.setText(R.string.upgrade);

                    }

                    @Override
                    public void onError(BaseError error) {
                        mIsOta = false;
                        tv_prompt.setText(error.toString());
                        bt_upgrade.setText(R.string.upgrade);
                    }
                };
            } else {
                // Unsupported branch: only the prompt stays visible, and no Bluetooth object,
                // adapter or listener is created.
                tv_prompt.setText(R.string.system_version_not_support);
                tv_prompt.setVisibility(View.VISIBLE);
                tv_title.setVisibility(View.GONE);
                lv_device.setVisibility(View.GONE);
                bar_prompt.setVisibility(View.GONE);
                bt_scan.setVisibility(View.GONE);
                bt_upgrade.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Bluetooth callback
     */
    private BleEventCallback mBleEventCallback = new BleEventCallback() {
        @Override
        public void onBleDataNotification(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, byte[] data) {
            super.onBleDataNotification(device, serviceUUID, characteristicUUID, data);
            // Handles two kinds of reply on FFF1, told apart by the prefix of their upper-case hex
            // form; a malformed reply throws inside the try and is only logged.
            if (characteristicUUID.equals(OrderSet.FFF1)) {
                try {
                    String hexResult = Convert.bytesToHexString(data).toUpperCase();

                    // The length check guards data[2]. A zero there means the device refuses an
                    // upgrade, so it is disconnected with a tip. Any other value sends the
                    // synchronize command that leads to the version reply.
                    if (hexResult.startsWith(OrderSet.notice_upgrade_enable) && data.length >= 3) {
                        if (data[2] == (byte) 0x00) {
                            String tip = FirmwareUpdateActivity.this.getString(R.string.can_not_upgrade);
                            mBleManager.disconnectBleDevice(device);
                            ToastUtils.show(tip);
                        } else {
                            mBleManager.writeDataByBle(mBleManager.getConnectedBtGatt(), OrderSet.FFF0, OrderSet.FFF1, OrderSet.write_synchronize);
                        }
                    }

                    if (hexResult.startsWith(OrderSet.notice_version)) {
                        // substring(4) drops the first two bytes, which are the prefix. The rest
                        // is ASCII text split on underscores into client code, model and version,
                        // for example "C1_M2_1.0.3". With fewer than three parts, the indexing
                        // throws and the row is left unchanged.
                        String asciiResult = Convert.hexStrToAsciiStr(hexResult.substring(4));
                        String[] interactionContents = asciiResult.split("_");

                        String clientCode = interactionContents[0];
                        String model = interactionContents[1];
                        String version = interactionContents[2];
                        mOtaDeviceAdapter.update(device.getAddress(), clientCode, model, version);
                        // This is the only place a row moves to state 2, and it happens after the
                        // details are stored, so a row reaches state 2 only once a reply has set
                        // them.
                        mOtaDeviceAdapter.update(device.getAddress(), 2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onBleNotificationStatus(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, int status) {
            // A successful enable of FFF1 notifications starts the handshake by writing the
            // upgrade-enable query.
            if (characteristicUUID.equals(OrderSet.FFF1)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mBleManager.writeDataByBle(mBleManager.getConnectedBtGatt(), OrderSet.FFF0, OrderSet.FFF1, OrderSet.write_get_upgrade_enable);
                }
            }
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Declining the enable-Bluetooth prompt closes the screen.
            case REQUEST_ENABLE_BT:
                if (resultCode != Activity.RESULT_OK) {
                    finish();
                    return;
                }
                break;
        }
    }

    /**
     * True from onStartOTA until stop, cancel or error. It turns the upgrade button into cancel
     * and stops onConnection from turning notifications back on.
     */
    private boolean mIsOta = false;
    /**
     * Set on OTAManager's connected status and cleared on disconnect; the upgrade button needs it
     * together with a state-2 row.
     */
    private boolean mCanOta = false;

    @Override
    protected void onStart() {
        super.onStart();
        // When mCrashApplication reports AskUpdateActivity as existing, that screen is started and
        // this visit skips scanning.
        if (mCrashApplication.isExist(AskUpdateActivity.class)) {
            Intent intent = new Intent(this, AskUpdateActivity.class);
            startActivity(intent);
            return;
        }
        // Scanning restarts each time the screen becomes visible, which also tries again after the
        // permission prompts return.
        if (mSystemSupport) {
            scanDevice();
        }
    }

    @Override
    protected void onDestroy() {
        // A running transfer is cancelled before the managers are released. In the unsupported
        // branch, mBleManager and mOTAManager are never created, so these calls throw and the
        // catch still lets super.onDestroy run.
        try {
            if (mIsOta) {
                mOTAManager.cancelOTA();
            }
            mBleManager.unregisterBleEventCallback(mBleEventCallback);
            mOTAManager.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied right after finish, so every way of closing uses the fade animations, including
        // the close button and the declined-Bluetooth path.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
