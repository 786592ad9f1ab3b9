/* Stand-in for org.fourthline.cling.registry.RegistryImpl: written for this app from its calls. */
package org.fourthline.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Logger;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.RemoteGENASubscription;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.types.UDN;

/**
 * Root devices by UDN with the time their advertisement runs out, and the remote subscriptions by
 * SID with the time they are due for renewal. The maintainer drops expired devices and renews.
 */
public class RegistryImpl implements Registry {
    private static final Logger log = Logger.getLogger(Registry.class.getName());

    protected final UpnpService upnpService;
    private final CopyOnWriteArraySet<RegistryListener> listeners = new CopyOnWriteArraySet<>();
    private final Map<UDN, RemoteDevice> devices = new LinkedHashMap<>();
    private final Map<UDN, Long> expiresAt = new HashMap<>();
    private final Map<String, RemoteGENASubscription> subscriptions = new LinkedHashMap<>();
    private final Map<String, Long> renewAt = new HashMap<>();
    private RegistryMaintainer maintainer;

    public RegistryImpl(UpnpService upnpService) {
        this.upnpService = upnpService;
        resume();
    }

    /** The maintainer, null while paused. */
    public synchronized RegistryMaintainer getRegistryMaintainer() {
        return maintainer;
    }

    @Override
    public void addListener(RegistryListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized Collection<Device> getDevices() {
        // Only remote devices are held here; Cling's registry also lists local devices.
        return new ArrayList<Device>(devices.values());
    }

    @Override
    public synchronized Collection<RemoteDevice> getRemoteDevices() {
        return new ArrayList<>(devices.values());
    }

    @Override
    public synchronized Device getDevice(UDN udn, boolean rootOnly) {
        RemoteDevice root = devices.get(udn);
        if (root != null || rootOnly)
            return root;
        for (RemoteDevice device : devices.values()) {
            Device found = device.findDevice(udn);
            if (found != null)
                return found;
        }
        return null;
    }

    private long expiry(RemoteDeviceIdentity identity) {
        Integer maxAge = upnpService.getConfiguration().getRemoteDeviceMaxAgeSeconds();
        if (maxAge == null)
            maxAge = identity.getMaxAgeSeconds();
        return maxAge == null || maxAge <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + maxAge * 1000L;
    }

    @Override
    public void addDevice(RemoteDevice device) {
        UDN udn = device.getIdentity().getUdn();
        RemoteDevice old;
        // A known UDN is replaced here: the old device is removed, its subscriptions end and
        // listeners hear of a removal. Cling only refreshes a device it already has and ignores
        // the re-addition.
        synchronized (this) {
            old = devices.get(udn);
            if (old != null)
                removeDevice(old);
            devices.put(udn, device);
            expiresAt.put(udn, expiry(device.getIdentity()));
        }
        // Listeners run on the calling thread here; Cling hands each call to its registry listener
        // executor.
        for (RegistryListener listener : listeners)
            listener.remoteDeviceAdded(this, device);
    }

    /** An advertisement of a root device or of one embedded in it refreshes the root. */
    @Override
    public synchronized boolean update(RemoteDeviceIdentity identity) {
        for (RemoteDevice root : devices.values())
            if (root.findDevice(identity.getUdn()) != null) {
                expiresAt.put(root.getIdentity().getUdn(), expiry(identity));
                return true;
            }
        return false;
    }

    @Override
    public boolean removeDevice(RemoteDevice device) {
        List<RemoteGENASubscription> ended = new ArrayList<>();
        synchronized (this) {
            UDN udn = device.getIdentity().getUdn();
            if (devices.remove(udn) == null)
                return false;
            expiresAt.remove(udn);
            for (RemoteGENASubscription subscription : new ArrayList<>(subscriptions.values()))
                if (subscription.getService().getDevice().getRoot().equals(device)) {
                    removeRemoteSubscription(subscription);
                    ended.add(subscription);
                }
        }
        for (RemoteGENASubscription subscription : ended)
            subscription.end(CancelReason.DEVICE_WAS_REMOVED, null);
        for (RegistryListener listener : listeners)
            listener.remoteDeviceRemoved(this, device);
        return true;
    }

    @Override
    public void removeAllRemoteDevices() {
        for (RemoteDevice device : getRemoteDevices())
            removeDevice(device);
    }

    @Override
    public void notifyDiscoveryFailure(RemoteDevice device, Exception ex) {
        for (RegistryListener listener : listeners)
            listener.remoteDeviceDiscoveryFailed(this, device, ex);
    }

    /** Adds the subscription or, after a renewal, sets when it is next due: at half its duration. */
    @Override
    public synchronized void addRemoteSubscription(RemoteGENASubscription subscription) {
        subscriptions.put(subscription.getSubscriptionId(), subscription);
        renewAt.put(subscription.getSubscriptionId(), System.currentTimeMillis() + subscription.getActualDurationSeconds() * 500L);
    }

    @Override
    public synchronized RemoteGENASubscription getRemoteSubscription(String subscriptionId) {
        return subscriptions.get(subscriptionId);
    }

    @Override
    public synchronized void removeRemoteSubscription(RemoteGENASubscription subscription) {
        subscriptions.remove(subscription.getSubscriptionId());
        renewAt.remove(subscription.getSubscriptionId());
    }

    /** One round of upkeep: drops the devices whose advertisement ran out, renews the due subscriptions. */
    void maintain() {
        long now = System.currentTimeMillis();
        List<RemoteDevice> expired = new ArrayList<>();
        List<RemoteGENASubscription> due = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<UDN, Long> e : expiresAt.entrySet())
                if (e.getValue() < now)
                    expired.add(devices.get(e.getKey()));
            for (Map.Entry<String, Long> e : renewAt.entrySet())
                if (e.getValue() < now) {
                    due.add(subscriptions.get(e.getKey()));
                    e.setValue(Long.MAX_VALUE);
                }
        }
        for (RemoteDevice device : expired) {
            log.fine("Device expired: " + device);
            removeDevice(device);
        }
        for (RemoteGENASubscription subscription : due)
            upnpService.getConfiguration().getExecutor().execute(
                upnpService.getProtocolFactory().createSendingRenewal(subscription));
    }

    @Override
    public synchronized void pause() {
        if (maintainer != null)
            maintainer.stop();
        maintainer = null;
    }

    @Override
    public synchronized void resume() {
        if (maintainer != null)
            return;
        maintainer = new RegistryMaintainer(this, upnpService.getConfiguration().getRegistryMaintenanceIntervalMillis());
        upnpService.getConfiguration().getExecutor().execute(maintainer);
    }

    /** Stops the maintainer and ends every subscription with an UNSUBSCRIBE. */
    @Override
    public void shutdown() {
        // Cling's shutdown also calls beforeShutdown and afterShutdown on listeners and removes
        // all remote devices; this one only pauses the maintainer and unsubscribes.
        pause();
        List<RemoteGENASubscription> open;
        synchronized (this) {
            open = new ArrayList<>(subscriptions.values());
        }
        for (RemoteGENASubscription subscription : open)
            upnpService.getProtocolFactory().createSendingUnsubscribe(subscription).run();
    }
}
