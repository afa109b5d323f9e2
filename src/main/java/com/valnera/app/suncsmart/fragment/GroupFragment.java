/*
 * Shows user-defined groups in an expandable list backed by LitePal. On first creation it loads
 * every stored GroupRecord into the adapter, or a default group "0" when none exist, and keeps the
 * inflated view for reuse. The add icon opens a naming dialog that saves and appends a new group.
 * A group's add action stores that group's serial and select flag, then starts AddChildActivity;
 * its result becomes a ChildItem attached to the group with the stored serial. addChildItem lets
 * the host add a child to a group by position and persist that group.
 */
package com.valnera.app.suncsmart.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.activity.AddChildActivity;
import com.valnera.app.suncsmart.activity.MainListener;
import com.valnera.app.suncsmart.adapter.ChildItem;
import com.valnera.app.suncsmart.adapter.GroupItem;
import com.valnera.app.suncsmart.adapter.GroupItemAdapter;
import com.valnera.app.suncsmart.database.GroupRecord;
import com.valnera.app.suncsmart.dialog.AddGroupDialog;

import java.util.List;

import org.litepal.LitePal;

/**
 * 自定义分组Fragment
 */
public class GroupFragment extends Fragment {

    public static final int REQUEST_ADD_GROUP = 1;
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int REQUEST_ADD_CHILD = 2;

    private View mRootView;
    private ExpandableListView elv_group;
    private ImageView iv_add;
    private MainListener mMainListener;
    private GroupItemAdapter mGroupItemAdapter;

    /**
     * Defaults until a group's add action fires; the pair always describes the group that started
     * the most recent AddChildActivity.
     */
    private String mGroupSerial = "0";
    private int mGroupSelect = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_group, container, false);
            iv_add = mRootView.findViewById(R.id.iv_add);
            iv_add.setOnClickListener(v -> {
                // 创建分组
                AddGroupDialog addGroupDialog = new AddGroupDialog(getContext());
                // On confirm, the new serial is the last group's serial plus one, parsed as an
                // integer: last serial "3" gives "4". Creation adds at least one group, so the
                // last index exists.
                addGroupDialog.setOnConfirmListener(s -> {
                    // 添加分组
                    GroupItem groupItem = new GroupItem(String.valueOf(Integer.valueOf(((GroupItem) mGroupItemAdapter.getGroup(mGroupItemAdapter.getGroupCount() - 1)).mSerial) + 1));
                    groupItem.mGroupName = s;
                    groupItem.save();
                    mGroupItemAdapter.addGroup(groupItem);
                    addGroupDialog.dismiss();
                });
                addGroupDialog.show();
            });
            elv_group = mRootView.findViewById(R.id.elv_group);
            mGroupItemAdapter = new GroupItemAdapter();
            elv_group.setAdapter(mGroupItemAdapter);
            mGroupItemAdapter.setListener(new GroupItemAdapter.OnInnerItemClickListener() {
                @Override
                public void onGroupAdd(GroupItem groupItem) {
                    // Saved before AddChildActivity starts because onActivityResult reads them
                    // back to build the child, since the result intent carries no group.
                    mGroupSerial = groupItem.mSerial;
                    mGroupSelect = groupItem.mSelect;
                    // 添加子项
                    Intent addChild = new Intent(getActivity(), AddChildActivity.class);
                    startActivityForResult(addChild, REQUEST_ADD_CHILD);
                }

                @Override
                public void onGroupSelect(GroupItem groupItem, boolean isSelected) {

                }
            });
            // 获取本地数据
            List<GroupRecord> all = LitePal.findAll(GroupRecord.class);
            for (GroupRecord groupRecord : all) {
                GroupItem groupItem = new GroupItem(groupRecord);
                mGroupItemAdapter.addGroup(groupItem);
            }
            // With no stored records a default group "0" is added with expand flag 1, so the list
            // is not empty and expandGroup(0) below has a group to open.
            if (all.size() == 0) {
                GroupItem groupItem = new GroupItem("0");
                groupItem.mExpand = 1;
                mGroupItemAdapter.addGroup(groupItem);
            }
            elv_group.expandGroup(0);
        }
        // 保存此布局，下次进入时可以不进行初始化
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        // A reused root view may still be attached to the previous container; a View can have only
        // one parent, so it is detached before being returned.
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ADD_CHILD:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String address = bundle.getString("CHILD_ADDRESS");
                    String name = bundle.getString("CHILD_NAME");
                    int model = bundle.getInt("CHILD_MODEL");
                    int status = bundle.getInt("CHILD_STATUS", 0);
                    ChildItem childItem = new ChildItem(mGroupSerial, address, name, model, status, mGroupSelect);
                    GroupItem groupItem = null;
                    // Finds the group whose serial matches the one saved in onGroupAdd; if several
                    // match, the last one wins.
                    for (GroupItem item : mGroupItemAdapter.getListGroup()) {
                        if (item.mSerial.equals(childItem.mGroupSerial)) {
                            groupItem = item;
                        }
                    }
                    groupItem.addChild(childItem);
                    // The adapter is notified after the child is added so the list redraws; the
                    // group is not saved here, unlike in addChildItem.
                    mGroupItemAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * childIndex is used as a group position: it marks that group selected with mSelect 1 and
     * saves it before refreshing the list.
     */
    public void addChildItem(int childIndex, ChildItem childItem) {
        GroupItem groupItem = (GroupItem) mGroupItemAdapter.getGroup(childIndex);
        groupItem.addChild(childItem);
        groupItem.mSelect = 1;
        groupItem.save();
        mGroupItemAdapter.notifyDataSetChanged();
    }

    public void setMainListener(MainListener mainListener) {
        mMainListener = mainListener;
    }

}
