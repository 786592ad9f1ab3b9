// Stand-in for org.fourthline.cling.model.meta.LocalService: written for this app from its calls.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.model.types.ServiceType;

/** A service this program would serve itself; the app only tells it apart from remote ones. */
public class LocalService extends Service<LocalDevice, LocalService> {
    public LocalService(ServiceType serviceType, ServiceId serviceId) {
        super(serviceType, serviceId);
    }
}
