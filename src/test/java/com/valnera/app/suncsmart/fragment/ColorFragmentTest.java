/*
 * Robolectric tests for the main screen's colour controls, driven by real clicks and synthetic
 * touch events while a FakeLight records the bytes written to it. touch() builds one MotionEvent
 * at view coordinates and dispatches it; dragBar() holds a seek bar mid-drag long enough for
 * writes during the move before releasing. The last test only needs drawing a tiny wheel not to
 * throw.
 */
package com.valnera.app.suncsmart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.SpUtil;
import com.valnera.app.suncsmart.activity.MainActivity;
import com.valnera.app.suncsmart.dialog.ClockDialog;
import com.valnera.app.suncsmart.dialog.ScanDialog;
import com.valnera.testutil.AppRig;
import com.valnera.testutil.FakeLight;
import com.valnera.widget.HSVColorWheel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorFragmentTest {

    static void touch(View view, int action, float x, float y) {
        // Down time and event time both use uptimeMillis, and the event is recycled once
        // dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the bar from its middle to three quarters and lets go; returns the hex it sends last. */
    static String dragBar(SeekBar bar) {
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.75f, y);
        // Holding for 450 ms before release leaves time for repeated writes during the move.
        AppRig.idleFor(450);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.75f, y);
        AppRig.idle();
        // The returned hex assumes the write carries progress plus 5, so progress 70 gives 75 =
        // 0x4b and "02014b000000".
        return String.format("0201%02x000000", bar.getProgress() + 5);
    }

    @Test
    public void buttonsWriteTheirCommands() {
        MainActivity activity = AppRig.startMain().get();
        FakeLight light = new FakeLight("00:11:22:33:44:01").connectThroughService();
        SpUtil spUtil = SpUtil.getInstance(activity);
        light.writes.clear();

        // The power write depends on the stored state: off writes "010100000000", on writes
        // "010000000000".
        spUtil.setLightOnOff(false);
        activity.findViewById(R.id.uiv_power).performClick();
        spUtil.setLightOnOff(true);
        activity.findViewById(R.id.uiv_power).performClick();
        // White and yellow send their own 06 commands; red, green, blue and pink send 03 commands
        // with RGB in bytes 3 to 5, pink being ff, 00, ff.
        for (int id : new int[]{R.id.uiv_white, R.id.uiv_yellow, R.id.uiv_red, R.id.uiv_green,
                R.id.uiv_blue, R.id.uiv_pink}) {
            activity.findViewById(id).performClick();
        }
        AppRig.idle();
        assertEquals(Arrays.asList("010100000000", "010000000000", "060100000000", "060200000000",
                "030100ff0000", "03010000ff00", "0301000000ff", "030100ff00ff"), light.hexWrites());

        // Dismisses the scan dialog shown at start, so the latest dialog afterwards is the one the
        // Bluetooth button opens.
        ShadowDialog.getLatestDialog().dismiss();
        activity.findViewById(R.id.uiv_bluetooth).performClick();
        AppRig.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ScanDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        activity.findViewById(R.id.uiv_clock).performClick();
        AppRig.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ClockDialog);
    }

    @Test
    public void wheelAndBarWriteWhileMovingAndOnRelease() {
        MainActivity activity = AppRig.startMain().get();
        FakeLight light = new FakeLight("00:11:22:33:44:02").connectThroughService();
        light.writes.clear();

        View wheel = activity.findViewById(R.id.color_rgb);
        int middle = wheel.getHeight() / 2;
        // The wheel's left rim is hue 180: cyan.
        touch(wheel, MotionEvent.ACTION_DOWN, 0, middle);
        AppRig.idleFor(350);
        touch(wheel, MotionEvent.ACTION_UP, 0, middle);
        AppRig.idle();
        List<String> writes = light.hexWrites();
        // Holding still for 350 ms gives at least four writes, all the same cyan value 00ffff.
        assertTrue(writes.toString(), writes.size() >= 4);
        for (String hex : writes) {
            assertEquals("03010000ffff", hex);
        }

        light.writes.clear();
        SeekBar bar = activity.findViewById(R.id.sb_brightness);
        String last = dragBar(bar);
        // Three quarters of the width lands above 60 on the bar; writes happen during the drag and
        // the release sends the final level.
        assertTrue(bar.getProgress() > 60);
        assertTrue(light.hexWrites().size() >= 3);
        assertEquals(last, light.lastHex());
    }

    @Test
    public void aWheelNoLargerThanItsThumbStillDraws() {
        HSVColorWheel wheel = new HSVColorWheel(AppRig.app());
        // The wheel is 40 px square; the test passes if draw does not throw.
        wheel.layout(0, 0, 40, 40);
        wheel.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
    }
}
