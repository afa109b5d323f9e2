/*
 * Inflates the picker layout once in the constructor and wires its buttons there, so the setters
 * work on a dialog that has not been shown yet; onCreate only installs that view and sizes the
 * window. Confirm hands the listener the chosen hour and minute as decimal strings and leaves
 * dismissing the dialog to the listener, while cancel just dismisses.
 */
package com.valnera.app.suncsmart.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valnera.app.suncsmart.R;
import com.valnera.music.MusicInfo;
import com.valnera.widget.NumberPickerView;

/**
 * Dialog picking an hour and a minute. Picker values start at 1, so value v stands for v-1: the
 * caller sets hour+1 and minute+1, and confirming reports the hour (0-23) and minute (0-59) chosen.
 */
public class TimePickerDialog extends AlertDialog {

    private View mRootView;
    private NumberPickerView npv_hour;
    private NumberPickerView npv_minute;
    private TextView bt_confirm;
    private TextView bt_cancel;
    /**
     * No-op default, so confirm works before setOnConfirmListener is called.
     */
    private OnConfirmListener mListener = new OnConfirmListener() {
        @Override
        public void onConfirm(String hour, String minute) {

        }
    };

    public TimePickerDialog(Context context) {
        super(context);
        mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_time_picker, null);
        npv_hour = mRootView.findViewById(R.id.npv_hour);
        // Label i of the 24 belongs to picker value i + 1, because the range set below runs from 1
        // to 24.
        npv_hour.setDisplayedValues(numbers(24));
        npv_hour.setMinValue(1);
        npv_hour.setMaxValue(24);
        npv_minute = mRootView.findViewById(R.id.npv_minute);
        npv_minute.setDisplayedValues(numbers(60));
        npv_minute.setMinValue(1);
        npv_minute.setMaxValue(60);
        bt_confirm = mRootView.findViewById(R.id.bt_confirm);
        // String.valueOf adds no zero padding: minute value 6 is reported as "5", not "05".
        bt_confirm.setOnClickListener(v -> mListener.onConfirm(String.valueOf(npv_hour.getValue() - 1),
                String.valueOf(npv_minute.getValue() - 1)));
        bt_cancel = mRootView.findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(v -> dismiss());
    }

    /**
     * "00", "01", ... up to count - 1: the text shown for picker values 1 to count.
     */
    private static String[] numbers(int count) {
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            values[i] = MusicInfo.unitFormat(i);
        }
        return values;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the view built in the constructor rather than inflating again, which keeps any
        // values the setters already placed on the pickers.
        setContentView(mRootView);
        Window window = getWindow();
        if (window != null) {
            // Colour 0 is fully transparent, so only the layout's own background is drawn behind
            // the pickers.
            window.setBackgroundDrawable(new ColorDrawable(0));
            WindowManager.LayoutParams params = window.getAttributes();
            // Full width and content height make the dialog span the screen's width instead of the
            // default dialog width.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    /**
     * Takes the raw picker value: setHour(8) selects value 8, which confirm then reports as hour
     * "7".
     */
    public void setHour(int hour) {
        npv_hour.setValue(hour);
    }

    public void setMinute(int minute) {
        npv_minute.setValue(minute);
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        mListener = listener;
    }

    public interface OnConfirmListener {
        void onConfirm(String hour, String minute);
    }
}
