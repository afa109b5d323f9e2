/*
 * Shows a single update prompt whose state comes from three boolean intent extras: ask for a
 * network, report a failed check, offer an update, or confirm the version is current. Each prompt
 * method sets the visibility of every view, so the screens never mix. The back handlers read the
 * cancel and exit buttons' visibility to choose between closing the screen and killing the
 * process. Tapping update either opens the Play Store page or downloads an APK into the external
 * cache and passes it to installApk. installApk may first send the user to the unknown-sources
 * settings screen, and onActivityResult retries the install with the same stored path.
 */
package com.valnera.update;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.hjq.toast.ToastUtils;
import com.valnera.app.suncsmart.R;
import com.valnera.crash.CrashBaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AskUpdateActivity extends CrashBaseActivity {
    /**
     * Intent extra keys read once in onCreate; UpdateActivity sets exactly one of them per launch.
     */
    public static final String CHECK_ENABLE = "CHECK_ENABLE";
    public static final String NEED_NETWORK = "NEED_NETWORK";
    public static final String SHOW_UPDATE = "SHOW_UPDATE";
    /**
     * Request code for the unknown-sources settings screen, matched again in onActivityResult.
     */
    public static final int INSTALL_PERMISSION_CODE = 0x1;
    private UpdateSp mUpdateSp;
    private TextView tv_prompt;
    private CheckBox cb_no_prompt;
    private ProgressBar bar_prompt;
    private TextView bt_exit, bt_cancel, bt_update, bt_apply;
    private boolean mNeedNetWork = false;
    private boolean mShowUpdate = false;
    /**
     * Defaults to true so a launch without CHECK_ENABLE is not shown as a failed check.
     */
    private boolean mCheckEnable = true;
    /**
     * Set when update is tapped in the download branch and read again by onActivityResult, so a
     * permission retry installs the same file.
     */
    private String mFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ask_update);
        mUpdateSp = UpdateSp.getInstance(this);
        tv_prompt = findViewById(com.jieli.jl_dialog.R.id.tv_prompt);
        cb_no_prompt = findViewById(R.id.cb_no_prompt);
        // The checkbox is the inverse of the stored notice flag: checked means "don't prompt
        // again".
        cb_no_prompt.setChecked(!mUpdateSp.getNoticeUpdate());
        cb_no_prompt.setOnClickListener(mOnClickListener);
        bar_prompt = findViewById(R.id.bar_prompt);
        // The progress bar stays hidden until startDownload shows it.
        bar_prompt.setVisibility(View.GONE);
        bt_exit = findViewById(R.id.bt_exit);
        bt_exit.setOnClickListener(mOnClickListener);
        bt_cancel = findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(mOnClickListener);
        bt_update = findViewById(R.id.bt_update);
        bt_update.setOnClickListener(mOnClickListener);
        bt_apply = findViewById(R.id.bt_apply);
        bt_apply.setOnClickListener(mOnClickListener);
        Intent mIntent = getIntent();
        if (null != mIntent) {
            mNeedNetWork = mIntent.getBooleanExtra(NEED_NETWORK, false);
            mShowUpdate = mIntent.getBooleanExtra(SHOW_UPDATE, false);
            mCheckEnable = mIntent.getBooleanExtra(CHECK_ENABLE, true);
        }
        // The checks run in a fixed order: network, then failed check, then update offer, then
        // "latest". For example, NEED_NETWORK true with SHOW_UPDATE true shows only the network
        // prompt.
        if (mNeedNetWork) {
            promptNeedNetwork();
        } else if (!mCheckEnable) {
            promptCheckFail();
        } else if (mShowUpdate) {
            promptShowUpdate();
        } else {
            promptUnShowUpdate();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs every time the window regains focus, for example on return from the settings
        // screen opened by bt_apply. Each branch redraws the whole prompt, so a downloading or
        // install message set earlier is replaced.
        if (hasFocus) {
            if (mNeedNetWork) {
                // If a network is now reported, the screen closes instead of asking again.
                if (!checkNetWork()) {
                    promptNeedNetwork();
                } else {
                    mNeedNetWork = false;
                    finish();
                }
            } else if (!mCheckEnable) {
                promptCheckFail();
            } else if (mShowUpdate) {
                promptShowUpdate();
            } else {
                promptUnShowUpdate();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The install is retried only when the settings screen returns RESULT_OK for this request
        // code.
        if (resultCode == Activity.RESULT_OK && requestCode == INSTALL_PERMISSION_CODE) {
            installApk(mFilePath);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The fade runs on every close, including cancel, back and the network-restored path.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen only when cancel is shown and exit is hidden, which are the
        // update-offer and "latest" states. In the network and failed-check states it clears every
        // activity and kills the process. Any other visibility mix is ignored.
        if (bt_cancel.getVisibility() == View.VISIBLE && bt_exit.getVisibility() == View.GONE) {
            finish();
        } else if (bt_cancel.getVisibility() == View.GONE && bt_exit.getVisibility() == View.VISIBLE) {
            mCrashApplication.clearAllActivity();
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Applies the same rule as onBackPressed to the back key. Repeated key events are skipped,
        // and the key is reported as consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (bt_cancel.getVisibility() == View.VISIBLE && bt_exit.getVisibility() == View.GONE) {
                finish();
            } else if (bt_cancel.getVisibility() == View.GONE && bt_exit.getVisibility() == View.VISIBLE) {
                mCrashApplication.clearAllActivity();
                Process.killProcess(Process.myPid());
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * No cancel button is shown here, so without a network the user can only open settings or
     * quit.
     */
    private void promptNeedNetwork() {
        tv_prompt.setText(R.string.check_need_network);
        tv_prompt.setVisibility(View.VISIBLE);
        cb_no_prompt.setVisibility(View.GONE);
        bar_prompt.setVisibility(View.GONE);
        bt_exit.setVisibility(View.VISIBLE);
        bt_cancel.setVisibility(View.GONE);
        bt_update.setVisibility(View.GONE);
        bt_apply.setVisibility(View.VISIBLE);
    }

    private void promptShowUpdate() {
        tv_prompt.setText(R.string.update_or_not);
        tv_prompt.setVisibility(View.VISIBLE);
        cb_no_prompt.setVisibility(View.VISIBLE);
        bar_prompt.setVisibility(View.GONE);
        bt_exit.setVisibility(View.GONE);
        bt_cancel.setVisibility(View.VISIBLE);
        bt_update.setVisibility(View.VISIBLE);
        bt_apply.setVisibility(View.GONE);
    }

    /**
     * bt_cancel is relabelled as confirm here and keeps that label for the rest of the screen's
     * life.
     */
    private void promptUnShowUpdate() {
        tv_prompt.setText(R.string.current_version_is_latest);
        tv_prompt.setVisibility(View.VISIBLE);
        cb_no_prompt.setVisibility(View.GONE);
        bar_prompt.setVisibility(View.GONE);
        bt_exit.setVisibility(View.GONE);
        bt_cancel.setText(com.jieli.component.R.string.confirm);
        bt_cancel.setVisibility(View.VISIBLE);
        bt_update.setVisibility(View.GONE);
        bt_apply.setVisibility(View.GONE);
    }

    /**
     * Only exit is offered, so a failed check leaves quitting as the sole action.
     */
    private void promptCheckFail() {
        tv_prompt.setText(R.string.check_fail);
        tv_prompt.setVisibility(View.VISIBLE);
        cb_no_prompt.setVisibility(View.GONE);
        bar_prompt.setVisibility(View.GONE);
        bt_exit.setVisibility(View.VISIBLE);
        bt_cancel.setVisibility(View.GONE);
        bt_update.setVisibility(View.GONE);
        bt_apply.setVisibility(View.GONE);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_exit:
                    mCrashApplication.clearAllActivity();
                    Process.killProcess(Process.myPid());
                    break;
                case R.id.bt_cancel:
                    finish();
                    break;
                case R.id.bt_update:
                    // Store channel: a toast appears only when skipGoogle finds no app that can
                    // open the store page.
                    if (UpdateSp.mUpdateNetwork == "Google") {
                        if (!skipGoogle()) {
                            ToastUtils.show(R.string.update_fail);
                        }
                    } else {
                        // Dots are stripped from the version, so "1.2.3" becomes
                        // ".suncsmart_123.apk" in the external cache. The version keys the cached
                        // file name, while the download URL stays the same.
                        String version = mUpdateSp.getLatestVersion().replace(".", "");
                        mFilePath = getExternalCacheDir().getPath() + File.separator + ".suncsmart_" + version + ".apk";
                        // The package name without dots gives
                        // ".../apk/comvalneraappsuncsmart/.suncsmart.apk". The version is not
                        // part of the URL.
                        String urlPathStr = String.format("https://apk-storage.example/apk/%s/%s.apk", "com.valnera.app.suncsmart".replace(".", ""), ".suncsmart");
                        startDownload(urlPathStr, mFilePath);
                    }
                    break;
                case R.id.bt_apply:
                    // bt_apply has two roles. With no network it opens system settings. Otherwise,
                    // on API 26 and up, it opens this package's unknown-sources page for a result.
                    // Below API 26 it does nothing.
                    if (mNeedNetWork) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(intent);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Uri packageUri = Uri.parse("package:" + getPackageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                        startActivityForResult(intent, INSTALL_PERMISSION_CODE);
                    }
                    break;
                case R.id.cb_no_prompt:
                    // Stores the inverse of the checkbox, matching how onCreate set it.
                    mUpdateSp.setNoticeUpdate(!cb_no_prompt.isChecked());
                    break;
            }
        }
    };

    /**
     * Returns true whenever there is any active network info, without checking whether it is
     * connected. A missing service or any exception gives false.
     */
    private boolean checkNetWork() {
        ConnectivityManager connectivityManager;
        NetworkInfo curNetworkInfo;
        boolean isConnected = false;
        try {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }
            curNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (curNetworkInfo != null) {
                isConnected = true;
            }
        } catch (Exception e) {
            return false;
        }
        return isConnected;
    }

    /**
     * A missing file does nothing and shows no message. On API 24 and up the file is exposed
     * through the FileProvider authority packageName + ".fileprovider". On older versions a file
     * URI is used with a new-task flag.
     */
    public void installApk(String fileStr) {
        File file = new File(fileStr);
        if (file.exists()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // setFlags replaces all flags with the read grant, which the installer needs
                    // to open the content URI.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String type = "application/vnd.android.package-archive";
                    Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                    intent.setDataAndType(uri, type);
                    // Without install permission the prompt switches to the permission request and
                    // returns. bt_apply then leads to onActivityResult, which calls this method
                    // again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) { //无安装未知应用权限
                        tv_prompt.setText(R.string.install_other_unknown_apps);
                        bt_apply.setVisibility(View.VISIBLE);
                        cb_no_prompt.setVisibility(View.GONE);
                        bt_update.setVisibility(View.GONE);
                        return;
                    }
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // The installer is started only if some activity resolves the intent; otherwise
                // nothing happens and no message is shown.
                boolean isInstall = getPackageManager().queryIntentActivities(intent, 0).size() > 0;
                if (isInstall) {
                    startActivity(intent);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                tv_prompt.setText(R.string.install_failed);
                bt_apply.setVisibility(View.GONE);
                cb_no_prompt.setVisibility(View.GONE);
                bt_update.setVisibility(View.GONE);
                // Deleting the file makes the next update tap download again, because
                // startDownload installs any existing file directly.
                file.delete();
            }
        }
    }

    /**
     * Returns false when no activity can open the store URL or the launch throws.
     */
    private boolean skipGoogle() {
        boolean isSuccess = true;
        try {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.valnera.app.suncsmart");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                isSuccess = false;
            }
        } catch (Exception e) {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * 下载url返回的输入流 并生成文件到固定位置
     *
     * @param urlPath 下载路径
     */
    private void startDownload(final String urlPath, final String filePath) {
        // The downloading text and progress bar are set before the copy starts.
        tv_prompt.setText(R.string.downloading);
        cb_no_prompt.setVisibility(View.GONE);
        bar_prompt.setVisibility(View.VISIBLE);
        // runOnUiThread executes the Runnable immediately when called on the main thread, as it is
        // from onClick. So the steps below run on that thread before the click handler returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                OutputStream out = null;
                HttpURLConnection con = null;
                File file = new File(filePath);
                //获得父目录
                File parentdir = new File(file.getParent());
                if (!parentdir.exists()) {//判断父目录是否存在
                    // mkdir creates only the last directory level, not missing ancestors.
                    parentdir.mkdir();//创建父目录
                }
                // A file already cached for this version is installed without another download.
                if (file.exists()) {
                    installApk(filePath);
                    return;
                }

                try {
                    URL url = new URL(urlPath);//将String转为url类型
                    con = (HttpURLConnection) url.openConnection();//开启连接
                    con.setRequestMethod("GET");//设置访问方式为GET（大写）
                    con.setReadTimeout(5000);//设置最大读取访问时间
                    con.setConnectTimeout(5000);//设置最大请求链接时间
                    int responseCode = con.getResponseCode();//获得返回码 返回200则访问成功
                    // Only status 200 writes a file. Other codes open no output stream, so no
                    // partial file is left.
                    if (responseCode == 200) {
                        in = con.getInputStream();//获得输入流，该输入流就是要提取的数据源
                        out = new FileOutputStream(file);//需要写入的输出流 该输出流就是将数据写入到固定文件中
                        byte[] buffer = new byte[1024];//定义输入输出流中转数据桶
                        int temp = 0;
                        // Copies in 1024-byte chunks until read returns -1; a return of 0 would
                        // also end the loop.
                        while ((temp = in.read(buffer)) > 0) {
                            out.write(buffer, 0, temp);
                        }
                        out.flush();
                        // Data is flushed before installApk reads the file. The stream itself is
                        // closed only afterwards, in finally.
                        installApk(filePath);
                    } else {
                        tv_prompt.setText(R.string.download_failed);
                        cb_no_prompt.setVisibility(View.GONE);
                        bar_prompt.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A partly written file is deleted so the next tap downloads it again.
                    file.delete();
                    tv_prompt.setText(R.string.download_failed);
                    cb_no_prompt.setVisibility(View.GONE);
                    bar_prompt.setVisibility(View.GONE);
                } finally {
                    // Closes in reverse order of opening. One failed close skips the closes after
                    // it.
                    try {//关闭连接对象
                        if (out != null) {
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                        if (con != null) {
                            con.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
