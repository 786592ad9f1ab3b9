// Stand-in for org.fourthline.cling.support.model.TransportStatus: written for this app from its calls.
package org.fourthline.cling.support.model;

/** The TransportStatus of AVTransport. */
public enum TransportStatus {
    OK, ERROR_OCCURRED, CUSTOM;

    public static TransportStatus valueOrCustomOf(String s) {
        try {
            return valueOf(s.trim());
        } catch (RuntimeException ex) {
            return CUSTOM;
        }
    }
}
