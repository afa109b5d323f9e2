/*
 * Drives a connected FakeLight with report frames and checks how MainActivity and its style page
 * react. Each light.answer(...) feeds one hex frame back into the app. After each frame the test
 * reads toggle icon levels, the colour wheel, both brightness bars and the style picker, and
 * compares the raw frames the app stored through SpUtil. The second test checks the other
 * direction: a report that arrives after the user has dragged the brightness bar makes the app
 * send the bar's value again, and the bar does not move.
 */
package com.valnera.app.suncsmart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.SpUtil;
import com.valnera.app.suncsmart.activity.MainActivity;
import com.valnera.app.suncsmart.database.ChildRecord;
import com.valnera.bt.Convert;
import com.valnera.testutil.AppRig;
import com.valnera.testutil.FakeLight;
import com.valnera.widget.HSVColorWheel;
import com.valnera.widget.NumberPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightReportsTest {

    /**
     * Toggle icons show their state as a drawable level; these tests treat 1 as on or selected and
     * 0 as off.
     */
    private static int level(MainActivity activity, int id) {
        return ((ImageView) activity.findViewById(id)).getDrawable().getLevel();
    }

    @Test
    public void reportsUpdateControlsAndStoredSettings() {
        MainActivity activity = AppRig.startMain().get();
        FakeLight light = new FakeLight("00:11:22:33:44:04").connectThroughService();
        new ChildRecord(light.device.getAddress(), "Lamp", "0", 1, 2, 0).save();
        SpUtil spUtil = SpUtil.getInstance(activity);

        // Each frame is answered and checked right away, so every assertion reflects only the most
        // recent report.
        light.answer(Convert.hexStringToBytes("010100000000"));
        assertEquals(1, level(activity, R.id.uiv_power));
        assertTrue(spUtil.getLightOnOff());
        light.answer(Convert.hexStringToBytes("010000000000"));
        assertEquals(0, level(activity, R.id.uiv_power));
        assertFalse(spUtil.getLightOnOff());

        // This report selects yellow; the next one moves the selection back to white.
        light.answer(Convert.hexStringToBytes("060200000000"));
        assertEquals(0, level(activity, R.id.uiv_white));
        assertEquals(1, level(activity, R.id.uiv_yellow));
        // A model-1 light shows white through an RGB report of full white.
        light.answer(Convert.hexStringToBytes("030100FFFFFF"));
        assertEquals(1, level(activity, R.id.uiv_white));
        assertEquals(0, level(activity, R.id.uiv_yellow));

        light.answer(Convert.hexStringToBytes("03010000FF00"));
        // The wheel's colour comes back through HSV conversion, so red and blue only have to be
        // near zero, not exactly zero.
        int color = ((HSVColorWheel) activity.findViewById(R.id.color_rgb)).getColor();
        assertEquals(255, Color.green(color));
        assertTrue(Color.red(color) < 3 && Color.blue(color) < 3);
        assertEquals(0, level(activity, R.id.uiv_white));
        // The mode setting keeps the whole report as hex, the same string the light sent.
        assertEquals("03010000FF00", spUtil.getMode());

        light.answer(Convert.hexStringToBytes("020137000000"));
        // The brightness report has to reach both the bar on the main page and the one on the
        // style page.
        SeekBar styleBar = StyleFragmentTest.styleFragment(activity).getView().findViewById(R.id.sb_brightness);
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.sb_brightness)).getProgress());
        assertEquals(50, styleBar.getProgress());
        assertEquals("020137000000", spUtil.getBrightness());

        light.answer(Convert.hexStringToBytes("040104000000"));
        NumberPickerView picker = StyleFragmentTest.styleFragment(activity).getView().findViewById(R.id.npv_style);
        assertEquals(5, picker.getValue());
        assertEquals("040104000000", spUtil.getMode());
    }

    @Test
    public void aBrightnessReportAfterADragResendsTheBarAndShortReportsAreIgnored() {
        MainActivity activity = AppRig.startMain().get();
        FakeLight light = new FakeLight("00:11:22:33:44:05").connectThroughService();
        SeekBar bar = activity.findViewById(R.id.sb_brightness);
        // dragBar returns the hex the app wrote for the drag; writes are then cleared so the next
        // check sees only what the report causes.
        String sent = ColorFragmentTest.dragBar(bar);
        int progress = bar.getProgress();
        light.writes.clear();

        light.answer(Convert.hexStringToBytes("020107000000"));
        assertEquals(progress, bar.getProgress());
        // The bar keeps the dragged position, and the app resends the frame it sent for the drag.
        assertEquals(sent, light.lastHex());

        light.writes.clear();
        // This frame goes through report() instead of answer(); it must cause no write and must
        // leave the bar where the drag put it.
        light.report(Convert.hexStringToBytes("0000000000000101"));
        assertEquals(0, light.writes.size());
        assertEquals(progress, bar.getProgress());
    }
}
