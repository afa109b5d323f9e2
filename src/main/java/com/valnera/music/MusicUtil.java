/*
 * Switches the device's audio route through the AudioManager fetched once in the constructor. Each
 * change method sets an audio mode and turns Bluetooth SCO and the speakerphone on or off. The
 * class also defines int constants for play modes and player actions.
 */
package com.valnera.music;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

public class MusicUtil {

    // 顺序播放
    public static final int MODE_LOOP = 0;
    // 单曲循环
    public static final int MODE_SINGLE = 1;
    // 随机播放
    public static final int MODE_RANDOM = 2;

    public static final int ACTION_NO = 0;
    public static final int ACTION_PLAY = 1;
    public static final int ACTION_PLAY_LAST = 2;
    public static final int ACTION_PLAY_NEXT = 3;

    private AudioManager mAudioManager;

    public MusicUtil(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Both branches stop SCO and turn the speakerphone on, so the flag only picks the mode:
     * communication mode for a ringtone, normal mode otherwise.
     */
    public void changeToSpeaker(boolean isRingtone) {
        if (isRingtone)
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        else {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        mAudioManager.stopBluetoothSco();
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.setSpeakerphoneOn(true);
    }

    public void changeToA2dp() {
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        // A2DP carries media in normal mode, so the SCO call link is stopped and marked off, and
        // the speaker is turned off so it does not take the output.
        mAudioManager.stopBluetoothSco();
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.setSpeakerphoneOn(false);
    }

    /**
     * Makes the same SCO and speaker calls as changeToA2dp and differs only in setting
     * communication mode instead of normal mode.
     */
    public void changeToHeadset() {
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.stopBluetoothSco();
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.setSpeakerphoneOn(false);
    }

    /**
     * Clears SCO and the speaker before setting the mode. MODE_IN_COMMUNICATION exists only from
     * API 11 (Honeycomb), so older devices fall back to MODE_IN_CALL.
     */
    public void changeToReceiver() {
        mAudioManager.stopBluetoothSco();
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.setSpeakerphoneOn(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }
}
