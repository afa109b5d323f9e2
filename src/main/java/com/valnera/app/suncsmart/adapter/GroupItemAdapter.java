/*
 * Backs an expandable list of device groups from an in-memory list of GroupItem objects, where
 * each group has child rows. addGroup and removeGroup change that list by serial. The row
 * callbacks built in getGroupView and getChildView edit the list in place and then call
 * notifyDataSetChanged so the list view redraws. Checkbox and add taps on a group are forwarded to
 * an OnInnerItemClickListener set through setListener, and a no-op default receives them until one
 * is set. Groups are looked up by list position, not by serial.
 */
package com.valnera.app.suncsmart.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.database.GroupRecord;

import java.util.ArrayList;
import java.util.List;

public class GroupItemAdapter extends BaseExpandableListAdapter {

    /**
     * Groups in display order. getListGroup hands out this same list, so a caller's edits appear
     * after the next notifyDataSetChanged.
     */
    private List<GroupItem> mLstGroup=new ArrayList<>();

    /**
     * No-op default, so the click handlers can call mListener without a null check before
     * setListener is called.
     */
    private OnInnerItemClickListener mListener = new OnInnerItemClickListener() {
        @Override
        public void onGroupSelect(GroupItem item,boolean select) {

        }

        @Override
        public void onGroupAdd(GroupItem item) {

        }
    };

    public List<GroupItem> getListGroup(){
        return mLstGroup;
    }

    /**
     * An item whose serial matches a listed group is ignored. Adding serial "3" twice keeps one
     * row and calls save only once.
     */
    public void addGroup(GroupItem item){

        for (GroupItem group:mLstGroup) {
            if (group.mSerial.equals(item.mSerial)){
                return;
            }
        }
        mLstGroup.add(item);
        item.save();
        notifyDataSetChanged();
    }

    /**
     * Only the first group whose serial equals the record's serial is removed. Returning right
     * after remove also stops the for-each loop from going on over a list it has just changed.
     */
    public void removeGroup(GroupRecord record){
        for (GroupItem group:mLstGroup) {
            if (group.mSerial.equals(record.serial)){
                mLstGroup.remove(group);
                notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mLstGroup.get(groupPosition).getChild(childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mLstGroup.get(groupPosition).getChildCount();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and hasStableIds returns false, so the list view does not rely
        // on them across data changes.
        return childPosition;
    }

    public class ChildView{
        public TextView tv_name;
        public ImageView iv_delete;
        public ChildView(View view){
            tv_name=view.findViewById(R.id.tv_name);
            iv_delete=view.findViewById(R.id.iv_delete);
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The cast holds only while GroupItem.getChild returns ChildItem objects.
        final ChildItem child = (ChildItem) getChild(groupPosition, childPosition);
        ChildView childView;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_child, null);
            childView = new ChildView(convertView);
            convertView.setTag(childView);
        } else {
            childView = (ChildView) convertView.getTag();
        }
        // Positions are stored under the two layout ids used as tag keys, so code holding a row
        // view can tell which group and child it shows. Group rows store -1 as the child position.
        convertView.setTag(R.id.ll_device_child, childPosition);
        convertView.setTag(R.id.ll_device_group, groupPosition);
        childView.tv_name.setText(child.mName);
        // A new listener is set on every bind, so a recycled row removes the child it shows now,
        // not the one it showed before.
        childView.iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLstGroup.get(groupPosition).removeChild(child);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mLstGroup.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mLstGroup.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public class GroupView {
        public ImageView iv_arrow;
        public TextView tv_name;
        public CheckedTextView ctv_select;
        public ImageView iv_add;
        public ImageView iv_delete;
        public GroupView(View view){
            iv_arrow=view.findViewById(R.id.iv_arrow);
            tv_name=view.findViewById(R.id.tv_name);
            ctv_select=view.findViewById(R.id.ctv_select);
            iv_add=view.findViewById(R.id.iv_add);
            iv_delete=view.findViewById(R.id.iv_delete);
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final GroupItem group = mLstGroup.get(groupPosition);
        GroupView groupView;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_group, null);
            groupView = new GroupView(convertView);
            convertView.setTag(groupView);
        } else {
            groupView = (GroupView) convertView.getTag();
        }
        // -1 marks this row as a group header for anything that reads these tags.
        convertView.setTag(R.id.ll_device_child,-1);
        convertView.setTag(R.id.ll_device_group, groupPosition);
        // The arrow drawable's level is 0 when the group is expanded and 1 when it is collapsed.
        if (isExpanded) {
            groupView.iv_arrow.getDrawable().setLevel(0);
        } else {
            groupView.iv_arrow.getDrawable().setLevel(1);
        }
        // The first row always shows the group string followed by "1" and hides its delete button,
        // whatever the group's stored name.
        if (groupPosition==0){
            groupView.tv_name.setText(parent.getContext().getString(R.string.group)+"1");
            groupView.iv_delete.setVisibility(View.GONE);
        }else {
            groupView.tv_name.setText(group.mGroupName);
            groupView.iv_delete.setVisibility(View.VISIBLE);
        }
        // mSelect is an int, and only 1 shows as checked. Any other value shows unchecked.
        if (group.mSelect==1){
            groupView.ctv_select.setChecked(true);
        }else {
            groupView.ctv_select.setChecked(false);
        }
        // Toggles mSelect between 1 and 0, saves the item, and then passes the new checked state
        // to the listener.
        groupView.ctv_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (group.mSelect==1){
                    groupView.ctv_select.setChecked(false);
                    group.mSelect=0;
                }else {
                    groupView.ctv_select.setChecked(true);
                    group.mSelect=1;
                }
                group.save();
                mListener.onGroupSelect(group,groupView.ctv_select.isChecked());
            }
        });
        groupView.iv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onGroupAdd(group);
            }
        });
        groupView.iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A group whose serial is "0" is never removed here, even if its delete button is
                // visible.
                if (group.mSerial.equals("0")){
                    return;
                }
                // The group leaves the list, then its delete call runs, then the list redraws.
                mLstGroup.remove(group);
                group.delete();
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Replaces the no-op default. Passing null makes the next checkbox or add tap throw a
     * NullPointerException.
     */
    public void setListener(OnInnerItemClickListener listener){
        mListener=listener;
    }

    public interface OnInnerItemClickListener{
        void onGroupSelect(GroupItem item, boolean select);
        void onGroupAdd(GroupItem item);

    }
}
