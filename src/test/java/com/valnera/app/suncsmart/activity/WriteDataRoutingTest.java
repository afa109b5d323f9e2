/*
 * Robolectric tests of where the main screen sends commands. The command goes to the scan dialog
 * when no light is linked, to every linked light, or only to lights in a selected group. The file
 * also checks the two drawer buttons. FakeLight records each write, and lastHex gives the latest
 * one in hex.
 */
package com.valnera.app.suncsmart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.valnera.app.suncsmart.OrderSet;
import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.database.ChildRecord;
import com.valnera.app.suncsmart.database.GroupRecord;
import com.valnera.testutil.AppRig;
import com.valnera.testutil.FakeLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WriteDataRoutingTest {

    @Test
    public void withoutALightCommandsOpenTheScanDialogButRhythmDoesNot() {
        MainActivity activity = AppRig.startMain().get();
        // With no light linked, the main screen shows a dialog at start. The test closes it and
        // then watches whether it comes back.
        Dialog scan = ShadowDialog.getLatestDialog();
        scan.dismiss();
        AppRig.idle();

        // Calling writeData directly with this command leaves the dialog closed, while the red
        // colour button reopens it.
        activity.writeData(OrderSet.write_rgb_brightness);
        AppRig.idle();
        assertFalse(scan.isShowing());
        activity.findViewById(R.id.uiv_red).performClick();
        AppRig.idle();
        assertTrue(scan.isShowing());
    }

    @Test
    public void everyLightGetsTheCommandAndAModel1LightGetsRgbForWhiteAndYellow() {
        MainActivity activity = AppRig.startMain().get();
        FakeLight old = new FakeLight("00:11:22:33:44:06").connectThroughService();
        // Both lights connect through the service, and only the first gets a saved ChildRecord,
        // which is what sets its commands apart below.
        FakeLight light = new FakeLight("00:11:22:33:44:07").connectThroughService();
        new ChildRecord(old.device.getAddress(), "Old", "0", 1, 2, 0).save();

        // For white and yellow the two lights get different commands, while for blue both get the
        // same bytes.
        activity.findViewById(R.id.uiv_white).performClick();
        AppRig.idle();
        assertEquals("030100ffffff", old.lastHex());
        assertEquals("060100000000", light.lastHex());
        activity.findViewById(R.id.uiv_yellow).performClick();
        AppRig.idle();
        assertEquals("030100ffff00", old.lastHex());
        assertEquals("060200000000", light.lastHex());
        activity.findViewById(R.id.uiv_blue).performClick();
        AppRig.idle();
        assertEquals("0301000000ff", old.lastHex());
        assertEquals("0301000000ff", light.lastHex());
    }

    @Test
    public void selectedGroupsGetTheCommandByAddress() {
        MainActivity activity = AppRig.startMain().get();
        FakeLight inGroup = new FakeLight("00:11:22:33:44:08").connectThroughService();
        FakeLight other = new FakeLight("00:11:22:33:44:09").connectThroughService();
        // Group 5 is selected and only the first light's record names it, so only that light
        // should be written to.
        GroupRecord group = new GroupRecord("5");
        group.select = 1;
        group.save();
        new ChildRecord(inGroup.device.getAddress(), "In", "5", 1, 2, 0).save();
        // Writes made while connecting are dropped, so the counts below hold only the two clicks.
        inGroup.writes.clear();
        other.writes.clear();

        activity.findViewById(R.id.uiv_red).performClick();
        activity.findViewById(R.id.uiv_yellow).performClick();
        AppRig.idle();
        // The two clicks give two writes in click order, and the light outside the group gets
        // none.
        assertEquals(2, inGroup.writes.size());
        assertEquals("030100ff0000", inGroup.hexWrites().get(0));
        assertEquals("030100ffff00", inGroup.lastHex());
        assertNull(other.lastHex());
    }

    /** The drawers slide as they are drawn, so draw the screen frame by frame. */
    private static void settle(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // This runs 60 frames of 20 ms each, about 1.2 seconds of drawing and clock time.
        for (int i = 0; i < 60; i++) {
            decor.draw(canvas);
            AppRig.idleFor(20);
        }
    }

    @Test
    public void menuButtonsOpenTheDrawers() {
        MainActivity activity = AppRig.startMain().get();
        DrawerLayout drawers = activity.findViewById(R.id.dl_main);
        activity.findViewById(R.id.uiv_list).performClick();
        settle(activity);
        assertTrue(drawers.isDrawerOpen(Gravity.LEFT));
        // The list button is pressed again before set up, and afterwards only the right drawer is
        // open.
        activity.findViewById(R.id.uiv_list).performClick();
        activity.findViewById(R.id.uiv_set_up).performClick();
        settle(activity);
        assertFalse(drawers.isDrawerOpen(Gravity.LEFT));
        assertTrue(drawers.isDrawerOpen(Gravity.RIGHT));
    }
}
