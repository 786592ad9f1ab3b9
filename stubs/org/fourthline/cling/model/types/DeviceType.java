// Stand-in for org.fourthline.cling.model.types.DeviceType: written for this app from its calls.
package org.fourthline.cling.model.types;

/** A device type, urn:NAMESPACE:device:TYPE:VERSION. */
public class DeviceType {
    private final String namespace;
    private final String type;
    private final int version;

    /**
     * Nothing is checked here, while Cling's DeviceType constructor throws
     * IllegalArgumentException when the namespace or type holds characters outside its allowed
     * pattern.
     */
    public DeviceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    public static DeviceType valueOf(String s) throws InvalidValueException {
        String[] parts = s.trim().split(":");
        if (parts.length != 5 || !"urn".equals(parts[0]) || !"device".equals(parts[2]))
            throw new InvalidValueException("Not a device type: " + s);
        try {
            int version = Integer.parseInt(parts[4].trim().replaceFirst("\\..*$", "")); // "1.0" is read as 1
            return UDADeviceType.NAMESPACE.equals(parts[1])
                    ? new UDADeviceType(parts[3], version) : new DeviceType(parts[1], parts[3], version);
        } catch (NumberFormatException ex) {
            throw new InvalidValueException("Bad device type version: " + s);
        }
    }

    public String getNamespace() {
        return namespace;
    }

    /** The type, e.g. "MediaRenderer" */
    public String getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    /** True for the same namespace and type in this or a later version. */
    public boolean implementsVersion(DeviceType that) {
        return that != null && namespace.equals(that.namespace) && type.equals(that.type) && version >= that.version;
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":device:" + type + ":" + version;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceType && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
