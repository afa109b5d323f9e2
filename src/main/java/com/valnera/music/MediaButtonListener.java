/*
 * Receives play, pause, next and previous media key actions routed by the service.
 */
package com.valnera.music;

public interface MediaButtonListener {
    void onMediaPlay();
    void onMediaPause();
    void onMediaNext();
    void onMediaPrevious();
}
