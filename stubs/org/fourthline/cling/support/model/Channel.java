// Stand-in for org.fourthline.cling.support.model.Channel: written for this app from its calls.
package org.fourthline.cling.support.model;

/** The audio channels of RenderingControl; the names are the protocol values. */
public enum Channel {
    Master, LF, RF, CF, LFE, LS, RS, LFC, RFC, SD, SL, SR, T, B
}
