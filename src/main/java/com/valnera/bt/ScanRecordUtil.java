package com.valnera.bt;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses the AD structures of a BLE advertising record (scan record): each structure is one
 * length byte, then a type byte and length - 1 data bytes. Parsing stops at a length of 0 or at
 * the end of the record; a structure cut off by the end of the record is ignored.
 */
public class ScanRecordUtil {
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * The data of every manufacturer-specific structure, company id first, in record order.
     */
    private List<byte[]> mManufactureDataList = new ArrayList<byte[]>();
    private String mShortName;
    private String mCompleteName;

    private ScanRecordUtil() {
    }

    public static ScanRecordUtil parseFromBytes(byte[] scanRecord) {
        ScanRecordUtil scanRecordUtil = new ScanRecordUtil();
        if (scanRecord == null) {
            return scanRecordUtil;
        }
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            byte[] data = Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length);
            switch (type) {
                case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    scanRecordUtil.mManufactureDataList.add(data);
                    break;
                case DATA_TYPE_LOCAL_NAME_SHORT:
                    scanRecordUtil.mShortName = new String(data, Charset.forName("UTF-8"));
                    break;
                case DATA_TYPE_LOCAL_NAME_COMPLETE:
                    scanRecordUtil.mCompleteName = new String(data, Charset.forName("UTF-8"));
                    break;
            }
            index += 1 + length;
        }
        return scanRecordUtil;
    }

    /**
     * Returns the first manufacturer-specific data that starts with prefix, else null.
     */
    public byte[] matchManufactureData(byte[] prefix) {
        for (byte[] data : mManufactureDataList) {
            if (data.length >= prefix.length
                    && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix)) {
                return data;
            }
        }
        return null;
    }

    /**
     * The complete local name, else the short one, else null.
     */
    public String getDeviceName() {
        return mCompleteName != null ? mCompleteName : mShortName;
    }

    public static boolean checkManufactureData(byte[] scanRecord, byte[] prefix) {
        return parseFromBytes(scanRecord).matchManufactureData(prefix) != null;
    }
}
