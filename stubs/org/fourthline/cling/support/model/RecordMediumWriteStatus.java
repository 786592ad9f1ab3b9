// Stand-in for org.fourthline.cling.support.model.RecordMediumWriteStatus: written for this app from its calls.
package org.fourthline.cling.support.model;

/** The WriteStatus output of AVTransport GetMediaInfo. */
public enum RecordMediumWriteStatus {
    WRITABLE, PROTECTED, NOT_WRITABLE, UNKNOWN, NOT_IMPLEMENTED;

    public static RecordMediumWriteStatus valueOrUnknownOf(String s) {
        if (s == null) return UNKNOWN;
        try {
            return valueOf(s.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return UNKNOWN;
        }
    }
}
