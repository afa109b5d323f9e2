package com.valnera.bt;

/**
 * Conversions between bytes, hex strings and bit strings used by the light's commands.
 */
public class Convert {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex, two characters per byte: {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * Either case; an odd last character is dropped.
     */
    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * A string of 0 and 1, most significant bit first: "10000001" gives 0x81. Only the low eight
     * bits are kept.
     */
    public static byte bitToByte(String bits) {
        return (byte) Integer.parseInt(bits, 2);
    }

    /**
     * The eight bits of a byte, most significant first: 0x81 gives {1,0,0,0,0,0,0,1}.
     */
    public static int[] byteToBinaryInts(byte b) {
        int[] bits = new int[8];
        for (int i = 0; i < 8; i++) {
            bits[i] = (b >> (7 - i)) & 0x01;
        }
        return bits;
    }

    /**
     * Each pair of hex characters is one ASCII character: "415F31" gives "A_1".
     */
    public static String hexStrToAsciiStr(String hex) {
        byte[] bytes = hexStringToBytes(hex);
        StringBuilder builder = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            builder.append((char) (b & 0xFF));
        }
        return builder.toString();
    }
}
