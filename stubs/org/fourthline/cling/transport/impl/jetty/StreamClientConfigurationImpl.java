/* Stand-in for org.fourthline.cling.transport.impl.jetty.StreamClientConfigurationImpl: written for this app from its calls. */
package org.fourthline.cling.transport.impl.jetty;

import java.util.concurrent.ExecutorService;

public class StreamClientConfigurationImpl {
    private final ExecutorService requestExecutorService;

    public StreamClientConfigurationImpl(ExecutorService requestExecutorService) {
        this.requestExecutorService = requestExecutorService;
    }

    public ExecutorService getRequestExecutorService() {
        return requestExecutorService;
    }

    /** Seconds a request may take before it counts as unanswered. */
    public int getTimeoutSeconds() {
        return 10;
    }

    /** The User-Agent for the UPnP version major.minor. */
    public String getUserAgentValue(int majorVersion, int minorVersion) {
        return System.getProperty("os.name").replaceAll("[^a-zA-Z0-9]", "") + "/" + System.getProperty("os.version")
            + " UPnP/" + majorVersion + "." + minorVersion + " Cling/2.0";
    }
}
