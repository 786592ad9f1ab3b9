// Stand-in for org.fourthline.cling.model.message.StreamRequestMessage: written for this app from its calls.
package org.fourthline.cling.model.message;

import java.net.URI;
import java.net.URL;

/** An HTTP request over TCP. */
public class StreamRequestMessage extends UpnpMessage<UpnpRequest> {

    public StreamRequestMessage(UpnpRequest.Method method, URI uri) {
        super(new UpnpRequest(method, uri));
    }

    public StreamRequestMessage(UpnpRequest.Method method, URL url, String body) {
        super(new UpnpRequest(method, URI.create(url.toString())));
        setBody(body);
    }

    public StreamRequestMessage(StreamRequestMessage source) {
        super(source);
    }

    public URI getUri() {
        return getOperation().getURI();
    }
}
