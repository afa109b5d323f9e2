/*
 * Hosts the lamp-control screen: a non-swipeable pager of four control pages, a left drawer with
 * device groups and a right drawer with settings, all tied to a bound BleService. The pages, the
 * group drawer and the scan dialog call back through MainListener, and writeData sends each
 * command either to every connected device or to the members of the selected groups. BLE events
 * arrive as broadcasts: after service discovery the receiver enables notifications, and once
 * notification is set it pushes the time and stored settings; incoming values go to the pages. The
 * BLE receiver exists only between onResume and onPause, while the service bind and permission
 * receiver are set up in onCreate when the device supports BLE.
 */
package com.valnera.app.suncsmart.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.valnera.app.suncsmart.OrderSet;
import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.SpUtil;
import com.valnera.app.suncsmart.adapter.ChildItem;
import com.valnera.app.suncsmart.database.ChildRecord;
import com.valnera.app.suncsmart.database.GroupRecord;
import com.valnera.app.suncsmart.dialog.ScanDialog;
import com.valnera.app.suncsmart.fragment.ColorFragment;
import com.valnera.app.suncsmart.fragment.GroupFragment;
import com.valnera.app.suncsmart.fragment.MicFragment;
import com.valnera.app.suncsmart.fragment.MusicFragment;
import com.valnera.app.suncsmart.fragment.SetupFragment;
import com.valnera.app.suncsmart.fragment.StyleFragment;
import com.valnera.bt.BleCallback;
import com.valnera.bt.BleService;
import com.valnera.bt.Convert;
import com.valnera.bt.DeviceItem;
import com.valnera.bt.NoSupportDialog;
import com.valnera.permission.PermissionAdapter;
import com.valnera.permission.PermissionCallback;
import com.valnera.ui.StatusBarUtil;
import com.valnera.update.UpdateActivity;
import com.valnera.widget.FragmentAdapter;
import com.valnera.widget.NoScrollViewPager;
import com.valnera.widget.UIImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.litepal.LitePal;

/**
 * 主界面
 */
public class MainActivity extends UpdateActivity implements MainListener {

    /**
     * Drawer layout holding the left panel (fl_left, group fragment) and the right panel
     * (fl_right, setup fragment); the two header icons toggle them.
     */
    private DrawerLayout dl_main;
    private UIImageView uiv_list;
    private UIImageView uiv_set_up;
    private TextView tv_title;

    /**
     * Pager pages, created once in onCreate; their order in mFragments fixes the page index: 0
     * color, 1 style, 2 music, 3 rhythm (mic).
     */
    private ColorFragment mColorFragment;
    private StyleFragment mStyleFragment;
    private MusicFragment mMusicFragment;
    private MicFragment mMicFragment;
    /**
     * The group and setup fragments sit in the drawers, not in the pager, and are added by their
     * own fragment transaction in onCreate.
     */
    private GroupFragment mGroupFragment;
    private SetupFragment mSetupFragment;

    /**
     * Swiping is turned off with setNoScroll, so the page changes only through the four bottom
     * tabs.
     */
    private NoScrollViewPager svp_content;
    private List<Fragment> mFragments;
    private FragmentAdapter mAdapter;

    /**
     * Bottom tabs; the page change listener keeps exactly one of them checked to match the current
     * page.
     */
    private CheckedTextView ctv_cct_change, ctv_style, ctv_music, ctv_rhythm;

    private SpUtil mSpUtil;
    private PermissionAdapter mPermissionAdapter;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; each use below is
     * guarded by a null check.
     */
    private BleService mBleService;
    /**
     * Shared by the service connection (shown on connect), the BLE receiver (device list updates)
     * and the permission and enable-Bluetooth results (starting scans).
     */
    private ScanDialog mScanDialog;

    /**
     * onActivityResult matches this code; any result other than RESULT_OK finishes the activity.
     */
    public static final int REQUEST_ENABLE_BT = 1;//请求用户打开蓝牙

