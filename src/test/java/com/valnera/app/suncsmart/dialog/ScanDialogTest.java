/*
 * Robolectric tests for the scan dialog that MainActivity shows on start and for the Bluetooth
 * start-up paths around it. Static helpers build raw advertising records, feed them to each
 * registered callback of the shadow LE scanner, tap list rows by address and complete a connection
 * through FakeLight. The tests cover list contents and order, the ten-second scan timeout and
 * buttons, the commands written once a light connects, disconnection and status 133, a disabled
 * adapter, a phone without BLE, and reconnection when the window regains focus.
 */
package com.valnera.app.suncsmart.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnera.app.suncsmart.OrderSet;
import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.SpUtil;
import com.valnera.app.suncsmart.activity.MainActivity;
import com.valnera.app.suncsmart.database.ChildRecord;
import com.valnera.bt.BleCallback;
import com.valnera.bt.Convert;
import com.valnera.bt.DeviceItem;
import com.valnera.bt.NoSupportDialog;
import com.valnera.testutil.AppRig;
import com.valnera.testutil.FakeLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanDialogTest {
    private static final String A1 = "AA:BB:CC:00:00:01";
    private static final String A2 = "AA:BB:CC:00:00:02";
    private static final String A3 = "AA:BB:CC:00:00:03";

    /**
     * Builds an advertising payload of three AD structures, each a length byte counting the type
     * byte plus data: flags (type 0x01, value 0x06), the complete local name (type 0x09) and
     * manufacturer-specific data (type 0xFF). For "Lamp" the name part is 5, 0x09 and four name
     * bytes.
     */
    static byte[] adv(String name, byte[] manufacturer) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        out.write(name.length() + 1);
        out.write(0x09);
        out.write(name.getBytes(), 0, name.length());
        out.write(manufacturer.length + 1);
        out.write(0xFF);
        out.write(manufacturer, 0, manufacturer.length);
        return out.toByteArray();
    }

    public static byte[] lightData(int model) {
        // Arrays.copyOf keeps the first six bytes of the light's manufacturer data, padding with
        // zeros if it is shorter, and byte 4 is then replaced by the model number.
        byte[] data = Arrays.copyOf(OrderSet.mManufactureData, 6);
        data[4] = (byte) model;
        return data;
    }

    /**
     * The scanner shadow's callback list shows whether a scan is running.
     */
    public static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    static void advertise(String address, byte[] record) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0);
        // Copies the list first, so a callback that starts or stops a scan does not change the
        // list being looped over.
        for (ScanCallback callback : new ArrayList<>(scanner().getScanCallbacks())) {
            callback.onScanResult(1, result);
        }
        // Idles so results posted to the main looper reach the list before the caller checks it.
        AppRig.idle();
    }

    static ScanDialog dialog() {
        return (ScanDialog) ShadowDialog.getLatestDialog();
    }

    static void tapRow(String address) {
        ListView lv = dialog().findViewById(R.id.lv_device);
        // Rows are found by address because the list order depends on connected and stored lights.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((DeviceItem) lv.getAdapter().getItem(i)).mAddress.equals(address)) {
                lv.performItemClick(null, i, i);
            }
        }
        AppRig.idle();
    }

    static FakeLight connectByTap(String address) {
        advertise(address, adv("Lamp", lightData(1)));
        tapRow(address);
        // Tapping an unconnected row only moves it to Connecting; FakeLight.connect() then
        // completes the link.
        assertEquals(DeviceItem.Connecting, dialog().getDeviceItem(address).mState);
        return new FakeLight(address).connect();
    }

    @Test
    public void listsMatchingLightsOnceWithNameAndModelAfterConnectedOnes() {
        BluetoothManager manager = AppRig.app().getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Two lights are already GATT-connected, and A1 is stored with model 2 and status 2,
        // before the activity starts.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, adapter.getRemoteDevice(A1));
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, adapter.getRemoteDevice(A2));
        new ChildRecord(A1, "Stored", "0", 2, 2, 0).save();
        AppRig.startMain();
        assertTrue(dialog().isShowing());

        // A3 advertises twice and must be listed once; the fourth device's manufacturer data does
        // not match and is left out.
        advertise(A3, adv("Lamp A", lightData(3)));
        advertise(A3, adv("Lamp A", lightData(3)));
        advertise("AA:BB:CC:00:00:04", adv("Other", new byte[]{0x4C, 0x00, 0x02, 0x15, 0x01}));

        ListView lv = dialog().findViewById(R.id.lv_device);
        assertEquals(3, lv.getAdapter().getCount());
        DeviceItem[] rows = new DeviceItem[3];
        for (int i = 0; i < 3; i++) rows[i] = (DeviceItem) lv.getAdapter().getItem(i);
        // Connected lights come first, in the order they were added, before the advertised one.
        assertEquals(Arrays.asList(A1, A2, A3), Arrays.asList(rows[0].mAddress, rows[1].mAddress, rows[2].mAddress));
        // A1's state 2 and model 2 match its stored record, while A2, which has no record, shows
        // state 0; A3's model 3 comes from byte 4 of its advertisement.
        assertEquals(Arrays.asList(2, 0, 0), Arrays.asList(rows[0].mState, rows[1].mState, rows[2].mState));
        assertEquals(2, rows[0].mModel);
        assertEquals(3, rows[2].mModel);
        // getView with a null convert view inflates a new row, which shows the advertised name.
        View row = lv.getAdapter().getView(2, null, lv);
        assertEquals("Lamp A", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void scanStopsAfterTenSecondsOrOnButtons() {
        AppRig.startMain();
        ScanDialog dialog = dialog();
        ImageView scan = dialog.findViewById(R.id.bt_scan);
        View progress = dialog.findViewById(R.id.pb_prompt);
        // Starting the activity also starts one scan, shown by scan icon level 1 and a visible
        // progress bar.
        assertEquals(1, scanner().getScanCallbacks().size());
        assertEquals(1, scan.getDrawable().getLevel());
        assertEquals(View.VISIBLE, progress.getVisibility());

        // After ten seconds the scan stops by itself and both indicators reset.
        AppRig.idleFor(10_000);
        assertTrue(scanner().getScanCallbacks().isEmpty());
        assertEquals(0, scan.getDrawable().getLevel());
        assertEquals(View.GONE, progress.getVisibility());

        // The scan button toggles: one click starts a scan, the next stops it.
        scan.performClick();
        assertEquals(1, scanner().getScanCallbacks().size());
        scan.performClick();
        assertTrue(scanner().getScanCallbacks().isEmpty());

        // Closing the dialog while scanning also stops the scan.
        scan.performClick();
        dialog.findViewById(R.id.bt_close).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void tapConnectsAndTheConnectFlowWritesItsCommands() {
        AppRig.startMain();
        FakeLight first = connectByTap(A1);
        // now is read right after connecting, so the set-time bytes can be compared with a few
        // seconds' tolerance.
        Calendar now = Calendar.getInstance();
        assertEquals(DeviceItem.Connected, dialog().getDeviceItem(A1).mState);
        assertEquals(A1, AppRig.app().getSharedPreferences("light", 0).getString(SpUtil.ADDRESS, null));
        ChildRecord record = LitePal.where("address=?", A1).findFirst(ChildRecord.class);
        assertEquals("0", record.group_serial);

        // A first connection writes two commands: synchronize, then set-time.
        assertEquals(2, first.writes.size());
        assertEquals(Convert.bytesToHexString(OrderSet.write_synchronize).toLowerCase(), first.hexWrites().get(0));
        byte[] time = first.writes.get(1);
        assertEquals(OrderSet.write_set_time[0], time[0]);
        // Bytes 2 to 4 of set-time are hour, minute and second, compared as seconds of the day
        // within 5 seconds.
        int seconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        assertTrue(Math.abs(seconds - (time[2] * 3600 + time[3] * 60 + time[4])) < 5);
        // Byte 5 counts weekdays from Monday: Calendar gives Sunday as 1, so (1 + 5) % 7 = 6, and
        // Monday as 2, which gives 0.
        assertEquals((now.get(Calendar.DAY_OF_WEEK) + 5) % 7, time[5]);

        SpUtil sp = SpUtil.getInstance(AppRig.app());
        // These stored power, brightness and mode values are written to the next light that
        // connects.
        sp.setLightOnOff(true);
        sp.setBrightness("020164");
        sp.setMode("030102");
        FakeLight second = connectByTap(A2);
        List<String> w = second.hexWrites();
        // The second connection writes six commands and no synchronize: set-time first, compared
        // only on its first two bytes since the rest follow the clock, then both stored clocks,
        // power-on, brightness and mode in that order.
        assertEquals(6, w.size());
        assertEquals(Convert.bytesToHexString(OrderSet.write_set_time).substring(0, 4).toLowerCase(), w.get(0).substring(0, 4));
        assertEquals(Arrays.asList(sp.getClock().toLowerCase(), sp.getClock1().toLowerCase(),
                Convert.bytesToHexString(OrderSet.write_power_on).toLowerCase(), "020164", "030102"), w.subList(1, 6));
    }

    @Test
    public void oneConnectConnectsEveryListedLightThroughTheConnectFlow() {
        AppRig.startMain();
        advertise(A1, adv("Lamp", lightData(1)));
        advertise(A2, adv("Lamp", lightData(1)));
        // One connect starts every listed light at once; A2 is Connecting before either link
        // completes.
        dialog().findViewById(R.id.bt_one_connect).performClick();
        assertEquals(DeviceItem.Connecting, dialog().getDeviceItem(A2).mState);
        FakeLight first = new FakeLight(A1).connect();
        FakeLight second = new FakeLight(A2).connect();
        // Both links end in the shared GATT list, and as with single taps the first light gets
        // synchronize first while the second starts with set-time and then the first stored clock.
        assertEquals(2, AppRig.ble.getGattList().size());
        assertEquals(DeviceItem.Connected, dialog().getDeviceItem(A1).mState);
        assertEquals(DeviceItem.Connected, dialog().getDeviceItem(A2).mState);
        assertEquals(Convert.bytesToHexString(OrderSet.write_synchronize).toLowerCase(), first.hexWrites().get(0));
        assertEquals(OrderSet.write_set_time[0], second.writes.get(0)[0]);
        assertEquals(SpUtil.getInstance(AppRig.app()).getClock().toLowerCase(), second.hexWrites().get(1));
    }

    @Test
    public void tapOnConnectedRowDisconnectsAndStatus133RemovesTheBond() {
        AppRig.startMain();
        FakeLight light = connectByTap(A1);
        // Tapping a Connected row disconnects it, and each stored record for A1 drops to status 0
        // at once.
        tapRow(A1);
        assertFalse(shadowOf(light.gatt).isConnected());
        for (ChildRecord record : LitePal.where("address=?", A1).find(ChildRecord.class)) {
            assertEquals(0, record.status);
        }
        // A drop with status 0 marks the row Disconnect, removes the gatt from the list and closes
        // it.
        light.drop(0);
        assertEquals(DeviceItem.Disconnect, dialog().getDeviceItem(A1).mState);
        assertTrue(AppRig.ble.getGattList().isEmpty());
        assertTrue(shadowOf(light.gatt).isClosed());

        // With the device bonded, a reconnect that fails with status 133 removes the bond, closes
        // the gatt and broadcasts a connect error as the latest intent.
        shadowOf(light.device).setCreatedBond(true);
        shadowOf(light.device).setBondState(BluetoothDevice.BOND_BONDED);
        tapRow(A1);
        light.attach();
        light.drop(133);
        assertEquals(BluetoothDevice.BOND_NONE, light.device.getBondState());
        assertTrue(shadowOf(light.gatt).isClosed());
        List<Intent> sent = shadowOf(AppRig.app()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(BleCallback.ACTION_BLE_STATE_CHANGED, last.getAction());
        assertEquals(BleCallback.BLE_STATE_CONNECT_ERROR, last.getIntExtra(BleCallback.EXTRA_BLE_STATE, -1));
    }

    @Test
    public void bluetoothOffAsksToEnableAndDecliningCloses() {
        AppRig.preparePhone();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRig.idle();
        // With the adapter off, start-up asks the user to enable Bluetooth under REQUEST_ENABLE_BT
        // and does not scan.
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertEquals(MainActivity.REQUEST_ENABLE_BT, ask.requestCode);
        assertTrue(scanner().getScanCallbacks().isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // RESULT_OK starts the scan; a later RESULT_CANCELED finishes the activity.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals(1, scanner().getScanCallbacks().size());
        assertFalse(main.isFinishing());
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void phoneWithoutBleShowsNoSupportDialogAndBindsNothing() {
        AppRig.preparePhone();
        // Without the BLE feature, start-up shows NoSupportDialog instead of scanning.
        shadowOf(AppRig.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        AppRig.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof NoSupportDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // getEnclosingClass picks out connections declared inside MainActivity; none of them may
        // be bound.
        for (ServiceConnection connection : shadowOf(AppRig.app()).getBoundServiceConnections()) {
            assertFalse(connection.getClass().getEnclosingClass() == MainActivity.class);
        }
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void windowFocusReconnectsStoredConnectedLights() {
        ActivityController<MainActivity> controller = AppRig.startMain();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(A3);
        // A3 has no GATT at first; the record saved after start gives it model 1 and status 2.
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
        new ChildRecord(A3, "Lamp", "0", 1, 2, 0).save();
        // Losing and regaining window focus makes the activity open exactly one GATT for the
        // stored A3.
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }
}
