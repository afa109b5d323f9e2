/*
 * Receives player notifications: play state changes, track loads with their duration and position,
 * and FFT captures.
 */
package com.valnera.music;

public interface MusicCallback {
    void onPlayStateChanged(boolean isPlaying);
    void onCurrentMusicChanged(int position, MusicInfo musicInfo, int duration, int currentPosition);
    void onFftDataCapture(byte[] bytes, int samplingRate);
}
