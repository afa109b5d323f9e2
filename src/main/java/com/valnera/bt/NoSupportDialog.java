package com.valnera.bt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.valnera.app.suncsmart.R;

/**
 * Tells the user that this phone has no Bluetooth LE, so no light can be found or connected.
 */
public class NoSupportDialog extends AlertDialog {

    public NoSupportDialog(Activity activity) {
        super(activity);
        setMessage(activity.getString(R.string.no_support_ble));
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.confirm),
                (DialogInterface.OnClickListener) null);
    }
}
