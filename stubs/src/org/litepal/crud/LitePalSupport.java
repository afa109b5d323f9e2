/*
 * A small stand-in for the LitePal library (org.litepal): the base of the stored records. It keeps
 * the row id of a record that was saved or loaded, so save() updates that row and a new record is
 * inserted. The SQL is in org.litepal.LitePal.
 */
package org.litepal.crud;

import org.litepal.LitePal;

public class LitePalSupport {

    /** Row id once saved or loaded; 0 while the record is not stored. Set by LitePal on load. */
    private long baseObjId;

    /** Inserts a new record or updates the stored one; false when SQLite refuses it (e.g. UNIQUE). */
    public boolean save() {
        long id = LitePal.save(this, baseObjId);
        if (id > 0) {
            baseObjId = id;
        }
        return id > 0;
    }

    /** Removes the stored row; returns the number of rows removed. */
    public int delete() {
        int count = baseObjId > 0 ? LitePal.delete(getClass(), baseObjId) : 0;
        baseObjId = 0;
        return count;
    }
}
