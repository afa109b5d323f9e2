/*
 * Keeps a list of permission items, one per permission string, shared by the whole process, and
 * shows it in a list view. Items come in through addPermission or addPermissions and leave through
 * removePermission or clear. Each actual change calls notifyDataSetChanged. checkPermissions
 * reports whether none of the given strings are in the list, and getPermissions returns them in
 * insertion order. getView looks up each item's name and function text resources when the item is
 * displayed.
 */
package com.valnera.permission;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnera.app.suncsmart.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionAdapter extends BaseAdapter {

    /**
     * The single shared instance, created on the first call to getInstance.
     */
    private static PermissionAdapter mInstance;

    private List<PermissionItem> mLst = new ArrayList<PermissionItem>();

    public static PermissionAdapter getInstance() {
        if (mInstance == null) {
            synchronized (PermissionAdapter.class) {
                if (mInstance == null) {
                    mInstance = new PermissionAdapter();
                }
            }
        }
        return mInstance;
    }

    /**
     * Skips an item whose value is already listed, without notifying, so the list never holds
     * duplicates.
     */
    public void addItem(PermissionItem item) {
        for (PermissionItem it : mLst) {
            if (item.getValue().equals(it.getValue())) {
                return;
            }
        }
        mLst.add(item);
        notifyDataSetChanged();
    }

    public void addPermissions(List<String> lst) {
        for (String permission : lst) {
            addItem(new PermissionItem(permission));
        }
    }

    public void addPermission(String permission) {
        addItem(new PermissionItem(permission));
    }

    /**
     * Removes only the first match and stops there. Continuing the for-each after remove would
     * throw ConcurrentModificationException.
     */
    public void removePermission(String permission) {
        for (PermissionItem it : mLst) {
            if (permission.equals(it.getValue())) {
                mLst.remove(it);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Returns false as soon as any requested permission is in the list, and true otherwise,
     * including for an empty array. For example, a list of [CAMERA] checked against [LOCATION,
     * CAMERA] returns false.
     */
    public boolean checkPermissions(String[] permissions) {
        for (String permission : permissions) {
            for (PermissionItem it : mLst) {
                if (it.getValue().equals(permission)) {
                    return false;
                }
            }
        }
        return true;
    }

    public void clear() {
        mLst.clear();
        notifyDataSetChanged();
    }

    public String[] getPermissions() {
        String[] result = new String[getCount()];
        for (int i = 0; i < getCount(); i++) {
            result[i] = mLst.get(i).getValue();
        }
        return result;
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
        // The id is the position, so it changes when an earlier item is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PermissionView permissionView;
        if (convertView == null) {
            // Inflates a new row only when there is no recycled view. Recycled rows get their
            // holder back from the tag.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_permission,
                    null);
            permissionView = new PermissionView(convertView);
            convertView.setTag(permissionView);
        } else {
            permissionView = (PermissionView) convertView.getTag();
        }
        PermissionItem item = mLst.get(position);
        if (item != null) {
            // Parses the permission XML again on every bind to set the text resource ids.
            item.setNameId(parent.getContext());
            permissionView.tv_permission.setText(item.getNameID());
            permissionView.tv_function.setText(item.getFunctionId());
        }
        return convertView;
    }

    class PermissionView {
        public TextView tv_permission;
        public TextView tv_function;

        public PermissionView(View view) {
            tv_permission = view.findViewById(R.id.tv_permission);
            tv_function = view.findViewById(R.id.tv_function);
        }
    }
}
