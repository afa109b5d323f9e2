/*
 * Robolectric tests that pin down how the LitePal record types behave in the database: which
 * column values must be unique, how save() chooses between insert and update, how delete() clears
 * a row, and how where() binds its placeholder values. ClockRecord's toValue() byte layout is
 * checked here too. Each test writes its own rows and reads them back through LitePal's static
 * queries.
 */
package com.valnera.app.suncsmart.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LitePalRulesTest {
    private static final String A = "00:11:22:33:44:AA";
    private static final String B = "00:11:22:33:44:BB";

    @Test
    public void uniqueCodesAndSerialsAreKept() {
        assertTrue(new ChildRecord(A, "Lamp", "0", 0, 0, 0).save());
        // The second save fails because address A with group serial "0" already exists; a
        // different name does not make it a new row, so the query below still finds "Lamp".
        assertFalse(new ChildRecord(A, "Other", "0", 0, 0, 0).save());
        // The same address under another group serial is accepted, which gives the two ChildRecord
        // rows counted below.
        assertTrue(new ChildRecord(A, "Lamp", "1", 0, 0, 0).save());
        assertTrue(new ClockRecord(0).save());
        // ClockRecord serials and GroupRecord serials are each unique, so a repeated serial is
        // refused.
        assertFalse(new ClockRecord(0).save());
        assertTrue(new GroupRecord("0").save());
        assertFalse(new GroupRecord("0").save());
        assertEquals(2, LitePal.findAll(ChildRecord.class).size());
        assertEquals("Lamp", LitePal.where("address=?", A).findFirst(ChildRecord.class).name);
        assertEquals(1, LitePal.findAll(ClockRecord.class).size());
        assertEquals(1, LitePal.findAll(GroupRecord.class).size());
    }

    @Test
    public void clockRecordValueCarriesTheOnOffBit() {
        ClockRecord clock = new ClockRecord(1);
        clock.hour = 2;
        clock.minute = 3;
        clock.on_off = 1;
        clock.state = 1;
        clock.one = 1;
        // Byte 0 is 5, then serial 1, hour 2 and minute 3; on_off sets 0x80 in the fifth byte, and
        // state plus one give 0x80 | 0x01 = 0x81 in the sixth.
        assertArrayEquals(new byte[]{5, 1, 2, 3, (byte) 0x80, (byte) 0x81}, clock.toValue());
    }

    @Test
    public void aLoadedOrSavedRecordUpdatesItsRowAndDeleteRemovesIt() {
        GroupRecord made = new GroupRecord("1");
        made.save();
        made.expand = 0;
        // Saving an object that is already saved updates its row, so expand 0 is read back and
        // only one row exists.
        assertTrue(made.save());
        GroupRecord loaded = LitePal.where("serial= ?", "1").findFirst(GroupRecord.class);
        assertEquals(0, loaded.expand);
        loaded.group_name = "Desk";
        loaded.select = 1;
        // A record loaded by a query also updates its own row on save rather than adding a second
        // one.
        assertTrue(loaded.save());
        List<GroupRecord> all = LitePal.findAll(GroupRecord.class);
        assertEquals(1, all.size());
        assertEquals("Desk", all.get(0).group_name);
        assertEquals(1, all.get(0).select);
        all.get(0).delete();
        assertTrue(LitePal.findAll(GroupRecord.class).isEmpty());
    }

    @Test
    public void whereTakesTwoValuesTheSelectColumnAndValuesAsParameters() {
        new ChildRecord(A, "Lamp", "0", 0, 0, 0).save();
        new ChildRecord(A, "Lamp 1", "1", 0, 0, 1).save();
        new ChildRecord(B, "Bulb", "1", 0, 2, 0).save();
        List<ChildRecord> found = LitePal.where("group_serial= ? and address = ?", "1", A).find(ChildRecord.class);
        assertEquals(1, found.size());
        assertEquals("Lamp 1", found.get(0).name);
        assertEquals(B, LitePal.where("status=?", "2").findFirst(ChildRecord.class).address);
        // select is written as a bare column name in the condition and still matches, for
        // ChildRecord here and GroupRecord below.
        assertEquals("Lamp 1", LitePal.where("select =?", "1").findFirst(ChildRecord.class).name);
        GroupRecord chosen = new GroupRecord("1");
        chosen.select = 1;
        chosen.save();
        new GroupRecord("0").save();
        List<GroupRecord> selected = LitePal.where("select =?", "1").find(GroupRecord.class);
        assertEquals(1, selected.size());
        assertEquals("1", selected.get(0).serial);
        // The value is bound to the placeholder, so the quotes are part of the literal address and
        // no row matches.
        assertTrue(LitePal.where("address=?", "x' or '1'='1").find(ChildRecord.class).isEmpty());
    }
}
