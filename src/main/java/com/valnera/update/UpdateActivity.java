/*
 * Base activity that runs the update check and routes each result to AskUpdateActivity. onCreate
 * registers a listener on the shared UpdateHelper: a disabled check opens the failure prompt, an
 * available update opens the offer, and every update notice calls the canUpdate hook. While
 * mNeedChecked is true, checkUpdate takes the network-and-license path. After onCheckEnable(true)
 * clears the flag, it queries the version URL directly. The activity also drops saved fragment
 * state and needs two back presses to exit.
 */
package com.valnera.update;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.hjq.toast.ToastUtils;
import com.valnera.app.suncsmart.R;
import com.valnera.crash.CrashBaseActivity;

public class UpdateActivity extends CrashBaseActivity {
    /**
     * Starts at 0, so the first back press always shows the toast.
     */
    protected long exitTime = 0; // 退出计时
    private UpdateHelper mUpdateHelper;
    private boolean mNeedChecked = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment key is removed before super.onCreate so saved fragments are not restored.
        // Subclasses can override clearFragmentsTag to keep them.
        if (null != savedInstanceState && clearFragmentsTag() && savedInstanceState.containsKey(BUNDLE_FRAGMENTS_KEY)) {
            savedInstanceState.remove(BUNDLE_FRAGMENTS_KEY);
        }
        super.onCreate(savedInstanceState);
        mUpdateHelper = UpdateHelper.getInstance(UpdateActivity.this);
        mUpdateHelper.setUpdateNoticeListener(new UpdateHelper.UpdateNoticeListener() {
            @Override
            public void onCheckEnable(boolean isEnabled) {
                if (!isEnabled) {
                    Intent intent = new Intent(UpdateActivity.this, AskUpdateActivity.class);
                    intent.putExtra(AskUpdateActivity.CHECK_ENABLE, false);
                    // SINGLE_TOP avoids stacking a second prompt when one is already on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    mNeedChecked = false;
                }
            }

            @Override
            public void onNoticeUpdate(boolean isShowUpdate) {
                if (isShowUpdate) {
                    Intent intent = new Intent(UpdateActivity.this, AskUpdateActivity.class);
                    intent.putExtra(AskUpdateActivity.SHOW_UPDATE, true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                // The hook runs whether or not an update prompt was opened.
                canUpdate();
            }

            @Override
            public void onGooglePlayError() {

            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Removed after super has written it, so the saved state never carries fragment data.
        if (null != outState && clearFragmentsTag() && outState.containsKey(BUNDLE_FRAGMENTS_KEY)) {
            outState.remove(BUNDLE_FRAGMENTS_KEY);
        }
    }


    /**
     * 需要从状态中清除的 Fragment 数据键
     */
    private static final String BUNDLE_FRAGMENTS_KEY = "android:support:fragments";

    protected boolean clearFragmentsTag() {
        return true;
    }

    /**
     * Empty hook that subclasses override to react to an update notice.
     */
    protected void canUpdate() {

    }

    @Override
    public void onBackPressed() {
        // Exit needs two back presses within 2000 ms. A press at 0 and 1500 exits; 0 and 2500
        // toasts again.
        if (System.currentTimeMillis() - exitTime > 2000) {
            ToastUtils.show(R.string.press_again_exit);
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // Same two-press rule as onBackPressed. The key is consumed and auto-repeats are
            // ignored.
            if (System.currentTimeMillis() - exitTime > 2000) {
                ToastUtils.show(R.string.press_again_exit);
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 版本检测
     */
    protected void checkUpdate() {
        // No network opens the network prompt. Otherwise the license check starts, and its result
        // comes back through the listener set in onCreate.
        if (mNeedChecked) { /** 是否需要请求 **/
            if (!mUpdateHelper.checkNetWork()) {
                Intent intent = new Intent(this, AskUpdateActivity.class);
                intent.putExtra(AskUpdateActivity.NEED_NETWORK, true);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else {
                String urlPath = String.format("https://update.example/jeecg-boot/app/service/get/new?action=0&applicationId=%s", "com.valnera.app.suncsmart");
                mUpdateHelper.checkLicense(urlPath);
            }
        } else {
            String urlPath = String.format("https://update.example/jeecg-boot/app/service/get/new?action=0&applicationId=%s", "com.valnera.app.suncsmart");
            mUpdateHelper.checkUrlVersion(urlPath);
        }
    }
}
