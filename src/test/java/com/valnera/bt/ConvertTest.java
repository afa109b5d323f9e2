/*
 * Checks Convert's hex and bit helpers: hex output is upper case, hex input is read in either
 * case, and bit strings and bit arrays run most significant bit first.
 */
package com.valnera.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertTest {

    @Test
    public void hexStringsAndBytes() {
        byte[] bytes = {0x00, 0x0A, (byte) 0xFF, 0x7F, (byte) 0x80};
        assertEquals("000AFF7F80", Convert.bytesToHexString(bytes));
        assertArrayEquals(bytes, Convert.hexStringToBytes("000aff7f80"));
        assertArrayEquals(bytes, Convert.hexStringToBytes("000AFF7F80"));
        assertEquals("", Convert.bytesToHexString(new byte[0]));
        assertEquals("V1_2_1.0", Convert.hexStrToAsciiStr("56315f325f312e30"));
    }

    @Test
    public void bitsMostSignificantFirst() {
        assertEquals((byte) 0x81, Convert.bitToByte("10000001"));
        assertEquals((byte) 0x80, Convert.bitToByte("1" + "0000000"));
        assertEquals(0x00, Convert.bitToByte("00000000"));
        // 0x83 is 1000 0011, so index 0 holds the top bit; the next check round-trips 01010101
        // through bitToByte and back.
        assertArrayEquals(new int[]{1, 0, 0, 0, 0, 0, 1, 1}, Convert.byteToBinaryInts((byte) 0x83));
        assertArrayEquals(new int[]{0, 1, 0, 1, 0, 1, 0, 1},
                Convert.byteToBinaryInts(Convert.bitToByte("01010101")));
    }
}
