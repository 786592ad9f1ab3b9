// Stand-in for org.fourthline.cling.model.meta.RemoteDeviceIdentity: written for this app from its calls.
package org.fourthline.cling.model.meta;

import java.net.InetAddress;
import java.net.URL;

import org.fourthline.cling.model.types.UDN;

/** A device seen on the network: where its description is, and on which local address it was seen. */
public class RemoteDeviceIdentity extends DeviceIdentity {
    private final URL descriptorURL;
    private final byte[] interfaceMacAddress;
    private final InetAddress discoveredOnLocalAddress;

    public RemoteDeviceIdentity(UDN udn, Integer maxAgeSeconds, URL descriptorURL,
                                byte[] interfaceMacAddress, InetAddress discoveredOnLocalAddress) {
        super(udn, maxAgeSeconds);
        this.descriptorURL = descriptorURL;
        this.interfaceMacAddress = interfaceMacAddress;
        this.discoveredOnLocalAddress = discoveredOnLocalAddress;
    }

    public URL getDescriptorURL() {
        return descriptorURL;
    }

    public InetAddress getDiscoveredOnLocalAddress() {
        return discoveredOnLocalAddress;
    }

    public byte[] getInterfaceMacAddress() {
        return interfaceMacAddress;
    }

    @Override
    public String toString() {
        return "(RemoteDeviceIdentity) UDN: " + getUdn() + ", Descriptor: " + descriptorURL;
    }
}
