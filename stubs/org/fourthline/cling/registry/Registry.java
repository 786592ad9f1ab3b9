/* Stand-in for org.fourthline.cling.registry.Registry: written for this app from its calls. */
package org.fourthline.cling.registry;

import java.util.Collection;

import org.fourthline.cling.model.gena.RemoteGENASubscription;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.types.UDN;

/** The devices known on the network and the event subscriptions to them. */
public interface Registry {
    /** addListener */
    void u(RegistryListener listener);

    /** removeListener */
    void f(RegistryListener listener);

    /** getDevices */
    Collection<Device> a();

    /** getRemoteDevices */
    Collection<RemoteDevice> j();

    /** getDevice: a root device, or with rootOnly false also an embedded one */
    Device t(UDN udn, boolean rootOnly);

    /** Adds a described device and tells the listeners. */
    void addDevice(RemoteDevice device);

    /** Refreshes a known device's advertisement; false when the device is unknown. */
    boolean update(RemoteDeviceIdentity identity);

    boolean removeDevice(RemoteDevice device);

    /** removeAllRemoteDevices */
    void F();

    /** Tells the listeners that a device could not be described. */
    void notifyDiscoveryFailure(RemoteDevice device, Exception ex);

    void addRemoteSubscription(RemoteGENASubscription subscription);

    RemoteGENASubscription getRemoteSubscription(String subscriptionId);

    void removeRemoteSubscription(RemoteGENASubscription subscription);

    /** pause: stops the maintainer */
    void M();

    /** resume */
    void h();

    void shutdown();
}
