/*
 * Sends lighting commands to the connected device through MainListener and reflects the device's
 * notification packets back into the controls. While the color wheel or brightness bar is dragged,
 * a self-reposting runnable keeps sending the current value (every 100 ms for color, 200 ms for
 * brightness), and one more write is made on release. Preset buttons send fixed OrderSet commands
 * or a patched RGB command, always after pausing the player. notice() decodes incoming packets by
 * command code, then updates button drawable levels, the wheel, the bar, values stored in SpUtil,
 * and ClockRecord rows. setMainListener must be called before the controls are used, because every
 * handler calls the listener.
 */
package com.valnera.app.suncsmart.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.valnera.app.suncsmart.OrderSet;
import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.SpUtil;
import com.valnera.app.suncsmart.activity.MainListener;
import com.valnera.app.suncsmart.database.ChildRecord;
import com.valnera.app.suncsmart.database.ClockRecord;
import com.valnera.app.suncsmart.dialog.ClockDialog;
import com.valnera.bt.Convert;
import com.valnera.widget.HSVColorWheel;
import com.valnera.widget.UIImageView;

import org.litepal.LitePal;

public class ColorFragment extends Fragment {

    private MainListener mMainListener;
    private SpUtil mSpUtil;

    private HSVColorWheel color_rgb;
    private SeekBar sb_brightness;
    private UIImageView uiv_power;
    private UIImageView uiv_white;
    private UIImageView uiv_red;
    private UIImageView uiv_green;
    private UIImageView uiv_blue;
    private UIImageView uiv_yellow;
    private UIImageView uiv_pink;
    private UIImageView uiv_bluetooth;
    private UIImageView uiv_clock;
    private View mRootView;
    private Handler mHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached across onCreateView calls. Before being returned, it is
        // detached from any earlier parent, because a view can have only one parent.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_color,container,false);

            color_rgb = mRootView.findViewById(R.id.color_rgb);
            color_rgb.setOnChangeListener(new HSVColorWheel.OnChangeListener() {
                @Override
                public void onChangedColor(HSVColorWheel view, boolean changed) {
                    mColorFromUser = changed;
                }

                @Override
                public void onStartTrackingTouch(HSVColorWheel view) {
                    mColorMove = true;
                    // post runs the repeating color send at once, rather than after the first
                    // delay.
                    mHandler.post(mColorMoveRunnable);
                }

                @Override
                public void onStopTrackingTouch(HSVColorWheel view) {
                    mColorMove = false;
                    // Removing the pending runnable ends the drag loop. The write below then sends
                    // the final wheel position, so the device settles on where the finger was
                    // lifted.
                    mHandler.removeCallbacks(mColorMoveRunnable);

                    mMainListener.pausePlayer();

                    // writerData is the OrderSet array itself, not a copy. Bytes 3, 4 and 5 are
                    // overwritten with red, green and blue, and those values stay in the shared
                    // array until the next write.
                    byte[] writerData = OrderSet.write_rgb;
                    int color = view.getColor();
                    writerData[3] = (byte)Color.red(color);
                    writerData[4] = (byte)Color.green(color);
                    writerData[5] = (byte)Color.blue(color);
                    mMainListener.writeData(writerData);
                }
            });
            sb_brightness = mRootView.findViewById(R.id.sb_brightness);
            // Progress runs from 0 to 95 and is sent as progress + 5, so the device gets 5 to 100;
            // for example, progress 0 sends 5 and progress 95 sends 100.
            sb_brightness.setMax(95);
            sb_brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // notice() reads this flag to decide whether a brightness report overrides the
                    // bar or whether the bar's value is sent again.
                    mBarFromUser = fromUser;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mBarMove = true;
                    mHandler.post(mBarMoveRunnable);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    mBarMove = false;

                    mHandler.removeCallbacks(mBarMoveRunnable);

                    mMainListener.pausePlayer();

                    byte[] writerData = OrderSet.write_brightness;
                    writerData[2] = (byte)(sb_brightness.getProgress()+5);

