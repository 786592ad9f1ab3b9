// Stand-in for org.fourthline.cling.model.profile.ClientInfo: written for this app from its calls.
package org.fourthline.cling.model.profile;

import org.fourthline.cling.model.message.UpnpHeaders;

/** Extra request headers a caller wants sent with an action call (e.g. its own User-Agent). */
public class ClientInfo {
    private final UpnpHeaders requestHeaders;

    public ClientInfo() {
        this(new UpnpHeaders());
    }

    public ClientInfo(UpnpHeaders requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public UpnpHeaders getRequestHeaders() {
        return requestHeaders;
    }
}
