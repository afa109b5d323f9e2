/*
 * Callbacks the pages, group drawer and scan dialog use to reach playback, BLE writes and
 * connections.
 */
package com.valnera.app.suncsmart.activity;

public interface MainListener {


    void pausePlayer();

    void writeData(byte[] data);

    boolean onConnectBle(String address);

    void onDisconnectBle(String address);

    void onAskOpenBluetooth();

    void showScanDialog();

    boolean checkAddress(String address);



}
