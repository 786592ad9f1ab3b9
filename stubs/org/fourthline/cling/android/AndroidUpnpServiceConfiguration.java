/* Stand-in for org.fourthline.cling.android.AndroidUpnpServiceConfiguration: written for this app from its calls. */
package org.fourthline.cling.android;

import org.fourthline.cling.DefaultUpnpServiceConfiguration;

/** The configuration on Android: the stream server listens on any free port. */
public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {
    public AndroidUpnpServiceConfiguration() {
        this(0);
    }

    /**
     * Adds nothing to the default, so registry maintenance runs every 1000 ms; Cling's Android
     * configuration runs it every 3000 ms.
     */
    public AndroidUpnpServiceConfiguration(int streamListenPort) {
        super(streamListenPort);
    }
}
