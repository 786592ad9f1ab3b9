/* Stand-in for org.fourthline.cling.android.AndroidUpnpService: written for this app from its calls. */
package org.fourthline.cling.android;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/** What a client bound to the UPnP Android service gets. */
public interface AndroidUpnpService {
    /**
     * Cling's interface also has getConfiguration; here the configuration is reached through
     * get().
     */
    UpnpService get();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
