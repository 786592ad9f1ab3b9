// Stand-in for org.seamless.util.logging.LoggingUtil: written for this app from its calls.
package org.seamless.util.logging;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggingUtil {
    /** Replaces every handler of the root java.util.logging logger with the given ones. */
    public static void resetRootHandler(Handler... handlers) {
        Logger root = LogManager.getLogManager().getLogger("");
        for (Handler old : root.getHandlers()) root.removeHandler(old);
        for (Handler h : handlers) if (h != null) root.addHandler(h);
    }
}
