/*
 * Keeps one group of devices in memory and mirrors it in LitePal storage: GroupRecord rows are
 * keyed by serial, and ChildRecord rows by group serial and address. A group built from a record
 * loads its children from storage. Adding or removing a child updates both the list and the
 * database at once, while the group's own fields reach storage only through save. delete clears
 * the stored rows but leaves the in-memory object as it is.
 */
package com.valnera.app.suncsmart.adapter;

import com.valnera.app.suncsmart.database.ChildRecord;
import com.valnera.app.suncsmart.database.GroupRecord;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class GroupItem {
    public String mSerial;
    public String mGroupName;
    public int mExpand;
    public int mSelect;
    public List<ChildItem> mLstChild;

    public GroupItem(String serial) {
        mSerial = serial;
        // A new group is named from its serial, so "3" gives "Group3". It is not stored until save
        // is called.
        mGroupName = "Group" + serial;
        mExpand = 0;
        mSelect = 0;
        mLstChild = new ArrayList<>();
    }

    public GroupItem(GroupRecord record) {
        mSerial = record.serial;
        mGroupName = record.group_name;
        mExpand = record.expand;
        mSelect = record.select;
        mLstChild = new ArrayList<>();
        for (ChildRecord childRecord : LitePal.where("group_serial = ?", mSerial).find(ChildRecord.class)) {
            mLstChild.add(new ChildItem(childRecord));
        }
    }

    public boolean addChild(ChildItem item) {
        // A child is identified by its address: one whose address is already present is refused,
        // and the method returns false with nothing stored.
        for (ChildItem c : mLstChild) {
            if (c.mAddress.equals(item.mAddress)) {
                return false;
            }
        }
        item.mGroupSerial = String.valueOf(mSerial);
        mLstChild.add(item);
        ChildRecord record = new ChildRecord(item.mAddress, item.mName, item.mGroupSerial, item.mModel, item.mStatus, item.mSelect);
        record.save();
        return true;
    }

    public boolean removeChild(ChildItem item) {
        for (ChildItem c : mLstChild) {
            if (c.mAddress.equals(item.mAddress)) {
                // The method returns right after removing the child, so the loop never goes on
                // over the list it has just changed. Every stored record for this group and
                // address is deleted, not just one.
                mLstChild.remove(c);
                List<ChildRecord> list = LitePal.where("group_serial= ? and address = ?", mSerial, c.mAddress).find(ChildRecord.class);
                for (ChildRecord record : list) {
                    record.delete();
                }
                return true;
            }
        }
        return false;
    }

    public ChildItem getChild(int position) {
        return mLstChild.get(position);
    }

    public int getChildCount() {
        return mLstChild.size();
    }

    public void save() {
        // Updates the stored group with this serial, or creates one when none exists, so repeated
        // calls update the same record.
        GroupRecord record = LitePal.where("serial= ?", mSerial).findFirst(GroupRecord.class);
        if(record == null) {
            record = new GroupRecord(mSerial);
        }
        record.group_name = mGroupName;
        record.expand = mExpand;
        record.select = mSelect;
        record.save();
    }

    public void delete() {
        // Records are deleted only for children currently in mLstChild; after that, every group
        // record with this serial is deleted.
        for (ChildItem child : mLstChild) {
            for (ChildRecord record1 : LitePal.where("group_serial= ? and address = ?", mSerial, child.mAddress).find(ChildRecord.class)) {
                record1.delete();
            }
        }
        for (GroupRecord record : LitePal.where("serial= ?", mSerial).find(GroupRecord.class)) {
            record.delete();
        }
    }
}
