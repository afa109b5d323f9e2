/*
 * Dialog that asks for a group name and hands it to an OnConfirmListener. The layout is inflated
 * in the constructor and attached in onCreate. onCreate also centres the window, makes it full
 * width and gives it a transparent background. onStart then focuses the text field. The add button
 * passes a non-empty name to the listener, and the cancel button dismisses the dialog.
 */
package com.valnera.app.suncsmart.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valnera.app.suncsmart.R;

public class AddGroupDialog extends AlertDialog {

    private EditText et_group_name;
    private TextView bt_add;
    private TextView bt_cancel;
    private View mRootView;
    /**
     * No-op default, so a tap on add does nothing until setOnConfirmListener is called.
     */
    private OnConfirmListener mListener=new OnConfirmListener() {
        @Override
        public void onConfirm(String name) {

        }
    };
    
    public AddGroupDialog(Context context) {
        super(context);
        mRootView= LayoutInflater.from(context).inflate(R.layout.dialog_add_group,null);
        et_group_name=mRootView.findViewById(R.id.et_group_name);
        bt_add=mRootView.findViewById(R.id.bt_add);
        // Both buttons share one listener that branches on the tapped view's id.
        bt_add.setOnClickListener(mOnClickListener);
        bt_cancel=mRootView.findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(mOnClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mRootView);
        Window window=getWindow();
        if(window!=null){
            // Clearing this flag lets the text field inside the dialog bring up the soft keyboard.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            // Colour 0 is fully transparent, so only the inflated layout's own background shows.
            window.setBackgroundDrawable(new ColorDrawable(0));
            WindowManager.LayoutParams params=window.getAttributes();
            params.gravity= Gravity.CENTER;
            params.width=ViewGroup.LayoutParams.MATCH_PARENT;
            params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        et_group_name.setFocusable(true);
        et_group_name.setFocusableInTouchMode(true);
        et_group_name.requestFocus();
    }

    private View.OnClickListener mOnClickListener=new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            int id=v.getId();
            if (id==R.id.bt_add){
                // Null or empty text is rejected with no message, and the dialog stays open.
                if (et_group_name.getText()==null){
                    return;
                }
                if("".equals(et_group_name.getText().toString())){
                    return;
                }
                String groupname=et_group_name.getText().toString();
                // The dialog is not dismissed here. The listener has to call dismiss if the dialog
                // should close after a name is added.
                mListener.onConfirm(groupname);
            }else if(id==R.id.bt_cancel){
                dismiss();
            }
        }
    };

    public void setOnConfirmListener(OnConfirmListener listener){
        mListener=listener;
    }

    public interface OnConfirmListener{
        void onConfirm(String name);
    }

}
