/*
 * Robolectric tests for the clock dialog opened from the main screen's clock button: which
 * ClockRecord rows it creates and lists, how typed memos are stored, how each row control writes
 * the whole six-byte clock value to a connected light, and how a clock report from the light
 * updates the stored clock. The helpers share mClocks, which open() sets, so open() must run
 * before row() or time(). Written bytes are read back as hex from FakeLight.
 */
package com.valnera.app.suncsmart.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.SpUtil;
import com.valnera.app.suncsmart.activity.MainActivity;
import com.valnera.app.suncsmart.database.ClockRecord;
import com.valnera.testutil.AppRig;
import com.valnera.testutil.FakeLight;
import com.valnera.widget.NumberPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClockDialogTest {
    private MainActivity mMain;
    private ListView mClocks;

    /**
     * Clicks the clock button, lets the main looper run, and keeps the dialog's list so later row
     * lookups use it.
     */
    private Dialog open() {
        mMain.findViewById(R.id.uiv_clock).performClick();
        AppRig.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ClockDialog);
        mClocks = dialog.findViewById(R.id.lv_clock);
        return dialog;
    }

    private View row(int position) {
        // Idles 100 ms first so the list has laid out its rows after the last change; position is
        // a child index, which equals the adapter position only while all rows are visible.
        AppRig.idleFor(100);
        return mClocks.getChildAt(position);
    }

    private String time(int position) {
        return ((TextView) row(position).findViewById(R.id.tv_time)).getText().toString();
    }

    private Dialog tapTime() {
        // Row 1 is clock serial 1; the time picker is the latest dialog shown after the click.
        row(1).findViewById(R.id.tv_time).performClick();
        AppRig.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithClocksZeroAndOneStoredAndKeepsTheMemoAfterBack() {
        mMain = AppRig.startMain().get();
        Dialog dialog = open();
        // Opening the dialog on an empty database stores clocks 0 and 1, in serial order.
        List<ClockRecord> stored = LitePal.findAll(ClockRecord.class);
        assertEquals(2, stored.size());
        assertEquals(0, stored.get(0).serial);
        assertEquals(1, stored.get(1).serial);
        assertEquals(2, mClocks.getAdapter().getCount());
        assertEquals("00:00", time(1));
        int[] refreshes = {0};
        // Counts adapter refreshes so the memo edits below can be checked against the number of
        // keys.
        mClocks.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        EditText memo = row(1).findViewById(R.id.et_memo);
        for (String key : new String[]{"G", "y", "m"}) {
            // Inserting at the cursor acts like typing; row(1) idles between keys so each change
            // is handled before the next.
            memo.getText().insert(memo.getSelectionStart(), key);
            row(1);
        }
        AppRig.idleFor(1000);
        // One refresh per typed key, not one after another.
        assertEquals(3, refreshes[0]);
        assertEquals("Gym", LitePal.where("serial = ?", "1").findFirst(ClockRecord.class).memo);
        // Only the edited clock gets the memo; clock 0 keeps a null memo.
        assertEquals(null, LitePal.where("serial = ?", "0").findFirst(ClockRecord.class).memo);
        dialog.findViewById(R.id.iv_back).performClick();
        assertFalse(dialog.isShowing());
        // Showing the same dialog instance again after back keeps two rows rather than adding
        // more.
        dialog.show();
        AppRig.idle();
        assertEquals(2, mClocks.getAdapter().getCount());
        dialog.dismiss();

        // A fresh dialog reuses the stored rows: still two records, and the memo is loaded back
        // into its field.
        open();
        assertEquals(2, mClocks.getAdapter().getCount());
        assertEquals(2, LitePal.findAll(ClockRecord.class).size());
        assertEquals("Gym", ((EditText) row(1).findViewById(R.id.et_memo)).getText().toString());
    }

    @Test
    public void eachChangeWritesTheClockValueAndTheTimePickerKeepsOrSetsTheTime() {
        mMain = AppRig.startMain().get();
        FakeLight light = new FakeLight("00:11:22:33:44:AA").connectThroughService();
        open();
        // Drops the writes made while connecting and opening, so the counts below cover only row
        // controls.
        light.writes.clear();
        row(1).findViewById(R.id.switch_on_off).performClick();
        // Each control writes the full value of clock 1: the switch sets 0x80 in byte five, the
        // state button 0x80 in byte six, ctv_one 0x01 and ctv_seven 0x40, so one, seven, then one
        // again give 0x81, 0xc1 and 0xc0.
        assertEquals("050100008000", light.lastHex());
        assertTrue(((Switch) row(1).findViewById(R.id.switch_on_off)).isChecked());
        row(1).findViewById(R.id.bt_state).performClick();
        assertEquals("050100008080", light.lastHex());
        assertEquals(mMain.getString(R.string.turn_on_light),
                ((TextView) row(1).findViewById(R.id.bt_state)).getText().toString());
        row(1).findViewById(R.id.ctv_one).performClick();
        assertEquals("050100008081", light.lastHex());
        row(1).findViewById(R.id.ctv_seven).performClick();
        assertEquals("0501000080c1", light.lastHex());
        row(1).findViewById(R.id.ctv_one).performClick();
        assertEquals("0501000080c0", light.lastHex());
        // Five controls, five writes: none is skipped or repeated.
        assertEquals(5, light.writes.size());

        Dialog picker = tapTime();
        assertTrue(picker instanceof TimePickerDialog);
        // Confirming without a change still writes, sending the same value again as the sixth
        // write.
        picker.findViewById(R.id.bt_confirm).performClick();
        AppRig.idle();
        assertFalse(picker.isShowing());
        assertEquals(6, light.writes.size());
        assertEquals("0501000080c0", light.lastHex());

        picker = tapTime();
        ((NumberPickerView) picker.findViewById(R.id.npv_hour)).setValue(8);
        ((NumberPickerView) picker.findViewById(R.id.npv_minute)).setValue(31);
        // Picker values 8 and 31 are written as 0x07 and 0x1e and shown as 07:30, while the
        // reopened hour picker shows 8 again.
        picker.findViewById(R.id.bt_confirm).performClick();
        AppRig.idle();
        assertEquals("0501071e80c0", light.lastHex());
        assertEquals("07:30", time(1));
        picker = tapTime();
        assertEquals(8, ((NumberPickerView) picker.findViewById(R.id.npv_hour)).getValue());
        // Cancel closes without a write, so the count stays at seven.
        picker.findViewById(R.id.bt_cancel).performClick();
        assertFalse(picker.isShowing());
        assertEquals(7, light.writes.size());
    }

    @Test
    public void aClockReportUpdatesTheStoredClockThatTheDialogShows() {
        mMain = AppRig.startMain().get();
        FakeLight light = new FakeLight("00:11:22:33:44:AA").connectThroughService();
        // This report updates clock 1: 0x08 and 0x2d are 8:45, 0x80 sets on_off, and 0x83 sets
        // state, one and two but not three.
        light.answer(new byte[]{0x05, 0x01, 0x08, 0x2d, (byte) 0x80, (byte) 0x83});
        ClockRecord clock = LitePal.where("serial = ?", "1").findFirst(ClockRecord.class);
        assertEquals(8, clock.hour);
        assertEquals(45, clock.minute);
        assertEquals(1, clock.on_off);
        assertEquals(1, clock.state);
        assertEquals(1, clock.one);
        assertEquals(1, clock.two);
        assertEquals(0, clock.three);
        // The raw report is also kept in preferences as upper-case hex.
        assertEquals("0501082D8083", SpUtil.getInstance(mMain).getClock1());
        light.answer(new byte[]{0x05, 0x01, 0x09, 0x05, 0x00, 0x40});
        // A report for serial 2 stores no record.
        light.answer(new byte[]{0x05, 0x02, 0x07, 0x00, 0x00, 0x00});
        assertNull(LitePal.where("serial = ?", "2").findFirst(ClockRecord.class));
        List<ClockRecord> stored = LitePal.findAll(ClockRecord.class);
        // Only the reported clock exists because the dialog was never opened; the second report
        // replaced its time with 9:05, cleared on_off with 0x00 and set seven with 0x40.
        assertEquals(1, stored.size());
        assertEquals(9, stored.get(0).hour);
        assertEquals(1, stored.get(0).seven);

        open();
        // Opened after a report, the dialog lists the single stored clock, with its switch off.
        assertEquals(1, mClocks.getAdapter().getCount());
        assertEquals("09:05", time(0));
        assertFalse(((Switch) row(0).findViewById(R.id.switch_on_off)).isChecked());
    }
}
