/*
 * Builds a settings page with three tappable texts and keeps it updated from device data. One
 * click listener sends each tap to its own screen: firmware update (told whether the system is
 * Android 7.0 or newer), operating instructions, or an update prompt (told whether the stored
 * latest app version is newer than the built-in one). The caller passes raw device notices to
 * notice(). When a notice carries a version, a worker thread looks up update info and sends a hint
 * to setFirmwareVersion. That method posts the text back to the view, so onCreateView must have
 * run first.
 */
package com.valnera.app.suncsmart.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valnera.app.suncsmart.OrderSet;
import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.activity.FirmwareUpdateActivity;
import com.valnera.app.suncsmart.activity.OperateActivity;
import com.valnera.bt.Convert;
import com.valnera.bt.ota.OtaUtil;
import com.valnera.update.AskUpdateActivity;
import com.valnera.update.UpdateHelper;
import com.valnera.update.UpdateSp;

import org.json.JSONObject;

public class SetupFragment extends Fragment {

    /**
     * Inflated once and kept for the fragment's life, so later onCreateView calls return the same
     * view with its listeners and text already set.
     */
    private View mRootView;
    private TextView tv_instructions,tv_app_version,tv_firmware_version;
    private UpdateSp mUpdateSp;

    /**
     * One listener serves all three texts and branches on the tapped view's id; each branch starts
     * its activity through getContext(), so taps are only handled while the fragment is attached.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.tv_firmware_version:
                    Intent firmware_intent = new Intent(getContext(), FirmwareUpdateActivity.class);
                    // Below API 24 (Android 7.0) the flag sent to FirmwareUpdateActivity is false;
                    // from API 24 on it is true.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                        //低于安卓 7.0
                        firmware_intent.putExtra(FirmwareUpdateActivity.SYSTEM_SUPPORT, false);
                    }else {
                        firmware_intent.putExtra(FirmwareUpdateActivity.SYSTEM_SUPPORT, true);
                    }
                    getContext().startActivity(firmware_intent);
                    break;
                case R.id.tv_instructions:
                    Intent operate_intent = new Intent(getContext(),OperateActivity.class);
                    getContext().startActivity(operate_intent);
                    break;
                case R.id.tv_app_version:
                    //检测apk版本
                    String latest_version = mUpdateSp.getLatestVersion();
                    Intent update_intent = new Intent(getContext(), AskUpdateActivity.class);
                    // The fixed version string "1.3" is compared with the stored latest version;
                    // only a negative result makes the update screen offer an update.
                    if (UpdateHelper.compareVersion("1.3",latest_version) < 0){
                        update_intent.putExtra(AskUpdateActivity.SHOW_UPDATE, true);
                    }else {
                        update_intent.putExtra(AskUpdateActivity.SHOW_UPDATE, false);
                    }
                    getContext().startActivity(update_intent);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null){
            mRootView = inflater.inflate(R.layout.fragment_setup, container, false);

            tv_instructions = mRootView.findViewById(R.id.tv_instructions);
            tv_instructions.setOnClickListener(mOnClickListener);

            tv_app_version = mRootView.findViewById(R.id.tv_app_version);
            tv_app_version.setOnClickListener(mOnClickListener);

            // The stored latest version is read once here for the label, while the click handler
            // reads it again so each tap sees the current stored value.
            mUpdateSp = UpdateSp.getInstance(getContext());
            String latest_version = getString(R.string.latest_version);
            tv_app_version.setText(latest_version+" "+mUpdateSp.getLatestVersion());

            tv_firmware_version = mRootView.findViewById(R.id.tv_firmware_version);
            tv_firmware_version.setOnClickListener(mOnClickListener);
        }

        // A kept view may still sit in the container from an earlier creation, and Android allows
        // a view only one parent, so it is detached before being returned for re-adding.
        ViewGroup vp = (ViewGroup)mRootView.getParent();
        if (vp != null){
            vp.removeView(mRootView);
        }
        return mRootView;
    }

    /**
     * Posting to the text's message queue lets the worker thread in notice() call this; the text
     * view exists only after onCreateView has run.
     */
    public void setFirmwareVersion(String version){
        tv_firmware_version.post(() -> tv_firmware_version.setText(version));
    }

    public void notice(byte[] data) {
        try {
            // The first six bytes (12 hex characters) are skipped, and the rest must start with
            // the version notice code. After its four hex characters, the remaining hex is read as
            // ASCII text and split on underscores into model, hardware version and firmware
            // version. Fewer than three parts throw, and the exception is caught.
            final String msg = Convert.bytesToHexString(data).toUpperCase();
            final String tMessage = msg.substring(12);
            if (tMessage.startsWith(OrderSet.notice_version)){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String[] strArr = Convert.hexStrToAsciiStr(tMessage.substring(4)).split("_");
                            String productModel = strArr [0];
                            String hardwareVersion = strArr[1];
                            String firmwareVersion = strArr[2];
                            // The label changes only when the lookup returns JSON with a
                            // fileVersion; a negative comparison of the device firmware against it
                            // marks the firmware as upgradable, otherwise as latest.
                            JSONObject jsonObject = OtaUtil.getUpdateInfo(productModel,hardwareVersion);
                            if (jsonObject != null && jsonObject.has("fileVersion")){
                                String fileVersion = jsonObject.getString("fileVersion");
                                String hint;
                                if (UpdateHelper.compareVersion(firmwareVersion,fileVersion)<0){
                                    hint = getString(R.string.ota_upgrade)+"(V"+firmwareVersion+getString(R.string.can_upgrade)+")";
                                }else {
                                    hint = getString(R.string.ota_upgrade)+"(V"+firmwareVersion+getString(R.string.is_latest)+")";
                                }
                                setFirmwareVersion(hint);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }
}
