/*
 * Binds a list of alarm clocks to rows that each hold a power switch, a time, a state button,
 * seven day boxes and a memo field. A click on a control flips the matching field of the row's
 * ClockItem, refreshes the list so every row redraws from its item, then passes the item to an
 * OnInnerItemClickListener. The memo is instead written straight into the matching stored
 * ClockRecord. Rows are reused through a ClockView holder kept as the view's tag, so getView sets
 * every value and listener again on each call.
 */
package com.valnera.app.suncsmart.adapter;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.database.ClockRecord;
import com.valnera.music.MusicInfo;

import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.List;

public class ClockItemAdapter extends BaseAdapter {

    private List<ClockItem> mList = new ArrayList<>();
    /**
     * Default listener whose methods do nothing, so clicks that come before setListener still
     * reach a listener instead of null.
     */
    private OnInnerItemClickListener mListener = new OnInnerItemClickListener() {
        @Override
        public void onOnOff(ClockItem item) { }

        @Override
        public void onState(ClockItem item) { }

        @Override
        public void onTime(ClockItem item) { }

        @Override
        public void onOne(ClockItem item) { }

        @Override
        public void onTwo(ClockItem item) { }

        @Override
        public void onThree(ClockItem item) { }

        @Override
        public void onFour(ClockItem item) { }

        @Override
        public void onFive(ClockItem item) { }

        @Override
        public void onSix(ClockItem item) { }

        @Override
        public void onSeven(ClockItem item) { }
    };

    /**
     * Keeps the given list itself rather than a copy, so later addRecord calls also append to the
     * caller's list.
     */
    public void setList(List<ClockItem> list) {
        mList = list;
        notifyDataSetChanged();
    }

