/*
 * Holds one alarm clock copied from a ClockRecord and packs it into a six-byte value. The bytes
 * come from its serial, hour, minute, on/off flag, state and seven day flags.
 */
package com.valnera.app.suncsmart.adapter;

import com.valnera.app.suncsmart.database.ClockRecord;
import com.valnera.bt.Convert;

public class ClockItem {
    public int mSerial;
    public String mName;
    public int mHour;
    public int mMinute;
    public int mOnOff;
    public int mState;
    public int mOne;
    public int mTwo;
    public int mThree;
    public int mFour;
    public int mFive;
    public int mSix;
    public int mSeven;
    public String mMemo;

    public ClockItem(ClockRecord record) {
        this.mSerial =  record.serial;
        this.mName =  record.name;
        this.mHour =  record.hour;
        this.mMinute =  record.minute;
        this.mOnOff =  record.on_off;
        this.mState =  record.state;
        this.mOne =  record.one;
        this.mTwo =  record.two;
        this.mThree =  record.three;
        this.mFour =  record.four;
        this.mFive =  record.five;
        this.mSix =  record.six;
        this.mSeven =  record.seven;
        this.mMemo =  record.memo;
    }

    public byte[] toValue() {
        // Byte 0 stays 0x05 and the other five bytes are overwritten below; each int cast keeps
        // only the low eight bits.
        byte[] value = new byte[]{0x05, 0x00, 0x00, 0x00, 0x00, 0x00};
        value[1] = (byte) mSerial;
        value[2] = (byte) mHour;
        value[3] = (byte) mMinute;
        // The string is mOnOff followed by seven '0' characters, so mOnOff 1 gives "10000000".
        value[4] = Convert.bitToByte(mOnOff + "0000000");
        // The characters run state, then day seven down to day one. For example, state 1 with only
        // mOne set to 1 gives "10000001". The string has eight characters only while every field
        // is 0 or 1.
        value[5] = Convert.bitToByte("" + mState + mSeven + mSix + mFive + mFour + mThree + mTwo + mOne);
        return value;
    }
}
