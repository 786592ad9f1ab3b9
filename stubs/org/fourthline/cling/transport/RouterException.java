/* Stand-in for org.fourthline.cling.transport.RouterException: written for this app from its calls. */
package org.fourthline.cling.transport;

public class RouterException extends Exception {
    public RouterException(String s) {
        super(s);
    }

    public RouterException(String s, Throwable cause) {
        super(s, cause);
    }
}
