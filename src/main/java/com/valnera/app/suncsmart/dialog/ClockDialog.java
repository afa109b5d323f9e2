/*
 * Full-screen dialog that lists stored clocks and writes each change through
 * MainListener.writeData. Each time the dialog is shown, onStart reloads ClockRecord rows from
 * LitePal and wraps each one in a ClockItem for ClockItemAdapter. If the table is empty, onStart
 * first creates and saves clocks 0 and 1. Edits in the list come back through the adapter's
 * listener, and each one is packed with toValue and sent. A time edit goes through a
 * TimePickerDialog first. setMainListener can replace the listener passed to the constructor.
 */
package com.valnera.app.suncsmart.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.activity.MainListener;
import com.valnera.app.suncsmart.adapter.ClockItem;
import com.valnera.app.suncsmart.adapter.ClockItemAdapter;
import com.valnera.app.suncsmart.database.ClockRecord;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class ClockDialog extends AlertDialog {

    private View mRootView;
    private ImageView iv_back;
    private ListView lv_clock;
    private ClockItemAdapter mClockItemAdapter;
    /**
     * Receives every byte message built from a clock item. It must be non-null before any row is
     * edited.
     */
    private MainListener mMainListener;



    public ClockDialog(Context context,MainListener mainListener) {
        super(context);
        mMainListener=mainListener;
        // Views and the adapter are built once here. The same adapter serves every show, and
        // onStart only replaces its list.
        mRootView= LayoutInflater.from(context).inflate(R.layout.dialog_clock,null);
        iv_back=mRootView.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        lv_clock=mRootView.findViewById(R.id.lv_clock);
        mClockItemAdapter=new ClockItemAdapter();
        lv_clock.setAdapter(mClockItemAdapter);
        mClockItemAdapter.setListener(new ClockItemAdapter.OnInnerItemClickListener() {
            @Override
            public void onTime(ClockItem item) {
                TimePickerDialog dialog=new TimePickerDialog(getContext());
                // The picker opens at the stored hour and minute each plus one, so hour 7 and
                // minute 30 open it at 8 and 31.
                dialog.setHour(item.mHour+1);
                dialog.setMinute(item.mMinute+1);
                // On confirm, the picked values are converted with Integer.valueOf and stored on
                // the item. The item is then sent as one message, and the list redraws before the
                // picker closes.
                dialog.setOnConfirmListener((hour,minute)->{
                    item.mHour=Integer.valueOf(hour);
                    item.mMinute=Integer.valueOf(minute);
                    byte [] value=item.toValue();
                    mMainListener.writeData(value);
                    mClockItemAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                });
                dialog.show();
            }

            @Override
            public void onOnOff(ClockItem item) {
                // This handler and each one after it sends the complete packed item rather than
                // only the changed field.
                byte [] value=item.toValue();
                mMainListener.writeData(value);
            }

            @Override
            public void onState(ClockItem item) {
                byte [] value=item.toValue();
                mMainListener.writeData(value);
            }

            @Override
            public void onOne(ClockItem item) {
                byte [] value=item.toValue();
                mMainListener.writeData(value);
            }

            @Override
            public void onTwo(ClockItem item) {
                byte [] value=item.toValue();
                mMainListener.writeData(value);
            }

            @Override
            public void onThree(ClockItem item) {
                byte [] value=item.toValue();
                mMainListener.writeData(value);
            }

            @Override
            public void onFour(ClockItem item) {
                byte [] value=item.toValue();
                mMainListener.writeData(value);
            }

            @Override
            public void onFive(ClockItem item) {
                byte [] value=item.toValue();
                mMainListener.writeData(value);
            }

            @Override
            public void onSix(ClockItem item) {
                byte [] value=item.toValue();
                mMainListener.writeData(value);
            }

            @Override
            public void onSeven(ClockItem item) {
                byte [] value=item.toValue();
                mMainListener.writeData(value);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window=getWindow();
        if(window!=null){
            // Width and height both fill the screen, and the background is made transparent before
            // the content view is set.
            WindowManager.LayoutParams params=window.getAttributes();
            params.width=ViewGroup.LayoutParams.MATCH_PARENT;
            params.height=ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        setContentView(mRootView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new list each show, so the clocks of an earlier show are not listed again.
        mClockItemAdapter.setList(new ArrayList<>());
        List<ClockRecord> list= LitePal.findAll(ClockRecord.class);
        // An empty table is seeded with clocks 0 and 1, each saved before it is listed, so the
        // first show lists two clocks.
        if (list.size()==0){
            // The ClockRecord constructor already zeroes these fields, and these assignments set
            // the same values again.
            ClockRecord record0=new ClockRecord(0);
            record0.hour=0;
            record0.minute=0;
            record0.on_off=0;
            record0.state=0;
            record0.seven=0;
            record0.six=0;
            record0.five=0;
            record0.four=0;
            record0.three=0;
            record0.two=0;
            record0.one=0;
            record0.save();
            ClockItem item0=new ClockItem(record0);
            mClockItemAdapter.addRecord(item0);

            ClockRecord record1=new ClockRecord(1);
            record1.hour=0;
            record1.minute=0;
            record1.on_off=0;
            record1.state=0;
            record1.seven=0;
            record1.six=0;
            record1.five=0;
            record1.four=0;
            record1.three=0;
            record1.two=0;
            record1.one=0;
            record1.save();
            ClockItem item1=new ClockItem(record1);
            mClockItemAdapter.addRecord(item1);
        }else{
            // Rows are listed in the order findAll returns them.
            for (ClockRecord record :list) {
                ClockItem item=new ClockItem(record);
                mClockItemAdapter.addRecord(item);
            }
        }
    }

    /**
     * Replaces the listener from the constructor. Items sent after this call go to the new
     * listener.
     */
    public void setMainListener(MainListener listener){
        mMainListener=listener;
    }
}
