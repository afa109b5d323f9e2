/*
 * Robolectric tests of the firmware update screen, driven by a fake light and a local firmware
 * server. Each test starts a FirmwareServer on the temporary folder, points OtaUtil at it, and
 * writes firmware files there named like 00e2_M1_1.2.bin, which the screen and OtaUtil then find
 * through the server. open reaches the screen the way the app does and remembers which scans were
 * already running, so screenScan can pick out the screen's own scan. Scan results are fed to that
 * callback by hand, and FakeLight plays the light's side of the link.
 */
package com.valnera.app.suncsmart.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.dialog.ScanDialogTest;
import com.valnera.bt.ota.OtaUtil;
import com.valnera.permission.PermissionActivity;
import com.valnera.stubs.FirmwareServer;
import com.valnera.testutil.AppRig;
import com.valnera.testutil.FakeLight;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateActivityTest {
    private static final String ADDRESS = "11:22:33:44:55:66";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private FirmwareServer mServer;
    private FirmwareUpdateActivity mScreen;
    private Set<ScanCallback> mOtherScans;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port, which getPort reads back.
        mServer = FirmwareServer.start(mFolder.getRoot(), 0);
        // The URL sits in a static field, so it has to be set before any screen or OtaUtil call
        // asks for firmware.
        OtaUtil.mServerUrl = "http://127.0.0.1:" + mServer.getPort();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Opens the screen from the settings drawer's firmware line, as the app does. */
    private void open(String... deny) {
        MainActivity main = AppRig.startMain().get();
        // The denial is applied after the main screen has started and before the firmware screen
        // opens, so the firmware screen starts without those permissions.
        shadowOf(AppRig.app()).denyPermissions(deny);
        // Scans already running at this point belong to the main screen, and screenScan subtracts
        // them.
        mOtherScans = scans();
        main.findViewById(R.id.tv_firmware_version).performClick();
        Intent intent;
        // The main screen may have started other activities first, so intents are skipped until
        // the firmware screen's comes up.
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(FirmwareUpdateActivity.class.getName()));
        // Building from the captured intent keeps whatever extras the main screen put on it.
        mScreen = Robolectric.buildActivity(FirmwareUpdateActivity.class, intent).setup().get();
        AppRig.idle();
    }

    private static Set<ScanCallback> scans() {
        return new HashSet<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
    }

    /** The screen's own running scan, or null. */
    private ScanCallback screenScan() {
        Set<ScanCallback> mine = scans();
        mine.removeAll(mOtherScans);
        // If more than one new scan is running, an arbitrary one is returned.
        return mine.isEmpty() ? null : mine.iterator().next();
    }

    private static ScanResult advert(String address, byte... manufacturer) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // This builds one advertising structure: a length byte that counts the type byte and the
        // payload, the manufacturer-specific type 0xFF, then the payload. Five payload bytes give
        // a length of 6.
        record.write(manufacturer.length + 1);
        record.write(0xFF);
        record.write(manufacturer, 0, manufacturer.length);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, 0);
    }

    private static ScanResult light(String address) {
        return advert(address, ScanDialogTest.lightData(2));
    }

    private View row(int position) {
        ListView list = mScreen.findViewById(R.id.lv_device);
        // Builds a fresh row from the adapter, so the assertions see the current data without a
        // layout pass.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(int id) {
        return ((TextView) mScreen.findViewById(id)).getText().toString();
    }

    private void tapRow(int position) {
        ListView list = mScreen.findViewById(R.id.lv_device);
        // The position doubles as the item id.
        list.performItemClick(row(position), position, position);
        AppRig.idle();
    }

    private void click(int id) {
        mScreen.findViewById(id).performClick();
        AppRig.idle();
    }

    private static byte[] versionReport(String text) {
        byte[] ascii = text.getBytes(StandardCharsets.US_ASCII);
        // The report is two header bytes followed by the ASCII text, with no terminator.
        byte[] report = new byte[2 + ascii.length];
        report[0] = 0x11;
        report[1] = 0x01;
        System.arraycopy(ascii, 0, report, 2, ascii.length);
        return report;
    }

    /** Lists an advertising light, taps it and lets it answer up to its version report. */
    private FakeLight connectLight(String version) {
        screenScan().onScanResult(1, light(ADDRESS));
        tapRow(0);
        // The tap starts the link. FakeLight then completes it and answers with the same two
        // reports that the tap test checks step by step.
        FakeLight light = new FakeLight(ADDRESS).connect();
        light.report(new byte[]{0x10, 0x01, 0x01});
        light.report(versionReport("00e2_M1_" + version));
        return light;
    }

    /** Polls until the worker thread of an upgrade has shown its result on the main thread. */
    private boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // This waits up to 250 rounds of 20 ms, about five seconds. Each round idles the main
        // looper so that results the worker posts get shown.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            AppRig.idle();
        }
        return done.getAsBoolean();
    }

    @Test
    public void scanListsConnectedLightsFirstThenAdvertisingLights() {
        // A light already connected over GATT is listed before any scan result arrives.
        BluetoothDevice linked = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf((BluetoothManager) AppRig.app().getSystemService(BluetoothManager.class))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, linked);
        open();
        ListView list = mScreen.findViewById(R.id.lv_device);
        assertEquals(1, list.getAdapter().getCount());
        // The scan starts along with the screen, so the button offers to stop it.
        assertEquals(mScreen.getString(R.string.stop_scan), text(R.id.bt_scan));

        screenScan().onScanResult(1, light(ADDRESS));
        // The same light twice plus an advert without the light payload add only one row.
        screenScan().onScanResult(1, light(ADDRESS));
        screenScan().onScanResult(1, advert("AA:BB:CC:DD:EE:03", (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("AA:BB:CC:DD:EE:01", ((TextView) row(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals(ADDRESS, ((TextView) row(1).findViewById(R.id.tv_name)).getText().toString());

        // Stopping removes the scan callback, and the button then offers a new scan.
        click(R.id.bt_scan);
        assertNull(screenScan());
        assertEquals(mScreen.getString(R.string.scan_device), text(R.id.bt_scan));
        click(R.id.bt_scan);
        assertTrue(screenScan() != null);
        // A new scan starts over with only the connected light.
        assertEquals(1, list.getAdapter().getCount());
        // After ten seconds of idle time the scan has stopped by itself.
        AppRig.idleFor(10000);
        assertNull(screenScan());
        assertEquals(mScreen.getString(R.string.scan_device), text(R.id.bt_scan));
    }

    @Test
    public void missingPermissionsOpenPermissionActivityAndNoSupportShowsOnlyThePrompt() {
        // With location and storage permissions denied, no scan starts and the permission screen
        // opens instead.
        open(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertNull(screenScan());
        assertEquals(PermissionActivity.class.getName(),
                shadowOf(mScreen).getNextStartedActivity().getComponent().getClassName());
        // The upgrade button is also routed to the permission screen.
        click(R.id.bt_upgrade);
        assertEquals(PermissionActivity.class.getName(),
                shadowOf(mScreen).getNextStartedActivity().getComponent().getClassName());

        // With SYSTEM_SUPPORT false the screen shows only the prompt, hides the list and both
        // buttons, and starts no other activity.
        Intent noSupport = new Intent(AppRig.app(), FirmwareUpdateActivity.class)
                .putExtra(FirmwareUpdateActivity.SYSTEM_SUPPORT, false);
        FirmwareUpdateActivity screen = Robolectric.buildActivity(FirmwareUpdateActivity.class, noSupport).setup().get();
        TextView prompt = screen.findViewById(R.id.tv_prompt);
        assertEquals(screen.getString(R.string.system_version_not_support), prompt.getText().toString());
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.lv_device).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.bt_scan).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.bt_upgrade).getVisibility());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void tappingALightConnectsAsksForUpgradeAndShowsItsVersion() {
        open();
        screenScan().onScanResult(1, light(ADDRESS));
        tapRow(0);
        // The row's state view shows while the link is being made.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.tv_state).getVisibility());
        FakeLight light = new FakeLight(ADDRESS).connect();
        assertEquals("100100000000", light.lastHex());

        light.report(new byte[]{0x10, 0x01, 0x01});
        // Each report from the light draws the next write from the screen.
        assertEquals("080100000000", light.lastHex());
        light.report(versionReport("00e2_M1_1.0"));
        // Registering the device as a connected GATT device lets the rescans in the loop list it
        // again.
        shadowOf(AppRig.app().getSystemService(BluetoothManager.class))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, light.gatt.getDevice());
        for (int scan = 0; scan < 2; scan++) {
            View row = row(0);
            // The row shows the reported name and version apart: 00e2_M1_1.0 becomes 00e2_M1
            // V1.0.
            assertEquals("00e2_M1  V1.0", ((TextView) row.findViewById(R.id.tv_version)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.iv_connected).getVisibility());
            // A new scan keeps the verified light's row.
            click(R.id.bt_scan);
        }

        // Tapping the connected light disconnects it and closes its GATT.
        tapRow(0);
        assertTrue(shadowOf(light.gatt).isClosed());
        assertEquals(View.GONE, row(0).findViewById(R.id.iv_connected).getVisibility());

        tapRow(0);
        FakeLight again = new FakeLight(ADDRESS).connect();
        // A reply ending in 0x00 instead of 0x01 makes the screen refuse the upgrade, close the
        // link and hide the row's state.
        again.report(new byte[]{0x10, 0x01, 0x00});
        assertEquals(mScreen.getString(R.string.can_not_upgrade), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(again.gatt).isClosed());
        assertEquals(View.GONE, row(0).findViewById(R.id.tv_state).getVisibility());
    }

    @Test
    public void upgradeDownloadsTheNewerFirmwareAndWritesItToTheLight() throws Exception {
        // The 70 bytes are all distinct, so a lost, repeated or reordered chunk changes the
        // compared array.
        byte[] firmware = new byte[70];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        Files.write(new File(mFolder.getRoot(), "00e2_M1_1.2.bin").toPath(), firmware);
        // Two versions are on the server, and the upgrade has to fetch 1.2, the newer one.
        Files.write(new File(mFolder.getRoot(), "00e2_M1_1.1.bin").toPath(), new byte[]{1});
        open();
        // Without a chosen light, the upgrade button only shows a toast.
        click(R.id.bt_upgrade);
        assertEquals(mScreen.getString(R.string.select_device_first), ShadowToast.getTextOfLatestToast());

        FakeLight light = connectLight("1.0");
        click(R.id.bt_upgrade);
        String cancel = mScreen.getString(R.string.upgrade_cancel);
        // The download runs on a worker thread. The button reads cancel once the transfer to the
        // light is under way.
        assertTrue(waitFor(() -> text(R.id.bt_upgrade).equals(cancel)));
        // The download is kept in the external cache under the server's file name.
        File saved = new File(mScreen.getExternalCacheDir(), "00e2_M1_1.2.bin");
        assertArrayEquals(firmware, Files.readAllBytes(saved.toPath()));
        // Writes made while connecting are skipped, so only firmware chunks are joined below.
        int before = light.writes.size();
        // After 60 ms the prompt shows the upgrading text followed by a percentage.
        AppRig.idleFor(60);
        assertTrue(text(R.id.tv_prompt).startsWith(mScreen.getString(R.string.upgrading)));
        assertTrue(text(R.id.tv_prompt).endsWith("%"));
        // After five seconds the whole 70 bytes have gone out, the prompt reports success and the
        // button resets.
        AppRig.idleFor(5000);
        assertEquals(mScreen.getString(R.string.upgrade_success), text(R.id.tv_prompt));
        assertEquals(mScreen.getString(R.string.upgrade), text(R.id.bt_upgrade));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        for (byte[] chunk : light.writes.subList(before, light.writes.size())) {
            written.write(chunk);
        }
        assertArrayEquals(firmware, written.toByteArray());

        // A second upgrade can be stopped from the same button, and the prompt then shows the
        // cancel text.
        click(R.id.bt_upgrade);
        assertTrue(waitFor(() -> text(R.id.bt_upgrade).equals(cancel)));
        click(R.id.bt_upgrade);
        assertEquals(cancel, text(R.id.tv_prompt));
        assertEquals(mScreen.getString(R.string.upgrade), text(R.id.bt_upgrade));

        // Once the light reports 1.2, which is the server's newest, the upgrade stops at a toast
        // naming the current version.
        light.report(versionReport("00e2_M1_1.2"));
        click(R.id.bt_upgrade);
        String current = mScreen.getString(R.string.current_device_is_latest) + "1.2"
                + mScreen.getString(R.string.not_need_upgrade);
        assertTrue(waitFor(() -> current.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));

        // Closing finishes the screen with fade animations.
        click(R.id.iv_close);
        assertTrue(mScreen.isFinishing());
        assertEquals(R.anim.fade_in, shadowOf(mScreen).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.fade_out, shadowOf(mScreen).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void otaUtilAnswersFromTheServer() throws Exception {
        Files.write(new File(mFolder.getRoot(), "00e2_M1_1.9.bin").toPath(), new byte[]{9});
        // Both 1.9 and 1.10 are offered for M1 and the answer has to be 1.10, so versions compare
        // by number part by part, not as text.
        Files.write(new File(mFolder.getRoot(), "00e2_M1_1.10.bin").toPath(), new byte[]{10});
        Files.write(new File(mFolder.getRoot(), "00e2_M2_3.0.bin").toPath(), new byte[]{30});
        JSONObject info = OtaUtil.getUpdateInfo("00e2", "M1");
        assertEquals("1.10", info.getString("fileVersion"));
        assertEquals("00e2_M1_1.10.bin", info.getString("fileName"));
        // An unknown model gets null.
        assertNull(OtaUtil.getUpdateInfo("00e2", "M9"));

        File target = new File(mFolder.newFolder(), "fw.bin");
        // A failed download returns false and leaves no file behind.
        assertFalse(OtaUtil.download("00e2", "M9", target.getPath()));
        assertFalse(target.exists());
        assertTrue(OtaUtil.download("00e2", "M1", target.getPath()));
        assertArrayEquals(new byte[]{10}, Files.readAllBytes(target.toPath()));

        // With the server down, both calls fail by returning null or false instead of throwing.
        mServer.stop();
        assertNull(OtaUtil.getUpdateInfo("00e2", "M1"));
        assertFalse(OtaUtil.download("00e2", "M2", new File(target.getParent(), "x.bin").getPath()));
    }
}
