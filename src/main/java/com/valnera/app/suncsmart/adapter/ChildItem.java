/*
 * Holds one device in a group: its address, name, owning group serial, model, connection status
 * and selection flag. It is built either from given values or from a stored ChildRecord.
 */
package com.valnera.app.suncsmart.adapter;

import com.valnera.app.suncsmart.database.ChildRecord;

public class ChildItem {
    /**
     * The three connection states that mStatus takes, numbered 0, 1 and 2.
     */
    public static final int Disconnect = 0;
    public static final int Connecting = 1;
    public static final int Connected = 2;
    public String mAddress;
    public String mName;
    public String mGroupSerial;
    public int mModel;
    public int mStatus;
    public int mSelect;

    public ChildItem(String serial, String address, String name, int model, int status, int select) {
        mAddress = address;
        mName = name;
        mGroupSerial = serial;
        mModel = model;
        mStatus = status;
        mSelect = select;
    }

    /**
     * Copies address, name, group serial, status and select from the stored record.
     */
    public ChildItem(ChildRecord record) {
        mAddress = record.address;
        mName = record.name;
        mGroupSerial = record.group_serial;
        mStatus = record.status;
        mSelect = record.select;
    }
}
