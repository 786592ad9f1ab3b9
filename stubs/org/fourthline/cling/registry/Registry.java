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
    void addListener(RegistryListener listener);

    void removeListener(RegistryListener listener);

    Collection<Device> getDevices();

    Collection<RemoteDevice> getRemoteDevices();

    /** A root device, or with rootOnly false also an embedded one. */
    Device getDevice(UDN udn, boolean rootOnly);

    /** Adds a described device and tells the listeners. */
    void addDevice(RemoteDevice device);

    /** Refreshes a known device's advertisement; false when the device is unknown. */
    boolean update(RemoteDeviceIdentity identity);

    boolean removeDevice(RemoteDevice device);

    void removeAllRemoteDevices();

    /** Tells the listeners that a device could not be described. */
    void notifyDiscoveryFailure(RemoteDevice device, Exception ex);

    void addRemoteSubscription(RemoteGENASubscription subscription);

    RemoteGENASubscription getRemoteSubscription(String subscriptionId);

    void removeRemoteSubscription(RemoteGENASubscription subscription);

    /** Stops the maintainer. */
    void pause();

    void resume();

    void shutdown();
}
