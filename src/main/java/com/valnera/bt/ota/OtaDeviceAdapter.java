/*
 * Backs the list on the firmware update screen, where each row is an OtaDeviceItem found by its
 * device address. A device seen again by a scan updates its own row instead of adding a new one.
 * The two update methods change the state or the version report of an existing row and ignore
 * unknown addresses. Every change calls notifyDataSetChanged so the list redraws. getView shows
 * the name, or the address when the name is empty, shows the version line only once a version is
 * known, and marks state 1 (connecting) and state 2 (connected).
 */
package com.valnera.bt.ota;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnera.app.suncsmart.R;

import java.util.ArrayList;

/**
 * List adapter of the firmware update screen, keyed by device address like bt/DeviceAdapter.
 */
public class OtaDeviceAdapter extends BaseAdapter {
    private ArrayList<OtaDeviceItem> mLst;

    public OtaDeviceAdapter() {
        mLst = new ArrayList<OtaDeviceItem>();
    }

    /**
     * A matching address updates name and state in place. Otherwise the item is appended.
     */
    public void addItem(OtaDeviceItem item) {
        // Matching uses the new item's device address; any client code, model and version already
        // on the found row are kept.
        OtaDeviceItem found = getItem(item.mDevice.getAddress());
        if (found != null) {
            found.mName = item.mName;
            found.mState = item.mState;
        } else {
            mLst.add(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns null when no row has this address.
     */
    public OtaDeviceItem getItem(String address) {
        // Linear search that returns the first row with this address; addItem keeps each address
        // to at most one row.
        for (int i = 0; i < mLst.size(); i++) {
            if (mLst.get(i).mDevice.getAddress().equals(address)) {
                return mLst.get(i);
            }
        }
        return null;
    }

    public void update(String address, int state) {
        OtaDeviceItem item = getItem(address);
        if (item != null) {
            item.mState = state;
            notifyDataSetChanged();
        }
    }

    public void update(String address, String clientCode, String model, String version) {
        OtaDeviceItem item = getItem(address);
        if (item != null) {
            item.mClientCode = clientCode;
            item.mModel = model;
            item.mVersion = version;
            notifyDataSetChanged();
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

    /**
     * This overload looks up by position for the ListView, while getItem(String) above looks up by
     * address.
     */
    @Override
    public Object getItem(int position) {
        return mLst.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceView holder;
        // Row views are recycled: a view is inflated only when the list has none to reuse, and its
        // holder keeps the child views in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ota_device, parent, false);
            holder = new DeviceView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (DeviceView) convertView.getTag();
        }

        OtaDeviceItem item = mLst.get(position);
        holder.tv_name.setText(TextUtils.isEmpty(item.mName) ? item.mDevice.getAddress() : item.mName);
        if (item.mVersion != null) {
            // For client code C1, model A and version 2.0, the line reads "C1_A  V2.0".
            holder.tv_version.setText(item.mClientCode + "_" + item.mModel + "  V" + item.mVersion);
            holder.tv_version.setVisibility(View.VISIBLE);
        } else {
            holder.tv_version.setVisibility(View.GONE);
        }
        holder.tv_state.setVisibility(item.mState == 1 ? View.VISIBLE : View.GONE);
        holder.iv_connected.setVisibility(item.mState == 2 ? View.VISIBLE : View.GONE);
        return convertView;
    }

    class DeviceView {
        TextView tv_name, tv_version, tv_state;
        ImageView iv_connected;

        public DeviceView(View view) {
            tv_name = view.findViewById(R.id.tv_name);
            tv_version = view.findViewById(R.id.tv_version);
            tv_state = view.findViewById(R.id.tv_state);
            iv_connected = view.findViewById(R.id.iv_connected);
        }
    }
}
