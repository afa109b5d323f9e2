/*
 * Shows a style picker and a brightness seek bar that send commands to the device through
 * MainListener, and moves both controls when the device reports its state. setMainListener must be
 * called before the user touches the controls, because every send pauses the player first. While
 * the bar is dragged, a handler resends the brightness every 200 ms. notice() reads style and
 * brightness reports and reconciles them with what the user last set.
 */
package com.valnera.app.suncsmart.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.valnera.app.suncsmart.OrderSet;
import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.activity.MainListener;
import com.valnera.bt.Convert;
import com.valnera.widget.NumberPickerView;

public class StyleFragment extends Fragment {

    private View mRootView;
    private SeekBar sb_brightness;
    private NumberPickerView npv_style;
    /**
     * mBarFromUser records whether the last progress change came from touch; mBarMove is true only
     * while a finger is on the bar.
     */
    private boolean mBarFromUser = false,mBarMove=false;
    private Handler mHandler;
    private MainListener mMainListener;

    /**
     * Sends the current brightness and reposts itself every 200 ms while mBarMove stays true.
     * Progress 0 to 95 goes out as 5 to 100, so progress 45 is sent as 50. Byte 2 of the OrderSet
     * array is set in place before each send.
     */
    private Runnable mBarMoveRunnable = new Runnable() {
        @Override
        public void run() {
            mMainListener.pausePlayer();
            byte[] write_brightness = OrderSet.write_brightness;
            write_brightness[2] = (byte) (sb_brightness.getProgress()+5);
            mMainListener.writeData(write_brightness);
            if (mBarMove){
                mHandler.postDelayed(this,200);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null){
            mRootView = inflater.inflate(R.layout.fragment_style,null);
            npv_style = mRootView.findViewById(R.id.npv_style);
            final String[] styles = getResources().getStringArray(R.array.style);
            npv_style.setDisplayedValues(styles);
            // Picker values run from 1 to the number of style names and start at 2; a change sends
            // the zero-based index, so value 3 is sent as 2.
            npv_style.setMinValue(1);
            npv_style.setMaxValue(styles.length);
            npv_style.setValue(2);
            npv_style.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                    mMainListener.pausePlayer();
                    byte[] write_style = OrderSet.write_style;
                    write_style[2] = (byte) (newVal-1);
                    mMainListener.writeData(write_style);
                }
            });

            sb_brightness = mRootView.findViewById(R.id.sb_brightness);
            // A maximum of 95, plus the offset of 5 added in every write, keeps the sent
            // brightness between 5 and 100.
            sb_brightness.setMax(95);
            sb_brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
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
                    byte[] write_brightness = OrderSet.write_brightness;
                    write_brightness[2] = (byte) (sb_brightness.getProgress()+5);
                    mMainListener.writeData(write_brightness);
                }
            });

            // Created on the thread running onCreateView; only the touch callbacks use it, and
            // those fire after the view is shown.
            mHandler = new Handler();
        }

        ViewGroup vp = (ViewGroup)mRootView.getParent();
        if (vp != null){
            vp.removeView(mRootView);
        }

        return mRootView;
    }

    public void setMainListener(MainListener mainListener) {
        this.mMainListener = mainListener;
    }

    public void notice(byte[] data) {
        try {
            final String msg = Convert.bytesToHexString(data).toUpperCase();
            // Hex characters 12 to 15 (bytes 6 and 7) select the notice type, and data[8] carries
            // its value.
            String Scene_data = msg.substring(12,16);
            if (Scene_data.startsWith(OrderSet.notice_style)){
                int pos = data[8]&0xff;
                // A style value above 28 is ignored; otherwise it maps to the one-based picker
                // value, so 4 selects value 5.
                if (pos <= 28){
                    npv_style.setValue(pos+1);
                }
            }else if (Scene_data.startsWith(OrderSet.notice_rgb_brightness)){
                // Brightness reports are ignored while dragging. If the last change came from the
                // user and the bar differs from the report, the bar's value is resent rather than
                // overwritten. Otherwise the flag is cleared and the bar takes the reported value
                // minus 5, so 60 sets progress 55.
                if (!mBarMove){
                    int pos = (data[8]&0xff)-5;
                    if (mBarFromUser && sb_brightness.getProgress() != pos){
                        byte[] write_brightness = OrderSet.write_brightness;
                        write_brightness[2] = (byte) (sb_brightness.getProgress()+5);
                        mMainListener.writeData(write_brightness);
                    }else {
                        mBarFromUser = false;
                        sb_brightness.setProgress(pos);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
