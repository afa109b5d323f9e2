/*
 * Database row for one clock, keyed by a unique serial. toValue packs the row into a six-byte
 * message.
 */
package com.valnera.app.suncsmart.database;

import com.valnera.bt.Convert;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class ClockRecord extends LitePalSupport {
    @Column(nullable = false,unique = true)
    public int serial;
    public String memo;
    public String name;
    public int hour;
    public int minute;
    public int on_off;
    public int state;
    public int seven;
    public int six;
    public int five;
    public int four;
    public int three;
    public int two;
    public int one;

    /**
     * A new clock starts with every setting at zero and is named "Clock" plus its serial, for
     * example "Clock3" for serial 3.
     */
    public ClockRecord(int serial){
        this.serial=serial;
        this.name="Clock"+this.serial;
        this.hour=0;
        this.minute=0;
        this.on_off=0;
        this.state=0;
        this.seven=0;
        this.six=0;
        this.five=0;
        this.four=0;
        this.three=0;
        this.two=0;
        this.one=0;
    }

    public byte[] toValue(){
        // The first byte is fixed. Serial, hour and minute take one byte each, and the casts keep
        // only their low eight bits.
        byte [] value={0x05,0x00,0x00,0x00,0x00,0x00};
        value[1]=(byte)serial;
        value[2]=(byte)hour;
        value[3]=(byte)minute;
        // on_off is followed by seven zero characters before the string goes to Convert.bitToByte.
        // The string is eight characters long only while every field is a single digit such as 0
        // or 1.
        value[4]= Convert.bitToByte(""+on_off+"0000000");
        // state comes first, then the day fields from seven down to one.
        value[5]= Convert.bitToByte(""+state+this.seven+six+five+four+three+two+one);
        return value;
    }


}
