/*
 * Drives MainActivity into PermissionActivity, then works the permission screen directly. The
 * first test covers a missing location grant plus a queued audio one: the rows, the combined
 * request, the broadcast and BLE scan start once location is granted, and finishing when the list
 * empties. The second covers GPS switched off, the settings shortcut, and closing on resume once
 * GPS is on. Both clear the PermissionAdapter singleton first, since its rows outlive a test.
 */
package com.valnera.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.activity.MainActivity;
import com.valnera.testutil.AppRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.valnera.app.suncsmart.dialog.ScanDialogTest.scanner;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    /**
     * Starts MainActivity and drains the started-activity queue until the PermissionActivity
     * intent appears, skipping other starts; the tests then launch PermissionActivity with that
     * intent and its NEED_GPS flag.
     */
    private static Intent startMain() {
        Robolectric.buildActivity(MainActivity.class).setup();
        AppRig.idle();
        Intent intent;
        do {
            intent = shadowOf(AppRig.app()).getNextStartedActivity();
        } while (!PermissionActivity.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void missingLocationOpensPermissionScreenAndEachGrantIsBroadcast() {
        PermissionAdapter.getInstance().clear();
        AppRig.preparePhone();
        // Location is denied before start, so MainActivity opens the permission screen, and the
        // empty callback list shows no BLE scan has started yet.
        shadowOf(AppRig.app()).denyPermissions(FINE);
        Intent intent = startMain();
        assertFalse(intent.getBooleanExtra("NEED_GPS", true));
        assertTrue(scanner().getScanCallbacks().isEmpty());

        shadowOf(AppRig.app()).denyPermissions(AUDIO);
        // Audio is denied and added to the shared adapter by hand, so the screen lists two rows,
        // location first and then audio, and requests them in that order.
        PermissionAdapter.getInstance().addPermission(AUDIO);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        ListView lv = activity.findViewById(R.id.lv_permission);
        assertEquals(2, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals(activity.getString(R.string.permission_record_audio), text(row, R.id.tv_permission));
        assertEquals(activity.getString(R.string.permission_record_audio_function), text(row, R.id.tv_function));
        row = lv.getAdapter().getView(0, null, lv);
        assertEquals(activity.getString(R.string.location), text(row, R.id.tv_permission));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{FINE, AUDIO}, asked);

        shadowOf(AppRig.app()).grantPermissions(FINE);
        // Granting only location removes its row and keeps the screen open for audio. It also
        // broadcasts ACTION_PERMISSION_OPEN limited to the app's package and starts one BLE scan.
        activity.onRequestPermissionsResult(1, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AppRig.idle();
        assertEquals(1, lv.getAdapter().getCount());
        assertFalse(activity.isFinishing());
        Intent sent = null;
        // Keeps the last matching broadcast when several were sent.
        for (Intent i : shadowOf(AppRig.app()).getBroadcastIntents()) {
            if (PermissionCallback.ACTION_PERMISSION_OPEN.equals(i.getAction())) sent = i;
        }
        assertEquals(FINE, sent.getStringExtra(PermissionCallback.EXTRA_PERMISSION));
        assertEquals(AppRig.app().getPackageName(), sent.getPackage());
        assertEquals(1, scanner().getScanCallbacks().size());

        shadowOf(AppRig.app()).grantPermissions(AUDIO);
        // With audio granted too, the allow button and its result empty the list, and an empty
        // list finishes the screen.
        activity.findViewById(R.id.bt_allow).performClick();
        activity.onRequestPermissionsResult(1, new String[]{AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(0, lv.getAdapter().getCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gpsOffOffersLocationSettingsAndClosesOnceOn() {
        PermissionAdapter.getInstance().clear();
        AppRig.preparePhone();
        LocationManager lm = AppRig.app().getSystemService(LocationManager.class);
        // GPS off while permissions stay granted sets NEED_GPS and shows the open-GPS button.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Intent intent = startMain();
        assertTrue(intent.getBooleanExtra("NEED_GPS", false));

        ActivityController<PermissionActivity> controller =
                Robolectric.buildActivity(PermissionActivity.class, intent).setup();
        PermissionActivity activity = controller.get();
        View gps = activity.findViewById(R.id.bt_open_gps);
        assertEquals(View.VISIBLE, gps.getVisibility());
        gps.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // A pause and resume with GPS still off keeps the screen; after GPS is turned on, the next
        // resume finishes it.
        controller.pause().resume();
        assertFalse(activity.isFinishing());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.pause().resume();
        assertTrue(activity.isFinishing());
    }
}
