// Stand-in for org.fourthline.cling.model.message.UpnpHeaders: written for this app from its calls.
package org.fourthline.cling.model.message;

import java.util.List;
import java.util.Map;

import org.fourthline.cling.model.message.header.UpnpHeader;
import org.seamless.http.Headers;

/** The headers of a UPnP message; typed headers are kept as their strings. */
public class UpnpHeaders extends Headers {

    public UpnpHeaders() {
    }

    public UpnpHeaders(Map<String, List<String>> headers) {
        super(headers);
    }

    /** Adds a typed header under its HTTP name. */
    public void add(UpnpHeader.Type type, UpnpHeader value) {
        // Only the wire string is kept; Cling's UpnpHeaders also keeps the parsed typed header for
        // lookups by type.
        add(type.getHttpName(), value.getString());
    }
}
