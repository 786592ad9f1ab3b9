// Stand-in for org.fourthline.cling.support.model.ProtocolInfo: written for this app from its calls.
package org.fourthline.cling.support.model;

import org.fourthline.cling.model.types.InvalidValueException;

/** A protocolInfo: PROTOCOL:NETWORK:CONTENTFORMAT:ADDITIONALINFO, e.g. http-get:*:audio/mpeg:DLNA.ORG_PN=MP3. */
public class ProtocolInfo {
    private final Protocol protocol;
    private final String protocolString;
    private final String network;
    private final String contentFormat;
    private final String additionalInfo;

    public ProtocolInfo(String s) throws InvalidValueException {
        if (s == null) throw new NullPointerException();
        String[] parts = s.trim().split(":", 4);
        if (parts.length != 4) throw new InvalidValueException("Can't parse ProtocolInfo string: " + s);
        this.protocolString = parts[0];
        this.protocol = Protocol.value(parts[0]);
        this.network = parts[1];
        this.contentFormat = parts[2];
        this.additionalInfo = parts[3];
    }

    public ProtocolInfo(Protocol protocol, String network, String contentFormat, String additionalInfo) {
        this.protocol = protocol;
        this.protocolString = protocol.toString();
        this.network = network;
        this.contentFormat = contentFormat;
        this.additionalInfo = additionalInfo;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    /** The MIME type */
    public String getContentFormat() {
        return contentFormat;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    @Override
    public String toString() {
        return protocolString + ":" + network + ":" + contentFormat + ":" + additionalInfo;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProtocolInfo && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