    public void addRecord(ClockItem item) {
        mList.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so a row's id changes when items are inserted ahead of it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClockView clockView;
        // A new row is inflated and its views are looked up once; a reused row gets its holder
        // back from the tag.
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_clock, null);
            clockView = new ClockView(convertView);
            convertView.setTag(clockView);
        } else {
            clockView = (ClockView) convertView.getTag();
        }

        // Listeners are set again below on every bind because a reused row may have shown another
        // item before. Each lambda captures this position's item.
        final ClockItem tClockItem = mList.get(position);
        // State 1 shows the turn_on_light text; any other value shows turn_off_light.
        if(tClockItem.mState == 1) {
            clockView.bt_state.setText(R.string.turn_on_light);
        } else {
            clockView.bt_state.setText(R.string.turn_off_light);
        }
        clockView.bt_state.setOnClickListener((view)->{
            // Only 0 becomes 1; any other value, including 1, becomes 0.
            if(tClockItem.mState == 0) {
                tClockItem.mState = 1;
            } else {
                tClockItem.mState = 0;
            }
            // The item is changed and the list refreshed before the listener is called, so the
            // callback receives the new value.
            notifyDataSetChanged();
            mListener.onState(tClockItem);
        });

        if(tClockItem.mOnOff == 0) {
            clockView.switch_on_off.setChecked(false);
        } else {
            clockView.switch_on_off.setChecked(true);
        }
        clockView.switch_on_off.setOnClickListener((view)->{
            // A Switch has already toggled itself by the time its click listener runs, so the item
            // takes the new state: checked gives 1 and unchecked gives 0.
            if(clockView.switch_on_off.isChecked()) {
                tClockItem.mOnOff = 1;
            } else {
                tClockItem.mOnOff = 0;
            }
            notifyDataSetChanged();
            mListener.onOnOff(tClockItem);
        });

        // Hour and minute each pass through MusicInfo.unitFormat before being joined as
        // "hour:minute".
        clockView.tv_time.setText(MusicInfo.unitFormat(tClockItem.mHour)+":"+MusicInfo.unitFormat(tClockItem.mMinute));
        clockView.tv_time.setOnClickListener((view->{
            mListener.onTime(tClockItem);
        }));

        // The seven day boxes all follow one pattern: a box is checked exactly when its field is
        // 1.
        if(tClockItem.mOne == 1) {
            clockView.ctv_one.setChecked(true);
        } else {
            clockView.ctv_one.setChecked(false);
        }
        clockView.ctv_one.setOnClickListener((view->{
            // The field is set to the opposite of the box's shown state, and the refresh then
            // redraws the box from the field. For example, a checked box with mOne 1 sets mOne to
            // 0, and the row redraws unchecked.
            if(clockView.ctv_one.isChecked()) {
                tClockItem.mOne = 0;
            } else {
                tClockItem.mOne = 1;
            }
            notifyDataSetChanged();
            mListener.onOne(tClockItem);
        }));

        if(tClockItem.mTwo == 1) {
            clockView.ctv_two.setChecked(true);
        } else {
            clockView.ctv_two.setChecked(false);
        }
        clockView.ctv_two.setOnClickListener((view->{
            if(clockView.ctv_two.isChecked()) {
                tClockItem.mTwo = 0;
            } else {
                tClockItem.mTwo = 1;
            }
            notifyDataSetChanged();
            mListener.onTwo(tClockItem);
        }));

        if(tClockItem.mThree == 1) {
            clockView.ctv_three.setChecked(true);
        } else {
            clockView.ctv_three.setChecked(false);
        }
        clockView.ctv_three.setOnClickListener((view->{
            if(clockView.ctv_three.isChecked()) {
                tClockItem.mThree = 0;
            } else {
                tClockItem.mThree = 1;
            }
            notifyDataSetChanged();
            mListener.onThree(tClockItem);
        }));

        if(tClockItem.mFour == 1) {
            clockView.ctv_four.setChecked(true);
        } else {
            clockView.ctv_four.setChecked(false);
        }
        clockView.ctv_four.setOnClickListener((view->{
            if(clockView.ctv_four.isChecked()) {
                tClockItem.mFour = 0;
            } else {
                tClockItem.mFour = 1;
            }
            notifyDataSetChanged();
            mListener.onFour(tClockItem);
        }));

        if(tClockItem.mFive == 1) {
            clockView.ctv_five.setChecked(true);
        } else {
            clockView.ctv_five.setChecked(false);
        }
        clockView.ctv_five.setOnClickListener((view->{
            if(clockView.ctv_five.isChecked()) {
                tClockItem.mFive = 0;
            } else {
                tClockItem.mFive = 1;
            }
            notifyDataSetChanged();
            mListener.onFive(tClockItem);
        }));

        if(tClockItem.mSix == 1) {
            clockView.ctv_six.setChecked(true);
        } else {
            clockView.ctv_six.setChecked(false);
        }
        clockView.ctv_six.setOnClickListener((view->{
            if(clockView.ctv_six.isChecked()) {
                tClockItem.mSix = 0;
            } else {
                tClockItem.mSix = 1;
            }
            notifyDataSetChanged();
            mListener.onSix(tClockItem);
        }));

        if(tClockItem.mSeven == 1) {
            clockView.ctv_seven.setChecked(true);
        } else {
            clockView.ctv_seven.setChecked(false);
        }
        clockView.ctv_seven.setOnClickListener((view->{
            if(clockView.ctv_seven.isChecked()) {
                tClockItem.mSeven = 0;
            } else {
                tClockItem.mSeven = 1;
            }
            notifyDataSetChanged();
            mListener.onSeven(tClockItem);
        }));

        // The row's watcher for its earlier item is taken off first, so neither this setText nor
        // later edits write into that item.
        clockView.et_memo.removeTextChangedListener(clockView.memoWatcher);
        // Set only when it differs, so the refresh after a typed key keeps the cursor in place.
        if (!TextUtils.equals(clockView.et_memo.getText(), tClockItem.mMemo)) {
            clockView.et_memo.setText(tClockItem.mMemo);
        }
        // Each edit writes the memo text into the item and its stored clock.
        clockView.memoWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                tClockItem.mMemo = s.toString();
                // Looks up the stored clock by serial and saves the memo into it on every text
                // change, so each keystroke is one database write.
                ClockRecord clockRecord = LitePal.where("serial = ?",String.valueOf(tClockItem.mSerial)).findFirst(ClockRecord.class);
                clockRecord.memo = tClockItem.mMemo;
                clockRecord.save();
                // This refresh rebinds the row, which removes this watcher and attaches a new one
                // for the same item.
                notifyDataSetChanged();
            }
        };
        clockView.et_memo.addTextChangedListener(clockView.memoWatcher);
        return convertView;
    }

    public void setListener(OnInnerItemClickListener listener) {
        mListener = listener;
    }

    /**
     * One callback per control in a row, each given the ClockItem after its field has changed.
     * onOne to onSeven match the boxes ctv_one to ctv_seven and the fields mOne to mSeven. onTime
     * is called without changing the item.
     */
    public interface OnInnerItemClickListener {
        void onOnOff(ClockItem item);
        void onState(ClockItem item);
        void onTime(ClockItem item);
        void onOne(ClockItem item);
        void onTwo(ClockItem item);
        void onThree(ClockItem item);
        void onFour(ClockItem item);
        void onFive(ClockItem item);
        void onSix(ClockItem item);
        void onSeven(ClockItem item);
    }

    /**
     * Holds a row's views so they are looked up once per inflated row. memoWatcher remembers the
     * watcher now attached to et_memo, so the next bind can remove it.
     */
    class ClockView{

        Switch switch_on_off;
        TextView tv_time,bt_state;
        CheckedTextView ctv_one,ctv_two,ctv_three,ctv_four,ctv_five,ctv_six,ctv_seven;
        EditText et_memo;
        TextWatcher memoWatcher;

        public ClockView(View v) {
            switch_on_off = v.findViewById(R.id.switch_on_off);
            tv_time = v.findViewById(R.id.tv_time);
            bt_state = v.findViewById(R.id.bt_state);
            ctv_one = v.findViewById(R.id.ctv_one);
            ctv_two = v.findViewById(R.id.ctv_two);
            ctv_three = v.findViewById(R.id.ctv_three);
            ctv_four = v.findViewById(R.id.ctv_four);
            ctv_five = v.findViewById(R.id.ctv_five);
            ctv_six = v.findViewById(R.id.ctv_six);
            ctv_seven = v.findViewById(R.id.ctv_seven);
            et_memo = v.findViewById(R.id.et_memo);
        }
    }
}
