package com.valnera.testutil;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * The phone's audio effect engine: Robolectric's visualizer shadow leaves the capture size range and
 * rate unset, so these answer as a phone does.
 */
@Implements(Visualizer.class)
public class PhoneVisualizer extends ShadowVisualizer {
    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
