/* Stand-in for org.fourthline.cling.registry.RegistryListener: written for this app from its calls. */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;

/** Told when devices come and go. */
public interface RegistryListener {
    /** remoteDeviceAdded: the device and its services are described */
    void i(Registry registry, RemoteDevice device);

    /** remoteDeviceRemoved: bye-bye, expiry or removal */
    void e(Registry registry, RemoteDevice device);

    /** remoteDeviceDiscoveryFailed: its descriptors could not be read */
    void f(Registry registry, RemoteDevice device, Exception ex);

    /** localDeviceRemoved */
    void c(Registry registry, LocalDevice device);

    /** localDeviceAdded */
    void d(Registry registry, LocalDevice device);
}
