/* Stand-in for org.fourthline.cling.protocol.ProtocolCreationException: written for this app from its calls. */
package org.fourthline.cling.protocol;

public class ProtocolCreationException extends Exception {
    public ProtocolCreationException(String s) {
        super(s);
    }
}
