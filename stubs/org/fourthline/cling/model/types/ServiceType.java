// Stand-in for org.fourthline.cling.model.types.ServiceType: written for this app from its calls.
package org.fourthline.cling.model.types;

/** A service type, urn:NAMESPACE:service:TYPE:VERSION. */
public class ServiceType {
    private final String namespace;
    private final String type;
    private final int version;

    /**
     * No check of the namespace or type characters here, unlike Cling, whose constructor throws
     * IllegalArgumentException when either holds illegal characters.
     */
    public ServiceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    public static ServiceType valueOf(String s) throws InvalidValueException {
        String[] parts = s.trim().split(":");
        if (parts.length != 5 || !"urn".equals(parts[0]) || !"service".equals(parts[2]))
            throw new InvalidValueException("Not a service type: " + s);
        try {
            int version = Integer.parseInt(parts[4].trim().replaceFirst("\\..*$", "")); // "1.0" is read as 1
            return UDAServiceType.NAMESPACE.equals(parts[1])
                    ? new UDAServiceType(parts[3], version) : new ServiceType(parts[1], parts[3], version);
        } catch (NumberFormatException ex) {
            throw new InvalidValueException("Bad service type version: " + s);
        }
    }

    public String getNamespace() {
        return namespace;
    }

    public String getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    /** True for the same namespace and type in this or a later version. */
    public boolean implementsVersion(ServiceType that) {
        return that != null && namespace.equals(that.namespace) && type.equals(that.type) && version >= that.version;
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":service:" + type + ":" + version;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceType && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
