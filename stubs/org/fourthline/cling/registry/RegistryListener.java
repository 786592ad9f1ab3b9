/* Stand-in for org.fourthline.cling.registry.RegistryListener: written for this app from its calls. */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;

/** Told when devices come and go. */
public interface RegistryListener {
    /** The device and its services are described. */
    void remoteDeviceAdded(Registry registry, RemoteDevice device);

    /** Bye-bye, expiry or removal. */
    void remoteDeviceRemoved(Registry registry, RemoteDevice device);

    /** Its descriptors could not be read. */
    void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex);

    void localDeviceRemoved(Registry registry, LocalDevice device);

    void localDeviceAdded(Registry registry, LocalDevice device);
}
