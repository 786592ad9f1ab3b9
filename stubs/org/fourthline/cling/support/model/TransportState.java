// Stand-in for org.fourthline.cling.support.model.TransportState: written for this app from its calls.
package org.fourthline.cling.support.model;

/** The TransportState of AVTransport; the names are the protocol values. */
public enum TransportState {
    STOPPED, PLAYING, TRANSITIONING, PAUSED_PLAYBACK, PAUSED_RECORDING, RECORDING, NO_MEDIA_PRESENT, CUSTOM;

    /** The state of that name, or CUSTOM for a vendor value. */
    public static TransportState valueOrCustomOf(String s) {
        try {
            return valueOf(s.trim());
        } catch (RuntimeException ex) {
            return CUSTOM;
        }
    }
}
