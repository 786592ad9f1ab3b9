/* Stand-in for org.fourthline.cling.protocol.SendingAsync: written for this app from its calls. */
package org.fourthline.cling.protocol;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.transport.RouterException;

/** A protocol step this side starts: it sends something and handles the answer, on the calling thread. */
public abstract class SendingAsync implements Runnable {
    private static final Logger log = Logger.getLogger(SendingAsync.class.getName());

    protected final UpnpService upnpService;

    protected SendingAsync(UpnpService upnpService) {
        this.upnpService = upnpService;
    }

    @Override
    public void run() {
        try {
            execute();
        } catch (RouterException ex) {
            // A RouterException is only logged; Cling's SendingAsync wraps a failure in a
            // RuntimeException unless an interrupt caused it.
            log.log(Level.WARNING, getClass().getSimpleName() + " failed: " + ex, ex);
        }
    }

    protected abstract void execute() throws RouterException;

    /** Sends an HTTP request through the router; null when no response came. */
    protected StreamResponseMessage send(StreamRequestMessage request) throws RouterException {
        return upnpService.getRouter().send(request);
    }
}
