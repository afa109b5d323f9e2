/*
 * Robolectric tests for the group drawer, an ExpandableListView of GroupRecord groups with their
 * ChildRecord lights. start() seeds named groups and launches MainActivity, and every other helper
 * reads the drawer list it keeps, so start() must come first. The tests cover listing and the
 * expand arrow, adding and cancelling groups, group selection for writes, adding a light through
 * AddChildActivity's result, and deleting lights and groups.
 */
package com.valnera.app.suncsmart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnera.app.suncsmart.OrderSet;
import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.activity.AddChildActivity;
import com.valnera.app.suncsmart.activity.MainActivity;
import com.valnera.app.suncsmart.adapter.GroupItem;
import com.valnera.app.suncsmart.adapter.GroupItemAdapter;
import com.valnera.app.suncsmart.database.ChildRecord;
import com.valnera.app.suncsmart.database.GroupRecord;
import com.valnera.bt.Convert;
import com.valnera.testutil.AppRig;
import com.valnera.testutil.FakeLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GroupDrawerTest {
    private static final String A = "00:11:22:33:44:AA";
    private static final String B = "00:11:22:33:44:BB";

    private MainActivity mMain;
    private View mDrawer;
    private ExpandableListView mList;

    private void start(String... groups) {
        for (String serial : groups) {
            GroupRecord record = new GroupRecord(serial);
            // Each seeded group is named "G" plus its serial, so rows can be matched to serials by
            // name.
            record.group_name = "G" + serial;
            record.save();
        }
        mMain = AppRig.startMain().get();
        // The drawer is found through its fragment tag "GroupFragment".
        mDrawer = mMain.getSupportFragmentManager().findFragmentByTag("GroupFragment").getView();
        mList = mDrawer.findViewById(R.id.elv_group);
    }

    private View row(long packed) {
        AppRig.idleFor(100);
        // Converts a packed group or child position to a flat position, then subtracts the first
        // visible one because getChildAt indexes only laid-out rows; the 100 ms idle lets the list
        // lay out after the last change.
        return mList.getChildAt(mList.getFlatListPosition(packed) - mList.getFirstVisiblePosition());
    }

    private View group(int group) {
        return row(ExpandableListView.getPackedPositionForGroup(group));
    }

    private View child(int group, int child) {
        return row(ExpandableListView.getPackedPositionForChild(group, child));
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
    }

    private int groupCount() {
        return mList.getExpandableListAdapter().getGroupCount();
    }

    private void addGroup(String name) {
        // Fills the name field of the dialog the add icon opens and presses add.
        mDrawer.findViewById(R.id.iv_add).performClick();
        AppRig.idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_group_name)).setText(name);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_add).performClick();
        AppRig.idle();
    }

    private ShadowActivity.IntentForResult tapAddChild(int group) {
        group(group).findViewById(R.id.iv_add).performClick();
        // The add icon on a group row starts AddChildActivity for a result; the caller feeds that
        // result back.
        return shadowOf(mMain).getNextStartedActivityForResult();
    }

    private static ChildRecord stored(String group, String address) {
        // Two placeholders bind group serial then address, so a light stored in several groups is
        // looked up per group.
        return LitePal.where("group_serial= ? and address = ?", group, address).findFirst(ChildRecord.class);
    }

    @Test
    public void storedGroupsAreListedWithTheirLightsAndTheArrowFollowsExpansion() {
        new ChildRecord(A, "Lamp", "0", 0, 0, 0).save();
        new ChildRecord(B, "Bulb", "1", 0, 0, 0).save();
        start("0", "1");
        assertEquals(2, groupCount());
        View first = group(0);
        // Group 0 is titled with the group string plus "1", not its stored name, and shows no
        // delete icon.
        assertEquals(mMain.getString(R.string.group) + "1", name(first));
        assertEquals(View.GONE, first.findViewById(R.id.iv_delete).getVisibility());
        // Group 0 starts expanded with arrow level 0, group 1 starts collapsed with level 1, and
        // expanding it turns the arrow to 0.
        assertEquals(0, ((ImageView) first.findViewById(R.id.iv_arrow)).getDrawable().getLevel());
        assertEquals("Lamp", name(child(0, 0)));
        assertEquals("G1", name(group(1)));
        assertEquals(1, ((ImageView) group(1).findViewById(R.id.iv_arrow)).getDrawable().getLevel());
        mList.expandGroup(1);
        assertEquals(0, ((ImageView) group(1).findViewById(R.id.iv_arrow)).getDrawable().getLevel());
        assertEquals("Bulb", name(child(1, 0)));
    }

    @Test
    public void addGroupStoresANamedGroupIgnoresAnEmptyNameAndCancels() {
        start();
        // With no stored groups the drawer still shows one group.
        assertEquals(1, groupCount());
        mDrawer.findViewById(R.id.iv_add).performClick();
        AppRig.idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty name keeps the dialog open and adds nothing.
        dialog.findViewById(R.id.bt_add).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(1, groupCount());
        ((EditText) dialog.findViewById(R.id.et_group_name)).setText("Desk");
        dialog.findViewById(R.id.bt_add).performClick();
        AppRig.idle();
        assertFalse(dialog.isShowing());
        assertEquals(2, groupCount());
        assertEquals("Desk", name(group(1)));
        // The new group takes serial "1", the next after the first group.
        assertEquals("Desk", LitePal.where("serial= ?", "1").findFirst(GroupRecord.class).group_name);

        mDrawer.findViewById(R.id.iv_add).performClick();
        AppRig.idle();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.bt_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, groupCount());
        assertEquals(2, LitePal.findAll(GroupRecord.class).size());

        GroupItemAdapter adapter = (GroupItemAdapter) mList.getExpandableListAdapter();
        // Adding an item whose serial is already listed leaves the count unchanged; removeGroup
        // takes the stored GroupRecord.
        adapter.addGroup(new GroupItem(String.valueOf(1)));
        assertEquals(2, groupCount());
        adapter.removeGroup(LitePal.where("serial= ?", "1").findFirst(GroupRecord.class));
        assertEquals(1, groupCount());
    }

    @Test
    public void aCheckedGroupIsStoredAndAloneGetsTheCommands() {
        new ChildRecord(A, "Lamp", "0", 0, 0, 0).save();
        new ChildRecord(B, "Bulb", "1", 0, 0, 0).save();
        start("0", "1");
        FakeLight a = new FakeLight(A).connectThroughService();
        FakeLight b = new FakeLight(B).connectThroughService();
        String power = Convert.bytesToHexString(OrderSet.write_power_on).toLowerCase();

        // Checking a group stores select 1, and writeData then reaches only the lights in that
        // group.
        group(1).findViewById(R.id.ctv_select).performClick();
        assertTrue(((CheckedTextView) group(1).findViewById(R.id.ctv_select)).isChecked());
        assertEquals(1, LitePal.where("serial= ?", "1").findFirst(GroupRecord.class).select);
        a.writes.clear();
        b.writes.clear();
        mMain.writeData(OrderSet.write_power_on);
        AppRig.idle();
        assertTrue(a.writes.isEmpty());
        assertEquals(power, b.lastHex());

        // Unchecking stores 0 and the next write reaches every connected light, so b has two
        // writes, one from each call.
        group(1).findViewById(R.id.ctv_select).performClick();
        assertEquals(0, LitePal.where("serial= ?", "1").findFirst(GroupRecord.class).select);
        mMain.writeData(OrderSet.write_power_on);
        AppRig.idle();
        assertEquals(power, a.lastHex());
        assertEquals(2, b.writes.size());
    }

    @Test
    public void addChildListsEachStoredLightOnceAndThePickedOneJoinsTheGroup() {
        new ChildRecord(A, "Lamp", "0", 1, 0, 0).save();
        new ChildRecord(A, "Lamp", "2", 1, 0, 0).save();
        new ChildRecord(B, "Bulb", "0", 3, 2, 0).save();
        start("0", "1", "2");
        ShadowActivity.IntentForResult started = tapAddChild(1);
        assertEquals(AddChildActivity.class.getName(), started.intent.getComponent().getClassName());

        AddChildActivity pick = Robolectric.buildActivity(AddChildActivity.class, started.intent).setup().get();
        ListView lights = pick.findViewById(R.id.lv_child);
        AppRig.idleFor(100);
        // A is stored in groups 0 and 2 but listed once, giving two rows.
        assertEquals(2, lights.getAdapter().getCount());
        assertEquals("Lamp", name(lights.getChildAt(0)));
        assertEquals("Bulb", name(lights.getChildAt(1)));
        // Picking row 1 finishes the picker with RESULT_OK.
        shadowOf(lights).performItemClick(1);
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());

        // Feeding the result back stores B in group 1 with the model 3 and status 2 it had in
        // group 0.
        shadowOf(mMain).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        AppRig.idle();
        ChildRecord joined = stored("1", B);
        assertEquals("Bulb", joined.name);
        assertEquals(3, joined.model);
        assertEquals(2, joined.status);
        mList.expandGroup(1);
        assertEquals("Bulb", name(child(1, 0)));
    }

    @Test
    public void deleteRemovesALightOrAGroupButNeverTheFirstGroup() {
        new ChildRecord(A, "Lamp", "0", 0, 0, 0).save();
        new ChildRecord(B, "Bulb", "1", 0, 0, 0).save();
        start("0", "1", "2");
        // Deleting group 0's only light removes its record; group 0 still has no delete icon.
        child(0, 0).findViewById(R.id.iv_delete).performClick();
        assertEquals(0, mList.getExpandableListAdapter().getChildrenCount(0));
        assertNull(stored("0", A));
        assertEquals(View.GONE, group(0).findViewById(R.id.iv_delete).getVisibility());

        // Deleting group 1 removes the group and its lights, and group 2 moves up to position 1.
        group(1).findViewById(R.id.iv_delete).performClick();
        assertEquals(2, groupCount());
        assertNull(LitePal.where("serial= ?", "1").findFirst(GroupRecord.class));
        assertNull(stored("1", B));
        assertEquals("G2", name(group(1)));

        // after a delete, positions and serials differ: the light joins group "2", a new group takes "3"
        ShadowActivity.IntentForResult started = tapAddChild(1);
        // The result carries the light's address and name under CHILD_ADDRESS and CHILD_NAME.
        Intent data = new Intent().putExtra("CHILD_ADDRESS", A).putExtra("CHILD_NAME", "Lamp");
        shadowOf(mMain).receiveResult(started.intent, Activity.RESULT_OK, data);
        AppRig.idle();
        assertEquals("Lamp", stored("2", A).name);
        addGroup("Desk");
        assertEquals("G2", LitePal.where("serial= ?", "2").findFirst(GroupRecord.class).group_name);
        assertEquals("Desk", LitePal.where("serial= ?", "3").findFirst(GroupRecord.class).group_name);
        // Three groups remain listed: the first one, G2 and Desk.
        assertEquals(3, groupCount());
    }
}
