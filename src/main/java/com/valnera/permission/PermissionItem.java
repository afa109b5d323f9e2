package com.valnera.permission;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.valnera.app.suncsmart.R;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;

public class PermissionItem {
    private String mValue;
    private int mNameId;
    private int mFunctionId;

    /**
     * These defaults stay until setNameId finds a matching entry.
     */
    public PermissionItem(String value) {
        mValue = value;
        mNameId = R.string.location;
        mFunctionId = R.string.scan_bluetooth_device;
    }

    public String getValue() {
        return mValue;
    }

    public int getFunctionId() {
        return mFunctionId;
    }

    public int getNameID() {
        return mNameId;
    }

    /**
     * Scans R.xml.permission for a permission tag whose third attribute equals the value. The
     * first and second attributes name R.string fields for the function and the name, read through
     * reflection; the object argument to getInt is ignored for static fields. The last match wins.
     * Any failure is printed and leaves the earlier ids in place. The parser is closed either way.
     */
    public void setNameId(Context context) {
        int next;
        Resources res = context.getResources();
        XmlResourceParser parser = res.getXml(R.xml.permission);
        try {
            while ((next = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
                if (next == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("permission")) {
                        if (parser.getAttributeValue(2).equals(mValue)) {
                            Field field = R.string.class.getField(parser.getAttributeValue(0));
                            mFunctionId = field.getInt(field.getName());
                            field = R.string.class.getField(parser.getAttributeValue(1));
                            mNameId = field.getInt(field.getName());
                        }
                    }
                }
                // next() must run on every pass; getEventType alone never advances the parser.
                parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        parser.close();
    }
}