    /**
     * Tab clicks switch pages; entering page 3 pauses music playback and starts mic capture, and
     * each other tab stops mic capture.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.uiv_list:
                    openLeftDrawer();
                    break;
                case R.id.uiv_set_up:
                    openRightDrawer();
                    break;
                //颜色
                case R.id.ctv_cct_change:
                    svp_content.setCurrentItem(0);
                    mMicFragment.stopVoice();
                    break;
                //形式
                case R.id.ctv_style:
                    svp_content.setCurrentItem(1);
                    mMicFragment.stopVoice();
                    break;
                //音乐
                case R.id.ctv_music:
                    svp_content.setCurrentItem(2);
                    mMicFragment.stopVoice();
                    break;
                //音律
                case R.id.ctv_rhythm:
                    svp_content.setCurrentItem(3);
                    mMusicFragment.pausePlayer();
                    mMicFragment.startVoice();
                    break;
            }
        }
    };

    /**
     * The scan dialog is shown as soon as the binder arrives, so the user can pick devices right
     * after the service connects.
     */
    private ServiceConnection mBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires that the binder comes from BleService, whose BleBinder hands back
            // the service instance.
            mBleService = ((BleService.BleBinder) service).getService();
            showScanDialog();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService = null;
        }
    };

    private BroadcastReceiver mBleCallbackReceiver;

    /**
     * Builds and registers the BLE broadcast receiver; it is called from onResume, so each resume
     * creates a new receiver object in the field, and that object is the one onPause unregisters.
     */
    private void initBleCallbackReceiver() {
        mBleCallbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BleCallback.ACTION_BLE_STATE_CHANGED.equals(action)) {
                    // A missing state extra is read as STATE_DISCONNECTED.
                    int state = intent.getIntExtra(BleCallback.EXTRA_BLE_STATE, BluetoothProfile.STATE_DISCONNECTED);
                    if (state == BluetoothProfile.STATE_DISCONNECTED) {
                        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // A disconnect only marks the scan dialog's entry for that address as
                        // disconnected.
                        mScanDialog.updateDeviceItem(bluetoothDevice.getAddress(), BluetoothProfile.STATE_DISCONNECTED);
                    } else if (state == BleCallback.BLE_STATE_DISCOVERY_SERVICE) {
                        if (mBleService == null) {
                            return;
                        }
                        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        mBleService.setCharacteristicNotification(bluetoothDevice.getAddress(),
                                OrderSet.FFF0, OrderSet.FFF1, true);
                        // When this is the only connected device, its address is saved through
                        // mSpUtil.setAddress.
                        if (mBleService.getGattList().size() == 1) {
                            mSpUtil.setAddress(bluetoothDevice.getAddress());
                        }

                        // If the scan dialog already lists the device, a ChildItem is built from
                        // its address, name and model with the connected flag and passed to the
                        // group fragment. If not, the dialog gets a new connected entry with an
                        // empty second argument.
                        DeviceItem deviceItem = mScanDialog.getDeviceItem(bluetoothDevice.getAddress());
                        if (deviceItem != null) {
                            ChildItem childItem = new ChildItem("0",
                                    deviceItem.mAddress, deviceItem.mName,
                                    deviceItem.mModel, ChildItem.Connected, 0);
                            mGroupFragment.addChildItem(0, childItem);
                        } else {
                            deviceItem = new DeviceItem(bluetoothDevice, "", DeviceItem.Connected);
                            mScanDialog.addDeviceItem(deviceItem);
                        }
                    }

                } else if (BleCallback.ACTION_BLE_NOTIFICATION_SET.equals(action)) {
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    UUID uuid = (UUID) intent.getSerializableExtra(BleCallback.EXTRA_BLE_NOTICE_UUID);
                    if (uuid.equals(OrderSet.FFF1)) {
                        String address = bluetoothDevice.getAddress();
                        mScanDialog.updateDeviceItem(address, BluetoothProfile.STATE_CONNECTED);
                        if (mBleService == null) {
                            return;
                        }
                        // The path depends on the number of connected devices. With one device it
                        // sends write_synchronize and then the current time. With more devices it
                        // sends the time, the two stored clock commands, and then either power-on
                        // with the stored brightness and mode or power-off, taken from SpUtil.
                        if (mBleService.getGattList().size() == 1) {
                            mBleService.writeCharacteristic(address, OrderSet.FFF0, OrderSet.FFF1, OrderSet.write_synchronize);
                            try {
                                // Thread.sleep runs on the thread that delivers this broadcast
                                // (the main thread for this registration) and leaves 100 ms
                                // between writes. An interrupt or any exception jumps to the catch
                                // and skips the remaining writes.
                                Thread.sleep(100);

                                // The time goes into the array referenced by
                                // OrderSet.write_set_time itself: bytes 2 to 5 become hour,
                                // minute, second and weekday, and the rest keep their preset
                                // values.
                                byte[] cmd = OrderSet.write_set_time;
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(new Date());
                                int shi = cal.get(Calendar.HOUR_OF_DAY);
                                int fen = cal.get(Calendar.MINUTE);
                                int miao = cal.get(Calendar.SECOND);
                                // Calendar numbers the days Sunday 1 to Saturday 7, so subtracting
                                // 2 gives Monday 0 to Saturday 5, and Sunday (-1) wraps to 6.
                                // Example: Wednesday is 4, and 4 - 2 = 2.
                                int week = cal.get(Calendar.DAY_OF_WEEK) - 2;
                                if (week < 0) week = 6;

                                // The byte casts keep the value, since hour is 0–23 and minute and
                                // second are 0–59.
                                cmd[2] = (byte) shi;
                                cmd[3] = (byte) fen;
                                cmd[4] = (byte) miao;
                                cmd[5] = (byte) week;
                                mBleService.writeCharacteristic(address, OrderSet.FFF0, OrderSet.FFF1, cmd);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Same time encoding as the single-device path, but it is sent first,
                            // with no synchronize command before it.
                            byte[] cmd = OrderSet.write_set_time;
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(new Date());
                            int shi = cal.get(Calendar.HOUR_OF_DAY);
                            int fen = cal.get(Calendar.MINUTE);
                            int miao = cal.get(Calendar.SECOND);
                            int week = cal.get(Calendar.DAY_OF_WEEK) - 2;
                            if (week < 0) week = 6;

                            cmd[2] = (byte) shi;
                            cmd[3] = (byte) fen;
                            cmd[4] = (byte) miao;
                            cmd[5] = (byte) week;
                            mBleService.writeCharacteristic(address, OrderSet.FFF0, OrderSet.FFF1, cmd);
                            try {
                                Thread.sleep(100);
                                // The clock settings are stored as hex strings in preferences and
                                // turned back into bytes before writing.
                                byte[] order = Convert.hexStringToBytes(mSpUtil.getClock());
                                mBleService.writeCharacteristic(address, OrderSet.FFF0, OrderSet.FFF1, order);
                                Thread.sleep(100);
                                order = Convert.hexStringToBytes(mSpUtil.getClock1());
                                mBleService.writeCharacteristic(address, OrderSet.FFF0, OrderSet.FFF1, order);
                                Thread.sleep(100);
                                // The stored on/off flag decides the restore: on sends power-on,
                                // brightness and mode in that order, 100 ms apart; off sends only
                                // power-off.
                                if (mSpUtil.getLightOnOff()) {
                                    mBleService.writeCharacteristic(address, OrderSet.FFF0, OrderSet.FFF1, OrderSet.write_power_on);
                                    Thread.sleep(100);
                                    byte[] order0 = Convert.hexStringToBytes(mSpUtil.getBrightness());
                                    mBleService.writeCharacteristic(address, OrderSet.FFF0, OrderSet.FFF1, order0);
                                    Thread.sleep(100);
                                    byte[] order1 = Convert.hexStringToBytes(mSpUtil.getMode());
                                    mBleService.writeCharacteristic(address, OrderSet.FFF0, OrderSet.FFF1, order1);
                                } else {
                                    mBleService.writeCharacteristic(address, OrderSet.FFF0, OrderSet.FFF1, OrderSet.write_power_off);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (BleCallback.ACTION_BLE_CHARACTERISTIC_CHANGED.equals(action)) {
                    // Only FFF1 notifications are handled. Their raw bytes go unchanged to the
                    // setup, color and style fragments, and the color fragment also gets the
                    // sender's address.
                    UUID uuid = (UUID) intent.getSerializableExtra(BleCallback.EXTRA_BLE_NOTICE_UUID);
                    if (uuid.equals(OrderSet.FFF1)) {
                        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        byte[] value = intent.getByteArrayExtra(BleCallback.EXTRA_BLE_VALUE);
                        mSetupFragment.notice(value);
                        mColorFragment.notice(value, bluetoothDevice.getAddress());
                        mStyleFragment.notice(value);
                    }
                }
            }
        };
        // Registered as not exported, so only broadcasts from this app reach the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleCallback.ACTION_BLE_STATE_CHANGED);
        intentFilter.addAction(BleCallback.ACTION_BLE_NOTIFICATION_SET);
        intentFilter.addAction(BleCallback.ACTION_BLE_CHARACTERISTIC_CHANGED);
        ContextCompat.registerReceiver(this, mBleCallbackReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private BroadcastReceiver mPermissionReceiver;

    /**
     * Reacts to permissions granted through PermissionAdapter. Fine location starts a device scan.
     * After any granted permission, if storage and audio are both held and page 3 is showing, mic
     * capture starts.
     */
    private void initPermissionCallbackReceiver() {
        mPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (PermissionCallback.ACTION_PERMISSION_OPEN.equals(action)) {
                    String permission = intent.getStringExtra(PermissionCallback.EXTRA_PERMISSION);
                    if (android.Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                        mScanDialog.scanDevice();
                    }
                    if (mPermissionAdapter.checkPermissions(new String[]{
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.RECORD_AUDIO})) {
                        if (svp_content.getCurrentItem() == 3) {
                            mMicFragment.startVoice();
                        }
                    }

                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PermissionCallback.ACTION_PERMISSION_OPEN);
        ContextCompat.registerReceiver(this, mPermissionReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity's window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarColor(this, Color.rgb(45, 45, 45));
        dl_main = findViewById(R.id.dl_main);
        uiv_list = findViewById(R.id.uiv_list);
        uiv_list.setOnClickListener(mOnClickListener);
        uiv_set_up = findViewById(R.id.uiv_set_up);
        uiv_set_up.setOnClickListener(mOnClickListener);
        tv_title = findViewById(R.id.tv_title);
        svp_content = findViewById(R.id.svp_content);
        // Keeps up to two pages alive on each side of the current one, so from page 1 or 2 all
        // four fragments stay created.
        svp_content.setOffscreenPageLimit(2);
        svp_content.setNoScroll(true);
        mFragments = new ArrayList<>();
        mColorFragment = new ColorFragment();
        mColorFragment.setMainListener(this);
        mFragments.add(mColorFragment);

        mStyleFragment = new StyleFragment();
        mStyleFragment.setMainListener(this);
        mFragments.add(mStyleFragment);

        mMusicFragment = new MusicFragment();
        mMusicFragment.setMainListener(this);
        mFragments.add(mMusicFragment);

        mMicFragment = new MicFragment();
        mMicFragment.setMainListener(this);
        mFragments.add(mMicFragment);
        mAdapter = new FragmentAdapter(getSupportFragmentManager(), mFragments);
        svp_content.setAdapter(mAdapter);
        // The listener uses the tab fields assigned below. It fires only on later page changes,
        // and by then onCreate has set them.
        svp_content.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each case checks only the tab for the selected page and sets the matching header
                // title.
                switch (position) {
                    case 0:
                        ctv_cct_change.setChecked(true);
                        ctv_style.setChecked(false);
                        ctv_music.setChecked(false);
                        ctv_rhythm.setChecked(false);
                        tv_title.setText(R.string.color);
                        break;
                    case 1:
                        ctv_cct_change.setChecked(false);
                        ctv_style.setChecked(true);
                        ctv_music.setChecked(false);
                        ctv_rhythm.setChecked(false);
                        tv_title.setText(R.string.style);
                        break;
                    case 2:
                        ctv_cct_change.setChecked(false);
                        ctv_style.setChecked(false);
                        ctv_music.setChecked(true);
                        ctv_rhythm.setChecked(false);
                        tv_title.setText(R.string.music);
                        break;
                    case 3:
                        ctv_cct_change.setChecked(false);
                        ctv_style.setChecked(false);
                        ctv_music.setChecked(false);
                        ctv_rhythm.setChecked(true);
                        tv_title.setText(R.string.rhythm);
                        break;
                }
            }
        });

        ctv_cct_change = findViewById(R.id.ctv_cct_change);
        ctv_cct_change.setOnClickListener(mOnClickListener);
        ctv_style = findViewById(R.id.ctv_style);
        ctv_style.setOnClickListener(mOnClickListener);
        ctv_music = findViewById(R.id.ctv_music);
        ctv_music.setOnClickListener(mOnClickListener);
        ctv_rhythm = findViewById(R.id.ctv_rhythm);
        ctv_rhythm.setOnClickListener(mOnClickListener);

        // Both drawer fragments are added in a single transaction to fl_left and fl_right.
        // addToBackStack puts this transaction on the back stack, and commitAllowingStateLoss
        // commits it even if the state was already saved.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mGroupFragment = new GroupFragment();
        mGroupFragment.setMainListener(this);
        ft.add(R.id.fl_left, mGroupFragment, "GroupFragment");
        mSetupFragment = new SetupFragment();
        ft.add(R.id.fl_right, mSetupFragment, "RightFragment");
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        mSpUtil = SpUtil.getInstance(this);
        mPermissionAdapter = PermissionAdapter.getInstance();

        mScanDialog = new ScanDialog(this);
        mScanDialog.setMainListener(this);

        // Without BLE the not-supported dialog is shown and setup stops here, with no update
        // check, service bind or permission receiver. The fragments and scan dialog already exist
        // by this point.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            new NoSupportDialog(this).show();
            return;
        }
        checkUpdate();

        // The bind here names the app package explicitly; BIND_AUTO_CREATE starts the service if
        // it is not running.
        Intent mIntent = new Intent(this, BleService.class);
        mIntent.setPackage("com.valnera.app.suncsmart");
        bindService(mIntent, mBleServiceConnection, Context.BIND_AUTO_CREATE);
        initPermissionCallbackReceiver();
    }

    /**
     * Each return to the foreground repeats the BLE feature check, binds the same connection again
     * and checks for updates.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            new NoSupportDialog(this).show();
            return;
        }
        Intent mIntent = new Intent(this, BleService.class);
        bindService(mIntent, mBleServiceConnection, Context.BIND_AUTO_CREATE);
        checkUpdate();
    }

    /**
     * When the window gains focus, each device stored with status STATE_CONNECTED that the service
     * is not tracking is reconnected. This is skipped while the service is unbound.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            List<ChildRecord> childList = LitePal
                    .where("status=?", BluetoothProfile.STATE_CONNECTED + "")
                    .find(ChildRecord.class);
            if (mBleService != null) {
                for (ChildRecord childRecord : childList) {
                    if (!mBleService.checkAddress(childRecord.address)) {
                        mBleService.connectBle(childRecord.address);
                    }

                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means BLE broadcasts are handled only
        // while the activity is in the foreground.
        initBleCallbackReceiver();
    }

    @Override
    protected void onPause() {
        // unregisterReceiver throws if the receiver is not registered; the catch logs it so
        // super.onPause still runs.
        try {
            unregisterReceiver(mBleCallbackReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // Unbinds whenever the service was bound (with BLE), also before its connection
            // arrived. The permission receiver, registered only with BLE, goes last.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                unbindService(mBleServiceConnection);
            }
            // Music playback is released here, inside the same try, so an exception from the
            // unbind skips it along with the receiver removal.
            mMusicFragment.destroy();
            unregisterReceiver(mPermissionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Handles the answer to the Bluetooth enable prompt from onAskOpenBluetooth: on acceptance a
     * scan starts, otherwise the activity closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                mScanDialog.scanDevice();
            } else {
                finish();
            }
        }
    }

    /**
     * Toggles the left drawer: closes it if open, otherwise opens it.
     */
    public void openLeftDrawer() {
        if (dl_main.isDrawerOpen(Gravity.LEFT)) {
            dl_main.closeDrawer(Gravity.LEFT);
        } else {
            dl_main.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * Toggles the right drawer in the same way.
     */
    public void openRightDrawer() {
        if (dl_main.isDrawerOpen(Gravity.RIGHT)) {
            dl_main.closeDrawer(Gravity.RIGHT);
        } else {
            dl_main.openDrawer(Gravity.RIGHT);
        }
    }

    @Override
    public void pausePlayer() {
        mMusicFragment.pausePlayer();
    }

    /**
     * Sends one command to the target devices, or does nothing while the service is unbound.
     */
    @Override
    public void writeData(byte[] data) {
        if (mBleService != null) {
            // The command becomes lower-case hex so it can be matched by prefix against the
            // OrderSet command strings.
            String str = Convert.bytesToHexString(data);
            str = str.toLowerCase();
            // With no connected device, nothing is written. The scan dialog opens unless the
            // command starts with WRITE_RGB_BRIGHTNESS.
            if (mBleService.getGattList().size() == 0) {
                if (!str.startsWith(OrderSet.WRITE_RGB_BRIGHTNESS)) {
                    showScanDialog();
                }
                return;
            }
            // Groups whose select column is "1" set the targets; when none are selected, every
            // connected gatt receives the command.
            List<GroupRecord> groupRecordList = LitePal
                    .where("select =?", "1").find(GroupRecord.class);
            if (groupRecordList.size() == 0) {
                // Model-1 devices get a replacement for white and yellow commands. For example, a
                // command starting with notice_white sends write_white_old instead, and continue
                // skips the generic write of data.
                for (BluetoothGatt gatt : mBleService.getGattList()) {
                    if ((str.startsWith(OrderSet.notice_white) || str.startsWith(OrderSet.notice_yellow))) {
                        ChildRecord childRecord = LitePal.where("address =?", gatt.getDevice().getAddress()).findFirst(ChildRecord.class);
                        if (childRecord != null && childRecord.model == 1) {
                            if (str.startsWith(OrderSet.notice_white)) {
                                mBleService.writeCharacteristic(gatt, OrderSet.FFF0, OrderSet.FFF1, OrderSet.write_white_old);
                            } else {
                                mBleService.writeCharacteristic(gatt, OrderSet.FFF0, OrderSet.FFF1, OrderSet.write_yellow_old);
                            }
                            continue;
                        }
                    }
                    mBleService.writeCharacteristic(
                            gatt, OrderSet.FFF0, OrderSet.FFF1, data);
                }

            } else {
                // With groups selected, each child stored under a selected group's serial is
                // written by its stored address rather than picked from the gatt list. The model-1
                // white/yellow replacement still applies.
                for (GroupRecord groupRecord : groupRecordList) {
                    List<ChildRecord> list = LitePal.where("group_serial =?", groupRecord.serial).find(ChildRecord.class);
                    for (ChildRecord childRecord : list) {
                        if (childRecord.model == 1 && str.startsWith(OrderSet.notice_white)) {
                            mBleService.writeCharacteristic(childRecord.address, OrderSet.FFF0, OrderSet.FFF1, OrderSet.write_white_old);
                        } else if (childRecord.model == 1 && str.startsWith(OrderSet.notice_yellow)) {
                            mBleService.writeCharacteristic(childRecord.address, OrderSet.FFF0, OrderSet.FFF1, OrderSet.write_yellow_old);
                        } else {
                            mBleService.writeCharacteristic(childRecord.address, OrderSet.FFF0, OrderSet.FFF1, data);
                        }

                    }

                }

            }


        }
    }

    /**
     * Returns the service's result for starting the connection, or false when the service is
     * unbound.
     */
    @Override
    public boolean onConnectBle(String address) {
        if (mBleService != null) {
            return mBleService.connectBle(address);
        }
        return false;
    }

    @Override
    public void onDisconnectBle(String address) {
        if (mBleService != null) {
            mBleService.disconnectBle(address);
        }
    }

    /**
     * Opens the system prompt to turn on Bluetooth; the answer comes back in onActivityResult
     * under REQUEST_ENABLE_BT.
     */
    @Override
    public void onAskOpenBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    @Override
    public void showScanDialog() {
        mScanDialog.show();
    }

    /**
     * Reports whether the service already tracks this address, or false while the service is
     * unbound.
     */
    @Override
    public boolean checkAddress(String address){
        if(mBleService!=null) {
            return mBleService.checkAddress(address);
        }
        return false;
    }
}
