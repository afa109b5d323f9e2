package com.jieli.ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.ota.ble.BleManager;
import com.jieli.ota.ble.interfaces.BleEventCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the light's firmware-upgrade library (JieLi OTA). Passes BleManager's connection
 * events on as BtEventCallback.onConnection, and on startOTA reads and checks the firmware file set
 * with setFirmWareFile (progress type 0), then writes it in 20-byte chunks to FFF1 of the connected
 * light, each after the previous write is confirmed (progress type 1). Start, progress, stop,
 * cancel and errors go to the IUpgradeCallback on the main thread.
 */
public class OTAManager {
    private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final int CHUNK_SIZE = 20;
    private static final int READ_BLOCK = 4096;
    //Pause between two steps, so the light can store each chunk
    private static final long STEP_DELAY = 20;

    private static final int ERROR_BUSY = 1;
    private static final int ERROR_NO_DEVICE = 2;
    private static final int ERROR_FILE = 3;
    private static final int ERROR_WRITE = 4;
    private static final int ERROR_DISCONNECTED = 5;

    private final BleManager mBleManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BtEventCallback> mBtEventCallbacks = new ArrayList<>();

    private File mFirmwareFile;
    private String mReconnectAddress;

    //State of the running upgrade (main thread only)
    private boolean mRunning = false;
    private IUpgradeCallback mUpgradeCallback;
    private BluetoothDevice mOtaDevice;
    private InputStream mInput;
    private long mFileLength;
    private ByteArrayOutputStream mRead;
    private byte[] mData;
    private int mOffset;
    private byte[] mChunk;

    private final BleEventCallback mBleEventCallback = new BleEventCallback() {
        @Override
        public void onBleConnection(BluetoothDevice device, int status) {
            for (BtEventCallback callback : new ArrayList<>(mBtEventCallbacks)) {
                callback.onConnection(device, status);
            }
            if (mRunning && status != 1 && device.equals(mOtaDevice)) {
                fail(ERROR_DISCONNECTED, "The light disconnected");
            }
        }

        @Override
        public void onBleWriteStatus(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, byte[] data, int status) {
            if (!mRunning || mChunk == null || !CHARACTERISTIC_UUID.equals(characteristicUUID)
                    || !Arrays.equals(mChunk, data)) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(ERROR_WRITE, "Writing the firmware failed");
                return;
            }
            mOffset += mChunk.length;
            mChunk = null;
            mUpgradeCallback.onProgress(1, mOffset * 100f / mData.length);
            if (mOffset >= mData.length) {
                mRunning = false;
                mUpgradeCallback.onStopOTA();
            } else {
                mHandler.postDelayed(mWriteStep, STEP_DELAY);
            }
        }
    };

    public OTAManager(Context context) {
        mBleManager = BleManager.getInstance(context);
        mBleManager.registerBleEventCallback(mBleEventCallback);
    }

    public void registerBluetoothCallback(BtEventCallback callback) {
        if (callback != null && !mBtEventCallbacks.contains(callback)) {
            mBtEventCallbacks.add(callback);
        }
    }

    public BluetoothDevice getConnectedDevice() {
        return mBleManager.getConnectedBtDevice();
    }

    public void setFirmWareFile(File file) {
        mFirmwareFile = file;
    }

    public void setReconnectAddress(String address) {
        mReconnectAddress = address;
    }

    /**
     * May be called from any thread; the upgrade runs on the main thread.
     */
    public void startOTA(IUpgradeCallback callback) {
        File file = mFirmwareFile;
        mHandler.post(() -> begin(file, callback));
    }

    public void cancelOTA() {
        mHandler.post(() -> {
            if (!mRunning) {
                return;
            }
            stop();
            mUpgradeCallback.onCancelOTA();
        });
    }

    public void release() {
        stop();
        mHandler.removeCallbacksAndMessages(null);
        mBleManager.unregisterBleEventCallback(mBleEventCallback);
        mBtEventCallbacks.clear();
    }

    private void begin(File file, IUpgradeCallback callback) {
        if (mRunning) {
            callback.onError(new BaseError(ERROR_BUSY, "An upgrade is already running"));
            return;
        }
        BluetoothDevice device = mBleManager.getConnectedBtDevice();
        if (device == null) {
            callback.onError(new BaseError(ERROR_NO_DEVICE, "No light connected"));
            return;
        }
        if (file == null || !file.isFile() || file.length() == 0) {
            callback.onError(new BaseError(ERROR_FILE, "No firmware file"));
            return;
        }
        try {
            mInput = new FileInputStream(file);
        } catch (IOException e) {
            callback.onError(new BaseError(ERROR_FILE, "Cannot read the firmware file"));
            return;
        }
        mUpgradeCallback = callback;
        mOtaDevice = device;
        mFileLength = file.length();
        mRead = new ByteArrayOutputStream();
        mData = null;
        mOffset = 0;
        mChunk = null;
        mRunning = true;
        callback.onStartOTA();
        mHandler.postDelayed(mVerifyStep, STEP_DELAY);
    }

    /**
     * Reads the next block of the file; the file checks out when all of it reads back.
     */
    private final Runnable mVerifyStep = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            byte[] block = new byte[READ_BLOCK];
            int n;
            try {
                n = mInput.read(block);
            } catch (IOException e) {
                fail(ERROR_FILE, "Cannot read the firmware file");
                return;
            }
            if (n > 0) {
                mRead.write(block, 0, n);
                mUpgradeCallback.onProgress(0, Math.min(100f, mRead.size() * 100f / mFileLength));
                mHandler.postDelayed(this, STEP_DELAY);
                return;
            }
            closeInput();
            if (mRead.size() != mFileLength) {
                fail(ERROR_FILE, "The firmware file is incomplete");
                return;
            }
            mData = mRead.toByteArray();
            mHandler.postDelayed(mWriteStep, STEP_DELAY);
        }
    };

    /**
     * Writes the next chunk; the next step waits for the write's confirmation.
     */
    private final Runnable mWriteStep = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            BluetoothGatt gatt = mBleManager.getConnectedBtGatt();
            if (gatt == null || !gatt.getDevice().equals(mOtaDevice)) {
                fail(ERROR_DISCONNECTED, "The light disconnected");
                return;
            }
            mChunk = Arrays.copyOfRange(mData, mOffset, Math.min(mData.length, mOffset + CHUNK_SIZE));
            if (!mBleManager.writeDataByBle(gatt, SERVICE_UUID, CHARACTERISTIC_UUID, mChunk)) {
                fail(ERROR_WRITE, "Writing the firmware failed");
            }
        }
    };

    private void fail(int code, String message) {
        IUpgradeCallback callback = mUpgradeCallback;
        stop();
        callback.onError(new BaseError(code, message));
    }

    private void stop() {
        mRunning = false;
        mChunk = null;
        mHandler.removeCallbacks(mVerifyStep);
        mHandler.removeCallbacks(mWriteStep);
        closeInput();
    }

    private void closeInput() {
        if (mInput != null) {
            try {
                mInput.close();
            } catch (IOException ignored) {
            }
            mInput = null;
        }
    }
}
