/*
 * Robolectric tests for the Bluetooth helpers. They cover A2dpReceiver's bond, connect and
 * disconnect calls and the listener events its broadcasts raise. They cover BleService's
 * notification switch and its gatt cleanup, with AppRig creating the service and FakeLight
 * standing in for the remote gatt. They also cover ScanRecordUtil's parsing of names and
 * manufacturer data, including records that are cut short.
 */
package com.valnera.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.valnera.app.suncsmart.OrderSet;
import com.valnera.testutil.AppRig;
import com.valnera.testutil.FakeLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BtTest {
    /**
     * Four bytes the manufacturer-data matcher looks for in the scan records below.
     */
    private static final byte[] PREFIX = {0x56, 0x4E, 0x53, 0x4C};

    @Test
    public void a2dpReceiverBondsConnectsDisconnectsAndReportsBroadcasts() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        String address = "11:22:33:44:55:66";
        BluetoothDevice speaker = adapter.getRemoteDevice(address);
        // Holds callbacks in arrival order, so the last assertion checks which events fired and in
        // what sequence.
        List<String> heard = new ArrayList<>();
        A2dpReceiver receiver = new A2dpReceiver();
        // The filter must carry the playing-state action even though no such broadcast is sent
        // here.
        assertTrue(receiver.filter.hasAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED));
        receiver.setA2dpListener(new A2dpReceiver.A2dpListener() {
            public void onDeviceConnected(BluetoothDevice d) { heard.add("connected"); }
            public void onDeviceDisconnected(BluetoothDevice d) { heard.add("disconnected"); }
            public void onDeviceConnectFail(BluetoothDevice d) { heard.add("fail"); }
            public void onA2dpPlayingStateChange(boolean play) { heard.add("play"); }
            public void onDeviceFound(BluetoothDevice d) { heard.add("found"); }
            public void onDeviceBonded(BluetoothDevice d) { heard.add("bonded"); }
            public void onDeviceNone(BluetoothDevice d) { heard.add("none"); }
        });

        // Lets the shadow's createBond succeed; with no A2DP proxy yet, the first connectA2dp is
        // judged only by the bond state it leaves.
        shadowOf(speaker).setCreatedBond(true);
        receiver.connectA2dp(AppRig.app(), address, false);
        assertEquals(BluetoothDevice.BOND_BONDED, speaker.getBondState());

        // A proxy that already reports the speaker as connected; once the adapter hands it out,
        // the idle lets the second connectA2dp's queued work finish before the address is read.
        BluetoothA2dp proxy = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(proxy).addDevice(speaker, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, proxy);
        receiver.connectA2dp(AppRig.app(), address, false);
        AppRig.idle();
        assertEquals(address, receiver.getConnectAddress());
        receiver.disconnect(address);
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.A2DP));

        // A change from connected to disconnected clears the stored address to an empty string.
        receiver.onReceive(AppRig.app(), new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, speaker)
                .putExtra(BluetoothA2dp.EXTRA_PREVIOUS_STATE, BluetoothA2dp.STATE_CONNECTED)
                .putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED));
        assertEquals("", receiver.getConnectAddress());
        receiver.onReceive(AppRig.app(), new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, speaker)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        receiver.onReceive(AppRig.app(), new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        // The bonding above adds no "bonded" entry, and the connection comes before the three
        // broadcast-driven events.
        assertEquals(Arrays.asList("connected", "disconnected", "none", "found"), heard);
    }

    @Test
    public void bleServiceTurnsNotificationOffAndClosesGatts() {
        AppRig.preparePhone();
        String address = "AA:BB:CC:DD:EE:01";
        FakeLight light = new FakeLight(address).connectThroughService();
        // A user-description descriptor placed beside FakeLight's CCC descriptor, to show that
        // switching off writes only to the CCC one.
        BluetoothGattDescriptor text = new BluetoothGattDescriptor(
                UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE);
        light.fff1.addDescriptor(text);
        assertTrue(AppRig.ble.setCharacteristicNotification(address, OrderSet.FFF0, OrderSet.FFF1, false));
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(light.gatt).getLatestWrittenBytes());
        assertNull(text.getValue());

        // After closeBle the address is gone and reconnecting adds it back; light.gatt now names
        // the newest gatt because attach takes the last one opened.
        AppRig.ble.closeBle(address);
        assertFalse(AppRig.ble.checkAddress(address));
        light.connectThroughService();
        assertTrue(AppRig.ble.checkAddress(address));
        AppRig.ble.onDestroy();
        assertTrue(shadowOf(light.gatt).isClosed());
        assertTrue(AppRig.ble.getGattList().isEmpty());
    }

    @Test
    public void scanRecordParsingFindsNamesAndManufacturerData() {
        // Each AD structure is a length byte counting type plus data, then the type: 0x01 flags,
        // 0x08 shortened name, 0xFF manufacturer data, 0x09 complete name. Of the two 0xFF blocks
        // only the second begins with PREFIX, and a zero length plus two stray bytes close the
        // record.
        byte[] record = {
                2, 0x01, 0x06,
                4, 0x08, 'L', 'm', 'p',
                5, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
                7, (byte) 0xFF, 0x56, 0x4E, 0x53, 0x4C, 0x03, 0x09,
                6, 0x09, 'L', 'a', 'm', 'p', '1',
                0, 0x09, 0x09};
        ScanRecordUtil util = ScanRecordUtil.parseFromBytes(record);
        // The match returns all data after the 0xFF type, prefix included, and the complete name
        // wins over the shortened one.
        assertArrayEquals(new byte[]{0x56, 0x4E, 0x53, 0x4C, 0x03, 0x09}, util.matchManufactureData(PREFIX));
        assertEquals("Lamp1", util.getDeviceName());
        assertTrue(ScanRecordUtil.checkManufactureData(record, PREFIX));

        byte[] other = {2, 0x01, 0x06, 4, 0x08, 'L', 'm', 'p', 5, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        assertNull(ScanRecordUtil.parseFromBytes(other).matchManufactureData(PREFIX));
        assertEquals("Lmp", ScanRecordUtil.parseFromBytes(other).getDeviceName());
        assertFalse(ScanRecordUtil.checkManufactureData(other, PREFIX));

        // The 0xFF block claims 9 bytes but only 4 follow, so the match is null while the name
        // before it still parses.
        byte[] cut = {4, 0x08, 'L', 'm', 'p', 9, (byte) 0xFF, 0x56, 0x4E, 0x53};
        ScanRecordUtil cutUtil = ScanRecordUtil.parseFromBytes(cut);
        assertEquals("Lmp", cutUtil.getDeviceName());
        assertNull(cutUtil.matchManufactureData(PREFIX));
        // A block holding only two of the four prefix bytes does not match.
        assertNull(ScanRecordUtil.parseFromBytes(new byte[]{3, (byte) 0xFF, 0x56, 0x4E}).matchManufactureData(PREFIX));
    }
}
