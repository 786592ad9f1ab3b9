/* Stand-in for org.fourthline.cling.transport.spi.StreamClient: written for this app from its calls. */
package org.fourthline.cling.transport.spi;

import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;

/** Sends HTTP requests (GET, SOAP POST, SUBSCRIBE...) and returns the response, null when none came. */
public interface StreamClient {
    StreamResponseMessage sendRequest(StreamRequestMessage request) throws InterruptedException;

    void stop();
}
