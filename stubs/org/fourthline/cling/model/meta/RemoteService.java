// Stand-in for org.fourthline.cling.model.meta.RemoteService: written for this app from its calls.
package org.fourthline.cling.model.meta;

import java.net.URI;

import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.model.types.ServiceType;

/**
 * A service of a remote device, with the three URIs of its description entry (SCPDURL,
 * controlURL, eventSubURL), relative to the device; RemoteDevice.normalizeURI makes them absolute.
 */
public class RemoteService extends Service<RemoteDevice, RemoteService> {
    private final URI descriptorURI;
    private final URI controlURI;
    private final URI eventSubscriptionURI;

    public RemoteService(ServiceType serviceType, ServiceId serviceId,
                         URI descriptorURI, URI controlURI, URI eventSubscriptionURI) {
        super(serviceType, serviceId);
        this.descriptorURI = descriptorURI;
        this.controlURI = controlURI;
        this.eventSubscriptionURI = eventSubscriptionURI;
    }

    public URI getDescriptorURI() {
        return descriptorURI;
    }

    public URI getControlURI() {
        return controlURI;
    }

    public URI getEventSubscriptionURI() {
        return eventSubscriptionURI;
    }
}
