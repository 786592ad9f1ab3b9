// Stand-in for org.fourthline.cling.model.message.StreamResponseMessage: written for this app from its calls.
package org.fourthline.cling.model.message;

/** An HTTP response over TCP. */
public class StreamResponseMessage extends UpnpMessage<UpnpResponse> {

    public StreamResponseMessage(UpnpResponse response) {
        super(response);
    }

    public StreamResponseMessage(int statusCode, String statusMessage) {
        super(new UpnpResponse(statusCode, statusMessage));
    }

    public StreamResponseMessage(StreamResponseMessage source) {
        super(source);
    }
}
