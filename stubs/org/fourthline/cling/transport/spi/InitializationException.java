/* Stand-in for org.fourthline.cling.transport.spi.InitializationException: written for this app from its calls. */
package org.fourthline.cling.transport.spi;

/** A transport part (socket, server) that could not be set up. */
public class InitializationException extends RuntimeException {
    public InitializationException(String s) {
        super(s);
    }

    public InitializationException(String s, Throwable cause) {
        super(s, cause);
    }
}
