/*
 * Drives lighting frames from the microphone. startVoice checks storage and audio permissions,
 * records AMR-NB audio into a cache file and starts a 100 ms sampling loop; stopVoice ends
 * recording and the loop. Each sample turns the recorder's peak amplitude into decibels, adds the
 * user's sensitivity offset, picks one of seven random byte patterns and sends the patched
 * OrderSet.write_rgb_brightness bytes through the MainListener. isRecording is shared between
 * start, stop and the loop, which stops rescheduling once it is cleared. setMainListener must be
 * called before recording starts, because every sample writes through the listener.
 */
package com.valnera.app.suncsmart.fragment;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valnera.app.suncsmart.OrderSet;
import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.activity.MainListener;
import com.valnera.permission.PermissionActivity;
import com.valnera.permission.PermissionAdapter;
import com.valnera.permission.PermissionHelper;

import java.io.File;
import java.util.List;
import java.util.Random;

/**
 * 音乐律动Fragment
 */
public class MicFragment extends Fragment {

    private View mRootView;
    private ImageView iv_mic_flash;
    private AnimationDrawable mAnimationDrawable;
    private SeekBar sb_sensitivity;
    private MainListener mMainListener;
    private boolean isRecording = false;
    private Handler mHandler;
    private MediaRecorder mMediaRecorder;
    private String mRecorderFile;
    /**
     * Offset added to each decibel reading, 0 to 20 from the seek bar.
     */
    private int mSensitivity = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_mic, container, false);
            iv_mic_flash = mRootView.findViewById(R.id.iv_mic_flash);
            mAnimationDrawable = (AnimationDrawable) iv_mic_flash.getDrawable();
            sb_sensitivity = mRootView.findViewById(R.id.sb_sensitivity);
            sb_sensitivity.setMax(20);
            sb_sensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user-initiated changes are stored; programmatic progress updates leave
                    // mSensitivity unchanged.
                    if (fromUser) {
                        mSensitivity = seekBar.getProgress();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            mHandler = new Handler();
            // Recordings go to the app's external cache directory, created here if missing; the
            // same file path is reused for every recording.
            File parent = getContext().getExternalCacheDir();
            if (!parent.exists()) {
                parent.mkdir();
            }
            mRecorderFile = getContext().getExternalCacheDir().getPath() + "/test.amr";
        }
        // 保存此布局，下次进入时可以不进行初始化
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    /**
     * 开始录音
     */
    public void startVoice() {
        List<String> permissions = PermissionHelper.checkPermissions(getContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO});
        // Recording starts only when no permission is missing. Otherwise the missing list goes to
        // the PermissionAdapter singleton, PermissionActivity is launched and this call records
        // nothing, so startVoice must be called again after a grant.
        if (permissions.size() == 0) {
            try {
                // Releases any leftover recorder.
                if (mMediaRecorder != null) {
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                }
                mMediaRecorder = new MediaRecorder();
                // MediaRecorder requires this order: audio source, output format, encoder, output
                // file, then prepare and start; reordering makes the calls throw
                // IllegalStateException.
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                File file = new File(mRecorderFile);
                // Any earlier recording is removed so the new one starts from an empty file.
                if (file.exists()) {
                    file.delete();
                }
                mMediaRecorder.setOutputFile(mRecorderFile);
                mMediaRecorder.prepare();
                mMediaRecorder.start();
                // isRecording is set only after start succeeds; if any setup step throws, the
                // exception is printed and this call posts no sampling loop.
                isRecording = true;
                if (!mAnimationDrawable.isRunning()) {
                    mAnimationDrawable.start();
                }
                mHandler.post(mRecordRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent permissionActivity = new Intent(getContext(), PermissionActivity.class);
            permissionActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PermissionAdapter.getInstance().addPermissions(permissions);
            startActivity(permissionActivity);
        }
    }

    /**
     * 停止录音
     */
    public void stopVoice() {
        try {
            isRecording = false;
            if (mAnimationDrawable.isRunning()) {
                mAnimationDrawable.stop();
            }
            if (mMediaRecorder != null) {
                // stop throws if it is called right after start with no audio captured. The
                // recorder is still released; removeCallbacks is skipped, and the pending sample
                // run exits on the cleared flag.
                try {
                    mMediaRecorder.stop();
                } finally {
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                }
            }
            mHandler.removeCallbacks(mRecordRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sampling loop on mHandler's thread: each pass reads the peak amplitude since the previous
     * read, sends one frame and reposts itself 100 ms later, about ten frames per second while
     * isRecording stays true.
     */
    private Runnable mRecordRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRecording) {
                double mMaxAmplitude = mMediaRecorder.getMaxAmplitude();
                int amplitude = 0;
                // Peaks of 0 or 1 give amplitude 0, which also avoids log10 of 0. Otherwise
                // decibels are 20*log10(peak): a peak of 1000 gives 60, and with sensitivity 15
                // the value becomes 75.
                if (mMaxAmplitude > 1) {
                    double db = 20 * Math.log10(mMaxAmplitude);
                    amplitude = (int) db + mSensitivity;
                }
                // This is the array held by OrderSet itself, not a copy; bytes 2 to 5 are
                // overwritten in place on every sample.
                byte[] ledBuffer = OrderSet.write_rgb_brightness;
                ledBuffer[5] = (byte) amplitude;
                Random random = new Random();
                int rgb = random.nextInt(7);
                // Each of the seven cases sets a different non-empty subset of bytes 2, 3 and 4 to
                // -1 (0xFF) and the rest to 0.
                switch (rgb) {
                    case 0:
                        ledBuffer[2] = -1;
                        ledBuffer[3] = 0;
                        ledBuffer[4] = 0;
                        break;
                    case 1:
                        ledBuffer[2] = 0;
                        ledBuffer[3] = -1;
                        ledBuffer[4] = 0;
                        break;
                    case 2:
                        ledBuffer[2] = 0;
                        ledBuffer[3] = 0;
                        ledBuffer[4] = -1;
                        break;
                    case 3:
                        ledBuffer[2] = -1;
                        ledBuffer[3] = -1;
                        ledBuffer[4] = 0;
                        break;
                    case 4:
                        ledBuffer[2] = -1;
                        ledBuffer[3] = 0;
                        ledBuffer[4] = -1;
                        break;
                    case 5:
                        ledBuffer[2] = 0;
                        ledBuffer[3] = -1;
                        ledBuffer[4] = -1;
                        break;
                    case 6:
                        ledBuffer[2] = -1;
                        ledBuffer[3] = -1;
                        ledBuffer[4] = -1;
                        break;
                }
                mMainListener.writeData(ledBuffer);
                mHandler.postDelayed(this, 100);
            }
        }
    };

    public void setMainListener(MainListener mainListener) {
        mMainListener = mainListener;
    }

}
