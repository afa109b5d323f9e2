/*
 * Backs a list view of Bluetooth devices keyed by address string, keeping insertion order. addItem
 * inserts a device or, if its address is already listed, overwrites that entry's name and state,
 * while update changes only the state. getView shows the name and picks which state indicator is
 * visible. Every change calls notifyDataSetChanged, so changes belong on the UI thread.
 */
package com.valnera.bt;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnera.app.suncsmart.R;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter {
    private ArrayList<DeviceItem> mLst;

    public DeviceAdapter() {
        mLst = new ArrayList<DeviceItem>();
    }

    /**
     * The existing object is kept and only its name and state are copied, so references from
     * getItem(String) stay valid, and its mClientCode and mModel are left unchanged.
     */
    public void addItem(DeviceItem item) {
        boolean b_find = false;
        for (int i = 0; i < mLst.size(); i++) {
            if (mLst.get(i).mAddress.equals(item.mAddress)) {
                b_find = true;
                mLst.get(i).mName = item.mName;
                mLst.get(i).mState = item.mState;
                notifyDataSetChanged();
                break;
            }
        }
        if (b_find == false) {
            mLst.add(item);
            notifyDataSetChanged();
        }
    }

    /**
     * Linear search by exact address; returns null when absent.
     */
    public DeviceItem getItem(String address) {
        for (int i = 0; i < mLst.size(); i++) {
            if (mLst.get(i).mAddress.equals(address)) {
                return mLst.get(i);
            }
        }
        return null;
    }

    /**
     * An unknown address is ignored and no refresh is triggered.
     */
    public void update(String address, int state) {
        for (int i = 0; i < mLst.size(); i++) {
            if (mLst.get(i).mAddress.equals(address)) {
                mLst.get(i).mState = state;
                notifyDataSetChanged();
                break;
            }
        }

    }

    public void clear() {
        mLst.clear();
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return mLst.size();
    }

    @Override
    public Object getItem(int position) {
        return mLst.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift after a clear or when the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DeviceView holder = null;
        // A recycled row reuses the holder stored in its tag, avoiding repeated findViewById
        // calls.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_device, null);
            holder = new DeviceView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (DeviceView) convertView.getTag();
        }

        DeviceItem item = mLst.get(position);
        holder.tv_name.setText(item.mName);
        // Connected shows only the icon, Connecting only the state text, and any other value shows
        // neither.
        if (item.mState == DeviceItem.Connected) {
            holder.tv_state.setVisibility(View.GONE);
            holder.iv_connected.setVisibility(View.VISIBLE);
        } else if (item.mState == DeviceItem.Connecting) {
            holder.tv_state.setVisibility(View.VISIBLE);
            holder.iv_connected.setVisibility(View.GONE);
        } else {
            holder.tv_state.setVisibility(View.GONE);
            holder.iv_connected.setVisibility(View.GONE);
        }


        return convertView;
    }

    class DeviceView {
        TextView tv_name, tv_state;
        ImageView iv_connected;

        public DeviceView(View view) {
            tv_name = view.findViewById(R.id.tv_name);
            tv_state = view.findViewById(R.id.tv_state);
            iv_connected = view.findViewById(R.id.iv_connected);
        }
    }
}
