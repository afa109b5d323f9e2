package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

/**
 * Stand-in for the light's firmware-upgrade library (JieLi OTA): what OTAManager.startOTA reports,
 * always on the main thread. Progress type 0 is file verification, 1 is the upgrade itself.
 */
public interface IUpgradeCallback {

    void onStartOTA();

    void onNeedReconnect(String deviceAddr);

    void onProgress(int type, float progress);

    void onStopOTA();

    void onCancelOTA();

    void onError(BaseError error);
}