                    mMainListener.writeData(writerData);
                }
            });
            uiv_power = mRootView.findViewById(R.id.uiv_power);
            uiv_power.setOnClickListener(mOnClickListener);
            uiv_white = mRootView.findViewById(R.id.uiv_white);
            uiv_white.setOnClickListener(mOnClickListener);
            uiv_red = mRootView.findViewById(R.id.uiv_red);
            uiv_red.setOnClickListener(mOnClickListener);
            uiv_green = mRootView.findViewById(R.id.uiv_green);
            uiv_green.setOnClickListener(mOnClickListener);
            uiv_blue = mRootView.findViewById(R.id.uiv_blue);
            uiv_blue.setOnClickListener(mOnClickListener);
            uiv_yellow = mRootView.findViewById(R.id.uiv_yellow);
            uiv_yellow.setOnClickListener(mOnClickListener);
            uiv_pink = mRootView.findViewById(R.id.uiv_pink);
            uiv_pink.setOnClickListener(mOnClickListener);
            uiv_bluetooth = mRootView.findViewById(R.id.uiv_bluetooth);
            uiv_bluetooth.setOnClickListener(mOnClickListener);
            uiv_clock = mRootView.findViewById(R.id.uiv_clock);
            uiv_clock.setOnClickListener(mOnClickListener);

            mHandler = new Handler();
            mSpUtil = SpUtil.getInstance(getContext());
        }

        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    public void setMainListener(MainListener mainListener){
        this.mMainListener = mainListener;
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.uiv_power:
                    mMainListener.pausePlayer();
                    // The power toggle decides from the on/off state stored by notice(), not from
                    // the icon, and sends the opposite command.
                    if(mSpUtil.getLightOnOff())mMainListener.writeData(OrderSet.write_power_off);
                    else mMainListener.writeData(OrderSet.write_power_on);
                    break;
                case R.id.uiv_white:
                    mMainListener.pausePlayer();
                    mMainListener.writeData(OrderSet.write_white);
                    break;
                case R.id.uiv_red:
                {
                    mMainListener.pausePlayer();
                    byte[] writerData = OrderSet.write_rgb;
                    // Each preset color reuses write_rgb with fixed bytes; for example, red is
                    // 255,0,0 and pink is 255,0,255.
                    writerData[3] = (byte)0xFF;
                    writerData[4] = 0;
                    writerData[5] = 0;
                    mMainListener.writeData(writerData);
                }
                break;
                case R.id.uiv_green:
                {
                    mMainListener.pausePlayer();
                    byte[] writerData = OrderSet.write_rgb;
                    writerData[3] = 0;
                    writerData[4] = (byte)0xFF;
                    writerData[5] = 0;
                    mMainListener.writeData(writerData);
                }
                break;
                case R.id.uiv_blue:
                {
                    mMainListener.pausePlayer();
                    byte[] writerData = OrderSet.write_rgb;
                    writerData[3] = 0;
                    writerData[4] = 0;
                    writerData[5] = (byte)0xFF;
                    mMainListener.writeData(writerData);
                }
                break;
                case R.id.uiv_yellow:
                    mMainListener.pausePlayer();
                    mMainListener.writeData(OrderSet.write_yellow);
                    break;
                case R.id.uiv_pink:
                {
                    mMainListener.pausePlayer();
                    byte[] writerData = OrderSet.write_rgb;
                    writerData[3] = (byte)0xFF;
                    writerData[4] = 0;
                    writerData[5] = (byte)0xFF;
                    mMainListener.writeData(writerData);
                }
                break;
                case R.id.uiv_bluetooth:
                    mMainListener.showScanDialog();
                    break;
                case R.id.uiv_clock:
                    // A new ClockDialog is built on every click.
                    new ClockDialog(getContext(),mMainListener).show();
                    break;

            }
        }
    };

    private boolean mColorFromUser = false;
    private boolean mColorMove = false;
    /**
     * Sends the wheel's color and reposts itself after 100 ms for as long as mColorMove stays
     * true. onStopTrackingTouch clears the flag and removes any pending post.
     */
    private Runnable mColorMoveRunnable = new Runnable() {
        @Override
        public void run() {
            mMainListener.pausePlayer();

            byte[] writerData = OrderSet.write_rgb;
            int color = color_rgb.getColor();
            writerData[3] = (byte)Color.red(color);
            writerData[4] = (byte)Color.green(color);
            writerData[5] = (byte)Color.blue(color);
            mMainListener.writeData(writerData);

            if(mColorMove) mHandler.postDelayed(this, 100);
        }
    };

    private boolean mBarFromUser = false;
    private boolean mBarMove = false;
    /**
     * Same loop as the color runnable, but for brightness, reposting every 200 ms.
     */
    private Runnable mBarMoveRunnable = new Runnable() {
        @Override
        public void run() {
            mMainListener.pausePlayer();

            byte[] writerData = OrderSet.write_brightness;
            writerData[2] = (byte)(sb_brightness.getProgress()+5);
            mMainListener.writeData(writerData);

            if(mBarMove)mHandler.postDelayed(this, 200);
        }
    };

    /**
     * The packet is turned into upper-case hex with two characters per byte, so substring(12,18)
     * holds bytes 6 to 8 and substring(12,16) holds bytes 6 and 7. A packet too short for these
     * offsets throws, and the catch block at the end only prints the exception.
     */
    public void notice(byte[] data, String address) {
        try{
            String hex = Convert.bytesToHexString(data);
            hex = hex.toUpperCase();
            // The power, white and yellow codes return at once. An RGB packet falls through to the
            // second group below, so that group's checks still run on it.
            if (hex.substring(12,18).startsWith(OrderSet.notice_power_off)) {
                mSpUtil.setLightOnOff(false);
                uiv_power.getDrawable().setLevel(0);
                return;
            } else if (hex.substring(12,18).startsWith(OrderSet.notice_power_on)) {
                uiv_power.getDrawable().setLevel(1);
                mSpUtil.setLightOnOff(true);
                return;
            } else if (hex.substring(12,18).startsWith(OrderSet.notice_white)) {
                uiv_white.getDrawable().setLevel(1);
                uiv_yellow.getDrawable().setLevel(0);
                return;
            } else if (hex.substring(12,18).startsWith(OrderSet.notice_yellow)) {
                uiv_white.getDrawable().setLevel(0);
                uiv_yellow.getDrawable().setLevel(1);
                return;
            } else if (hex.substring(12,18).startsWith(OrderSet.notice_rgb)) {
                // Color bytes 9 to 11 are read only when the packet has at least 12 bytes; the
                // wheel is set with alpha 100.
                if(data.length>=12) {
                    int red = data[9] & 0xFF;
                    int green = data[10] & 0xFF;
                    int blue = data[11] & 0xFF;
                    color_rgb.setColor(Color.argb(100, red, green, blue));

                    mSpUtil.setMode(hex.substring(12));

                    // Full white or full yellow (255,255,0) lights the matching button only when
                    // the stored record for this address has model 1; otherwise the levels stay as
                    // they were. Any other color turns both buttons off.
                    if(red==255&&green==255&&blue==255){
                        ChildRecord childRecord = LitePal.where("address=?",address).findFirst(ChildRecord.class);
                        if(childRecord!=null&&childRecord.model==1) {
                            uiv_white.getDrawable().setLevel(1);
                            uiv_yellow.getDrawable().setLevel(0);
                        }
                    }else if(red==255&&green==255&&blue==0){
                        ChildRecord childRecord = LitePal.where("address=?",address).findFirst(ChildRecord.class);
                        if(childRecord!=null&&childRecord.model==1) {
                            uiv_white.getDrawable().setLevel(0);
                            uiv_yellow.getDrawable().setLevel(1);
                        }
                    }else{
                        uiv_white.getDrawable().setLevel(0);
                        uiv_yellow.getDrawable().setLevel(0);
                    }
                }
            }
            if (hex.substring(12,16).startsWith(OrderSet.notice_rgb_brightness)) {
                // Brightness comes from data[8] minus 5; for example, 0x64 (100) becomes progress
                // 95. The bar is left alone while it is being dragged.
                if (!mBarMove) {
                    int progress = data[8]&0xFF;
                    progress = progress - 5;
                    // If the user last moved the bar and its value differs from the device's, the
                    // bar's value is sent again instead of being overwritten. Otherwise the
                    // device's value is taken and the user flag is cleared.
                    if(mBarFromUser&&sb_brightness.getProgress()!=progress) {
                        byte[] writerData = OrderSet.write_brightness;
                        writerData[2] = (byte)(sb_brightness.getProgress()+5);
                        mMainListener.writeData(writerData);
                    }else {
                        mBarFromUser = false;
                        sb_brightness.setProgress(progress);
                    }
                }
                mSpUtil.setBrightness(hex.substring(12));
            } else if (hex.substring(12,16).startsWith(OrderSet.notice_style)) {
                mSpUtil.setMode(hex.substring(12));
            } else if (hex.substring(12,16).startsWith(OrderSet.notice_rgb_brightness)) {
                mSpUtil.setMode(hex.substring(12));
            } else if (data[6] == OrderSet.notice_clock) {
                int serial = data[7] & 0xFF;
                if (serial == 2) return;
                ClockRecord clockRecord = LitePal.where("serial = ?",String.valueOf(serial)).findFirst(ClockRecord.class);
                if(clockRecord==null) clockRecord = new ClockRecord(serial);
                clockRecord.hour = data[8]&0xFF;
                clockRecord.minute = data[9]&0xFF;
                clockRecord.on_off = Convert.byteToBinaryInts(data[10])[0];
                // The eight elements from byteToBinaryInts(data[11]) are stored in order: element
                // 0 in state, then seven down to one for elements 1 to 7.
                int[] times = Convert.byteToBinaryInts(data[11]);
                clockRecord.state = times[0];
                clockRecord.seven = times[1];
                clockRecord.six = times[2];
                clockRecord.five = times[3];
                clockRecord.four = times[4];
                clockRecord.three = times[5];
                clockRecord.two = times[6];
                clockRecord.one = times[7];
                clockRecord.save();
                // Serial 0 is stored with setClock; any other serial that reaches here, such as 1,
                // is stored with setClock1.
                if (serial == 0) {
                    mSpUtil.setClock(hex.substring(12));
                }else{
                    mSpUtil.setClock1(hex.substring(12));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
