/*
 * Holds one track's metadata and where to read it from: a bundled asset named by mFileName or a
 * path in mUrl, as chosen by mPathType. getMusicInfoList builds such records from the device's
 * audio media store. second2MMSS, with unitFormat, turns a second count into a zero-padded
 * minutes:seconds label.
 */
package com.valnera.music;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MusicInfo implements Serializable {
    /**
     * PATH_ASSETS has no initializer, so it starts at the int default 0, apart from
     * PATH_EXTERNAL's 1; new records start as external.
     */
    public static int PATH_EXTERNAL = 1;
    public static int PATH_ASSETS;

    private static final long serialVersionUID = 1;
    public int mPathType;
    public String mUrl;
    public String mFileName;
    public String mTitle;
    public String mArtist;
    public String mAlbum;
    public long mDuration;
    public long mSize;
    public int mSerial;

    public MusicInfo(String fileName) {
        mPathType = PATH_EXTERNAL;
        mUrl = "";
        mTitle = "";
        mArtist = "";
        mFileName = fileName;
    }

    /**
     * Scans external audio sorted by title key and keeps only files over 819,200 bytes; the title
     * also serves as mFileName, and mSerial stays 0.
     */
    public static List<MusicInfo> getMusicInfoList(ContentResolver contentResolver) {
        List<MusicInfo> lstMusicInfo = new ArrayList<>();

        Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE_KEY);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                if (size > 1024 * 800) {
                    String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    MusicInfo musicInfo = new MusicInfo(fileName);
                    musicInfo.mTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    musicInfo.mAlbum = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                    musicInfo.mArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    musicInfo.mUrl = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    //获取以毫秒为单位的时长
                    musicInfo.mDuration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    musicInfo.mSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));

                    lstMusicInfo.add(musicInfo);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        return lstMusicInfo;

    }

    public static String unitFormat(int i) {
        String retStr;
        // Only 0 to 9 get a leading zero, so 7 becomes "07" while 12 and negative values print
        // unchanged.
        if (i >= 0 && i < 10) {
            retStr = "0" + Integer.toString(i);
        } else {
            retStr = "" + i;
        }
        return retStr;
    }

    /**
     * Example: 125 seconds gives minute 2 with 5 left, so "02:05"; 6000 seconds gives "100:00".
     */
    public static String second2MMSS(int second) {
        int minute = second / 60;
        int second_left = second % 60;
        return unitFormat(minute) + ":" + unitFormat(second_left);
    }
}
