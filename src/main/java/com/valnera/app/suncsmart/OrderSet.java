package com.valnera.app.suncsmart;

import java.util.UUID;

/**
 * The light's command table.
 * <p>
 * Every command is a 6-byte frame written to FFF1 of the FFF0 service: byte 0 is the command code,
 * byte 1 its sub-code (the clock puts its serial there), bytes 2 to 5 its values.
 * <pre>
 *   01 01 / 01 00        power on / off
 *   02 01 vv             brightness 5..100
 *   03 01 00 rr gg bb    colour
 *   04 01 ii             style index
 *   05 ss hh mm oo dd    clock (ClockItem.toValue)
 *   06 01 / 06 02        white / yellow preset
 *   07 01 rr gg bb ll    rhythm: colour flags and level (mic, music)
 *   08 01                synchronize (the light reports its state and version)
 *   09 01 hh mm ss ww    set time, weekday Monday = 0
 *   10 01                ask whether the light takes a firmware upgrade
 * </pre>
 * The light answers every command with a report on FFF1: a 6-byte header, then the command as it
 * was written (from byte 6 on a valid command again). The version report is 11 01 followed by the
 * ASCII text clientCode_model_version; the answer to 10 01 is 10 01 then 00 (refused) or 01.
 * Notices are upper-case hex prefixes of a report's command; those also matched against written
 * data (white, yellow, rhythm) use digits only so the case does not matter.
 */
public class OrderSet {

    public static final UUID FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    /** Opens the manufacturer-specific advertising data; byte 4 of that data is the model. */
    public static final byte[] mManufactureData = new byte[]{0x56, 0x4E, 0x53, 0x4C};

    public static byte[] write_power_on = new byte[]{0x01, 0x01, 0x00, 0x00, 0x00, 0x00};
    public static byte[] write_power_off = new byte[]{0x01, 0x00, 0x00, 0x00, 0x00, 0x00};
    public static byte[] write_brightness = new byte[]{0x02, 0x01, 0x64, 0x00, 0x00, 0x00};
    public static byte[] write_rgb = new byte[]{0x03, 0x01, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    public static byte[] write_style = new byte[]{0x04, 0x01, 0x00, 0x00, 0x00, 0x00};
    public static byte[] write_white = new byte[]{0x06, 0x01, 0x00, 0x00, 0x00, 0x00};
    public static byte[] write_yellow = new byte[]{0x06, 0x02, 0x00, 0x00, 0x00, 0x00};
    /** What a model-1 light gets for white and yellow: colour commands. */
    public static byte[] write_white_old = new byte[]{0x03, 0x01, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    public static byte[] write_yellow_old = new byte[]{0x03, 0x01, 0x00, (byte) 0xFF, (byte) 0xFF, 0x00};
    public static byte[] write_rgb_brightness = new byte[]{0x07, 0x01, 0x00, 0x00, 0x00, 0x00};
    public static byte[] write_synchronize = new byte[]{0x08, 0x01, 0x00, 0x00, 0x00, 0x00};
    public static byte[] write_set_time = new byte[]{0x09, 0x01, 0x00, 0x00, 0x00, 0x00};
    public static byte[] write_get_upgrade_enable = new byte[]{0x10, 0x01, 0x00, 0x00, 0x00, 0x00};

    public static final String notice_power_on = "0101";
    public static final String notice_power_off = "0100";
    public static final String notice_rgb_brightness = "0201";
    public static final String notice_rgb = "030100";
    public static final String notice_style = "0401";
    public static final byte notice_clock = 0x05;
    public static final String notice_white = "0601";
    public static final String notice_yellow = "0602";
    public static final String WRITE_RGB_BRIGHTNESS = "0701";
    public static final String notice_upgrade_enable = "1001";
    public static final String notice_version = "1101";
}
