// Stand-in for org.fourthline.cling.model.meta.Device: written for this app from its calls.
package org.fourthline.cling.model.meta;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDN;

/**
 * A UPnP device: identity, type, details, icons, services and embedded devices. Embedded devices
 * point back at their parent; services point at the device that holds them.
 */
public abstract class Device<DI extends DeviceIdentity, D extends Device, S extends Service> {
    protected final DI identity;
    protected DeviceType type;
    protected DeviceDetails details;
    protected Icon[] icons;
    protected S[] services;
    protected D[] embeddedDevices;
    protected D parentDevice;

    protected Device(DI identity) {
        this.identity = identity;
    }

    /** Sets the described parts; called by the descriptor binder. Services and children are linked to this device. */
    @SuppressWarnings("unchecked")
    public void describe(DeviceType type, DeviceDetails details, Icon[] icons, S[] services, D[] embeddedDevices) {
        this.type = type;
        this.details = details;
        this.icons = icons;
        this.services = services;
        this.embeddedDevices = embeddedDevices;
        if (services != null) for (S s : services) s.setDevice(this);
        if (embeddedDevices != null) for (D d : embeddedDevices) d.parentDevice = this;
    }

    /** True when every service of this device and its embedded devices has its actions and state variables. */
    public boolean isFullyHydrated() {
        if (services != null) for (S s : services) if (!s.isDescribed()) return false;
        if (embeddedDevices != null) for (D d : embeddedDevices) if (!d.isFullyHydrated()) return false;
        return true;
    }

    public boolean isRoot() {
        return parentDevice == null;
    }

    @SuppressWarnings("unchecked")
    public D getRoot() {
        Device d = this;
        while (d.parentDevice != null) d = d.parentDevice;
        return (D) d;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    /**
     * The first service of this device or its embedded devices (depth first) that implements the
     * given type in that or a later version, or null.
     */
    @SuppressWarnings("unchecked")
    public S findService(ServiceType serviceType) {
        if (services != null)
            for (S s : services) if (s.getServiceType() != null && s.getServiceType().implementsVersion(serviceType)) return s;
        if (embeddedDevices != null)
            for (D d : embeddedDevices) {
                S s = (S) d.findService(serviceType);
                if (s != null) return s;
            }
        return null;
    }

    /** This device or one of its embedded devices with the given UDN, or null. */
    @SuppressWarnings("unchecked")
    public D findDevice(UDN udn) {
        if (identity.getUdn().equals(udn)) return (D) this;
        if (embeddedDevices != null)
            for (D d : embeddedDevices) {
                D found = (D) d.findDevice(udn);
                if (found != null) return found;
            }
        return null;
    }

    /** This device and all its embedded devices, depth first. */
    @SuppressWarnings("unchecked")
    public List<D> findDevices() {
        List<D> all = new ArrayList<D>();
        all.add((D) this);
        if (embeddedDevices != null) for (D d : embeddedDevices) all.addAll(d.findDevices());
        return all;
    }

    /** The manufacturer, model name and model number, those that are known. */
    public String getDisplayString() {
        StringBuilder sb = new StringBuilder();
        if (details != null) {
            append(sb, details.getManufacturerDetails().getManufacturer());
            append(sb, details.getModelDetails().getModelName());
            append(sb, details.getModelDetails().getModelNumber());
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String part) {
        if (part == null || part.trim().isEmpty()) return;
        if (sb.length() > 0) sb.append(' ');
        sb.append(part.trim());
    }

    /** The embedded devices, never null. */
    public D[] getEmbeddedDevices() {
        // An absent array comes back empty instead of null; Cling returns the field itself, so
        // code there checks hasEmbeddedDevices() first.
        return embeddedDevices != null ? embeddedDevices : newDeviceArray(0);
    }

    /** The icons, never null. */
    public Icon[] getIcons() {
        // An absent array comes back empty instead of null; Cling returns the field itself, so
        // code there checks hasIcons() first.
        return icons != null ? icons : new Icon[0];
    }

    public DI getIdentity() {
        return identity;
    }

    public DeviceType getType() {
        return type;
    }

    /** The services, never null. */
    public S[] getServices() {
        // An absent array comes back empty instead of null; Cling returns the field itself, so
        // code there checks hasServices() first.
        return services != null ? services : newServiceArray(0);
    }

    protected abstract D[] newDeviceArray(int size);

    protected abstract S[] newServiceArray(int size);

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") Identity: " + identity + ", Type: " + type;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && identity.equals(((Device) o).identity);
    }

    @Override
    public int hashCode() {
        return identity.hashCode();
    }
}
