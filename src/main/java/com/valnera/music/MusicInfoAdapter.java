/*
 * Feeds an AdapterView with one row per track, showing title, artist and a minutes:seconds
 * duration, and marks the row at index mCurrent as checked. Rows are recycled through a
 * MusicInfoView holder stored as the view tag, so each row's child lookups run once. The list is
 * held by reference, so setList, addMusicInfo and clear all act on the same list that getList
 * returns, and each refreshes the view.
 */
package com.valnera.music;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.valnera.app.suncsmart.R;

import java.util.ArrayList;
import java.util.List;

public class MusicInfoAdapter extends BaseAdapter {
    private List<MusicInfo> mLstMusicInfo = new ArrayList<>();

    private int mCurrent;

    public MusicInfoAdapter() {
    }

    public List<MusicInfo> getList() {
        return mLstMusicInfo;
    }

    /**
     * Keeps the caller's list itself and resets the highlighted row to the first one.
     */
    public void setList(List<MusicInfo> lstMusicInfo) {
        this.mLstMusicInfo = lstMusicInfo;
        mCurrent = 0;
        notifyDataSetChanged();
    }

    public void setCurrent(int position) {
        // Positions up to the list size pass this check; getView compares mCurrent with each row
        // index, so a value no row has highlights nothing.
        if (mLstMusicInfo.size() < position) {
            return;
        }
        mCurrent = position;
        notifyDataSetChanged();
    }

    public void addMusicInfo(MusicInfo musicInfo) {
        mLstMusicInfo.add(musicInfo);
        notifyDataSetChanged();
    }

    public void clear() {
        mLstMusicInfo.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mLstMusicInfo.size();
    }

    @Override
    public Object getItem(int position) {
        if (position < mLstMusicInfo.size()) {
            return mLstMusicInfo.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        MusicInfoView mw = null;
        // A fresh row is inflated and given its holder only when there is no view to recycle.
        if (convertView == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music, null);
            mw = new MusicInfoView(view);
            view.setTag(mw);
        } else {
            view = convertView;
            mw = (MusicInfoView) view.getTag();
        }

        //获取位置上的MusicInfo对象
        final MusicInfo musicInfo = mLstMusicInfo.get(position);

        mw.ctv_music_title.setText(musicInfo.mTitle);
        mw.tv_music_artist.setText(musicInfo.mArtist);
        // mDuration holds milliseconds, so 238000 becomes 238 seconds and displays as "03:58".
        mw.tv_music_duration.setText(MusicInfo.second2MMSS((int) musicInfo.mDuration / 1000));
        if (position == mCurrent) {
            mw.ctv_music_title.setChecked(true);
        } else {
            mw.ctv_music_title.setChecked(false);
        }

        return view;
    }

    public class MusicInfoView {
        public CheckedTextView ctv_music_title;
        public TextView tv_music_artist;
        public TextView tv_music_duration;

        public MusicInfoView(View view) {
            ctv_music_title = view.findViewById(R.id.ctv_music_title);
            tv_music_artist = view.findViewById(R.id.tv_music_artist);
            tv_music_duration = view.findViewById(R.id.tv_music_duration);
        }
    }
}
