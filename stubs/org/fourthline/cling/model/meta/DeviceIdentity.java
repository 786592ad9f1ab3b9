// Stand-in for org.fourthline.cling.model.meta.DeviceIdentity: written for this app from its calls.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDN;

/** What identifies a device: its UDN, and how long an advertisement of it stays valid. */
public class DeviceIdentity {
    private final UDN udn;
    private final Integer maxAgeSeconds;

    public DeviceIdentity(UDN udn, Integer maxAgeSeconds) {
        this.udn = udn;
        this.maxAgeSeconds = maxAgeSeconds;
    }

    public DeviceIdentity(UDN udn) {
        this(udn, 1800);
    }

    public Integer getMaxAgeSeconds() {
        return maxAgeSeconds;
    }

    public UDN getUdn() {
        return udn;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") UDN: " + udn;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceIdentity && udn.equals(((DeviceIdentity) o).udn);
    }

    @Override
    public int hashCode() {
        return udn.hashCode();
    }
}
