// Stand-in for org.fourthline.cling.support.model.SeekMode: written for this app from its calls.
package org.fourthline.cling.support.model;

/** The Unit argument of AVTransport Seek; the names are the protocol values. */
public enum SeekMode {
    TRACK_NR, ABS_TIME, REL_TIME, ABS_COUNT, REL_COUNT, CHANNEL_FREQ, TAPE_INDEX, FRAME
}
