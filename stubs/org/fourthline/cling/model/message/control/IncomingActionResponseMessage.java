// Stand-in for org.fourthline.cling.model.message.control.IncomingActionResponseMessage: written for this app from its calls.
package org.fourthline.cling.model.message.control;

import org.fourthline.cling.model.message.StreamResponseMessage;

/** The HTTP response to a SOAP action request; its body is the SOAP envelope. */
public class IncomingActionResponseMessage extends StreamResponseMessage {
    public IncomingActionResponseMessage(StreamResponseMessage source) {
        super(source);
    }
}
