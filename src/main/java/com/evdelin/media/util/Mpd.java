/*
 * Loads a native library when the class initializes and declares one native call that applies gain
 * to LPCM sample bytes.
 */
package com.evdelin.media.util;

public class Mpd {
    public static float unityGain = 1;  // no change
    public static float noGainSentinel = -999;

    static {
        System.loadLibrary("native-mpd-lib");
    }

    public native void applyGainToWavLpcm(int bits, byte[] buffer, int offset, float gainDb, float levelDb, boolean clip, float k2, float k3);
}
