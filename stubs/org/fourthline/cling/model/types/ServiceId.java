// Stand-in for org.fourthline.cling.model.types.ServiceId: written for this app from its calls.
package org.fourthline.cling.model.types;

/** A service id, urn:NAMESPACE:serviceId:ID (e.g. urn:upnp-org:serviceId:AVTransport). */
public class ServiceId {
    private final String namespace;
    private final String id;

    public ServiceId(String namespace, String id) {
        this.namespace = namespace;
        this.id = id;
    }

    /** Parses the descriptor's serviceId; a value not in the urn form is kept whole as the id. */
    public static ServiceId valueOf(String s) {
        String[] parts = s.trim().split(":", 4);
        if (parts.length == 4 && "urn".equals(parts[0]) && "serviceId".equals(parts[2]))
            return new ServiceId(parts[1], parts[3]);
        // Any other text becomes an id under upnp-org, whereas Cling's valueOf throws
        // InvalidValueException when none of its patterns match.
        return new ServiceId("upnp-org", s.trim());
    }

    public String getNamespace() {
        return namespace;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":serviceId:" + id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceId && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
