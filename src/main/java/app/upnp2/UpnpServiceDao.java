/*
 * Base for clients of one UPnP service type, resolving a DeviceRecord to a cling device by using
 * the record's name as a UDN. findDevice and getServiceFor only look in the registry and fail at
 * once. getDevice and getService(DeviceRecord) instead search and poll for the device for up to
 * about ten seconds. Either path ends in getService(Device), which picks the service matching the
 * subclass's getServiceType(). getDevice and findDevice are synchronized on the instance, so a
 * slow getDevice holds up findDevice.
 */
package app.upnp2;

import android.content.Context;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.message.header.UDNHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDN;

import app.ContentApplication;
import app.media.DeviceRecord;
import app.upnp4.DescriptorSettings;
import app.upnp5.UpnpUtils;
import app.util.Logger2;
import app.util.ThreadUtils;

public abstract class UpnpServiceDao implements UpnpDao {
    private static final String TAG =  Logger2.tagFor(UpnpServiceDao.class);
    private static final boolean DEBUG =  ContentApplication.assertionsEnabled();

    protected final Context context;
    protected AndroidUpnpService upnpService;

    public UpnpServiceDao(Context context, AndroidUpnpService upnpService) {
        if(DEBUG) Logger2.info(TAG, "UpnpServiceDaoImpl - constructor");
        this.context = context;
        this.upnpService = upnpService;
    }

    @Override
    public boolean isAvailable(DeviceRecord descriptor) {
        return UpnpUtils.isDeviceInfoRegistered(this.upnpService, descriptor);
    }

    /** gets the UPnP service. */
    @Override
    public AndroidUpnpService getUpnpService() {
        return upnpService;
    }

    @Override
    public synchronized Device getDevice(final DeviceRecord record) throws NoSuchDevice {
        UDN udn = new UDN(record.getName());
        Device result = upnpService.getRegistry().getDevice(udn, false);
        if(result != null) {
            return result;
        }
        ThreadUtils.assertNotMainThread();
        // Subclass hook, called once per slow lookup before waiting starts.
        onDeviceNotFound(record);

        if(DEBUG) Logger2.info(TAG, "Waiting for UPnP device to be registered");

        final UDNHeader header = new UDNHeader(udn);
        // refresh or ping the device's descriptor in the background while the registry is polled below
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                if(DescriptorSettings.isUpnpEnabledForApp()) {
                    UpnpUtils.refreshDescriptor(upnpService, record.getName());
                } else {
                    UpnpUtils.pingDescriptor(ContentApplication.getAppContext(), record.getName());

                }
            }
        });

        // poll the registry once a second for up to ten tries, searching and pinging along the way
        int i = 0;
        // Tries 0 and 7 search by UDN and tries 1 and 5 by service type. For example, a device
        // that registers 2.5 seconds in is seen on the third recheck, leaving i at 3.
        while(result == null && i < 10) {
            if (i == 0) {
                UpnpUtils.searchDevice(upnpService, header);
            } else if(i == 1) {
                // search by service type
                upnpService.getControlPoint().search(getServiceTypeHeader());
            } else if(i == 4) {
                ThreadUtils.executeBackground(new Runnable() {
                    @Override
                    public void run() {
                        UpnpUtils.pingDescriptor(ContentApplication.getAppContext(), record.getName());
                    }
                });
            } else if(i == 5) {
                // search by service type
                upnpService.getControlPoint().search(getServiceTypeHeader());
            } else if(i == 7) {
                UpnpUtils.searchDevice(upnpService, header);
            }
            ThreadUtils.sleepQuietly(1000);

            result = upnpService.getRegistry().getDevice(udn, false);
            ++i;
        }

        if(result == null) {
            throw new NoSuchDevice(udn.getIdentifierString());
        }

        return result;
    }

    /**
     * Uses the waiting getDevice, unlike getServiceFor, which fails at once when the registry
     * lacks the device.
     */
    public Service getService(DeviceRecord descriptor) throws NoSuchDevice, NoSuchService {
        return getService(getDevice(descriptor));
    }

    protected void onDeviceNotFound(DeviceRecord descriptor) {
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Immediate lookup with no search or wait; subclasses may add a cache, as DeviceServiceBase
     * does.
     */
    public synchronized Device findDevice(DeviceRecord descriptor) throws NoSuchDevice {
        UDN udn = new UDN(descriptor.getName());
        Device result;
        result = upnpService.getRegistry().getDevice(udn, false);
        if (result == null) {
            throw new NoSuchDevice(udn.getIdentifierString());
        }

        return result;
    }

    public Service getServiceFor(DeviceRecord descriptor) throws NoSuchDevice, NoSuchService {
        return getService(findDevice(descriptor));
    }

    public Service getService(Device device) throws NoSuchService {
        // The service is chosen by the subclass's getServiceType(); a device without it gives
        // NoSuchService.
        Service service = device.findService(getServiceType());
        if (service == null) {
            throw new NoSuchService();
        }

        return service;
    }
}
