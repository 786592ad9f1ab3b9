// Stand-in for org.fourthline.cling.model.Namespace: written for this app from its calls.
package org.fourthline.cling.model;

import java.net.URI;

import org.fourthline.cling.model.meta.Service;

/** The paths under which the local HTTP server takes requests for UPnP, such as GENA event callbacks. */
public class Namespace {
    public static final String EVENT_CALLBACK = "/event/cb";
    private final URI basePath;

    public Namespace() {
        this("");
    }

    public Namespace(String basePath) {
        this.basePath = URI.create(basePath);
    }

    public URI getBasePath() {
        return basePath;
    }

    /** The path on which a service's GENA NOTIFY events are taken: BASE/dev/UDN/svc/NS/ID/event/cb. */
    public String getEventCallbackPath(Service service) {
        return basePath + "/dev/" + service.getDevice().getIdentity().getUdn().getIdentifierString()
                + "/svc/" + service.getServiceId().getNamespace() + "/" + service.getServiceId().getId() + EVENT_CALLBACK;
    }

    public boolean isEventCallbackPath(String path) {
        return path != null && path.startsWith(basePath + "/dev/") && path.endsWith(EVENT_CALLBACK);
    }
}
