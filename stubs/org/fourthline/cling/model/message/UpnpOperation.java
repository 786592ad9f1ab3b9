// Stand-in for org.fourthline.cling.model.message.UpnpOperation: written for this app from its calls.
package org.fourthline.cling.model.message;

/** The first line of an HTTP or HTTPU message: a request or a response. */
public abstract class UpnpOperation {
    /**
     * Cling exposes this through getHttpMinorVersion/setHttpMinorVersion; the stub has no
     * accessor.
     */
    private int httpMinorVersion = 1;
}
