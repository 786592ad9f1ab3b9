// Stand-in for org.fourthline.cling.support.model.Protocol: written for this app from its calls.
package org.fourthline.cling.support.model;

/** The first field of a protocolInfo. */
public enum Protocol {
    ALL("*"), HTTP_GET("http-get"), RTSP_RTP_UDP("rtsp-rtp-udp"), INTERNAL("internal"), IEC61883("iec61883"), OTHER("other");

    private final String protocolString;

    Protocol(String protocolString) {
        this.protocolString = protocolString;
    }

    /** The protocol of that value; an unknown one is OTHER. */
    public static Protocol value(String s) {
        for (Protocol p : values()) if (p.protocolString.equalsIgnoreCase(s.trim())) return p;
        return OTHER;
    }

    @Override
    public String toString() {
        return protocolString;
    }
}
