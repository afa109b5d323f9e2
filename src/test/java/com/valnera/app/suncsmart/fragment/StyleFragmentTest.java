/*
 * Checks that the style page's picker and brightness bar send the expected frames to a connected
 * FakeLight. styleFragment() finds the StyleFragment among MainActivity's fragments and is also
 * used by LightReportsTest. The test opens the style tab, taps one picker row below the centre and
 * drags the bar, comparing each action with the light's last written hex.
 */
package com.valnera.app.suncsmart.fragment;

import static org.junit.Assert.assertEquals;

import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.activity.MainActivity;
import com.valnera.testutil.AppRig;
import com.valnera.testutil.FakeLight;
import com.valnera.widget.NumberPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StyleFragmentTest {

    /**
     * Throws AssertionError when no StyleFragment is attached, so callers fail with a clear
     * message and not a null pointer.
     */
    static StyleFragment styleFragment(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof StyleFragment) return (StyleFragment) f;
        }
        throw new AssertionError("no style page");
    }

    @Test
    public void pickerAndBarWriteStyleAndBrightness() {
        MainActivity activity = AppRig.startMain().get();
        FakeLight light = new FakeLight("00:11:22:33:44:03").connectThroughService();
        activity.findViewById(R.id.ctv_style).performClick();
        AppRig.idle();
        light.writes.clear();

        NumberPickerView picker = styleFragment(activity).getView().findViewById(R.id.npv_style);
        assertEquals(2, picker.getValue());
        // One picker row is taken as 18 sp times 2.2, so y lands one row below the picker's
        // centre, on the row after the selected one.
        float row = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                activity.getResources().getDisplayMetrics()) * 2.2f;
        float y = picker.getHeight() / 2f + row;
        ColorFragmentTest.touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, y);
        ColorFragmentTest.touch(picker, MotionEvent.ACTION_UP, picker.getWidth() / 2f, y);
        // 1000 ms lets the picker settle on its new value before the value and the write are
        // checked.
        AppRig.idleFor(1000);
        assertEquals(3, picker.getValue());
        assertEquals("040102000000", light.lastHex());

        light.writes.clear();
        SeekBar bar = styleFragment(activity).getView().findViewById(R.id.sb_brightness);
        // dragBar returns the frame it expects the app to send, and the last write must match it.
        assertEquals(ColorFragmentTest.dragBar(bar), light.lastHex());
    }
}
