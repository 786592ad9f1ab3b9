/*
 * Remembers the UPnP device behind one DeviceRecord for the service clients that extend it.
 * Lookups ask the cling registry first without waiting. A device found there is stored in
 * cachedDevice, and when the registry lacks it the stored one is returned instead. Only
 * getOrFindDevice falls back to the inherited lookup that searches and waits.
 */
package app.upnp2;

import android.content.Context;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.types.UDN;

import app.media.DeviceRecord;
import app.util.Logger2;

/**
 * Base for clients of a service on one device; remembers the last device that was found.
 */
public abstract class DeviceServiceBase extends UpnpServiceDao {
    DeviceRecord descriptor;
    /**
     * Last device found in the registry or returned by getDevice; it is kept after the device
     * leaves the registry.
     */
    private Device cachedDevice;

    public DeviceServiceBase(Context context, AndroidUpnpService upnpService, DeviceRecord descriptor) {
        super(context, upnpService);
        this.descriptor = descriptor;
    }

    /**
     * Returns the registry or stored device at once; only when neither exists does it block in the
     * waiting getDevice.
     */
    public synchronized Device getOrFindDevice() throws NoSuchDevice{
        Device result = getCachedDevice();
        if(result != null) {
            return result;
        } else {
            return getDevice(getDescriptor());
        }
    }

    public boolean hasAction(String xActionName) {
        try {
            // getServiceFor uses the findDevice below, so a stored device still answers; any
            // failure gives false.
            return getServiceFor(getDescriptor()).getAction(xActionName)  != null;
        } catch(Exception e) {
            Logger2.error("USDSD", "[88]: action=" + xActionName + ", e=" + e.toString());
            return false;
        }
    }

    @Override
    public synchronized Device getDevice(DeviceRecord descriptor) throws NoSuchDevice {
        return cachedDevice = super.getDevice(descriptor);
    }

    @Override
    public synchronized Device findDevice(DeviceRecord descriptor) throws NoSuchDevice {
        // try and get it from cling
        UDN udn = new UDN(descriptor.getName());
        Device result;
        result = upnpService.getRegistry().getDevice(udn, false);
        if(result != null) {
            cachedDevice = result;
            return result;
        } else if(cachedDevice != null) {
            return cachedDevice;
        } else {
            throw new NoSuchDevice(udn.getIdentifierString());
        }
    }

    public synchronized Device getDeviceNow() throws NoSuchDevice {
        return findDevice(getDescriptor());
    }

    public DeviceRecord getDescriptor() {
        return descriptor;
    }

    public Device getCachedDevice() {
        try {
            return getDeviceNow();
        } catch (NoSuchDevice noSuchDevice) {
            return null;
        }
    }
}
