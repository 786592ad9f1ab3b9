/*
 * A holder that cannot be instantiated; its one query always answers false, so callers never
 * reserve room for extra output details.
 */
package util;

/**
 * Extra details about the audio output that the now playing screen may show beside the artwork
 * (NowPlayingFragment counts them when it sizes the artwork). No part of the app supplies such
 * details, so there are none to show.
 */
public final class OutputInfo {

    private OutputInfo() {
    }

    public static boolean hasExtraInfo() {
        return false;
    }
}
