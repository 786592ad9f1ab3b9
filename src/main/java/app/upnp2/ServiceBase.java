/*
 * Holds the Android context, the UPnP service and the device record that a service wrapper works
 * with, and exposes them through getters. It can also check whether a given device record is
 * registered with that UPnP service.
 */
package app.upnp2;

import android.content.Context;

import org.fourthline.cling.android.AndroidUpnpService;

import app.media.DeviceRecord;
import app.upnp5.UpnpUtils;

public abstract class ServiceBase {
    private final AndroidUpnpService service;
    private final Context context;
    private final DeviceRecord deviceInfo;

    public ServiceBase(Context context, AndroidUpnpService service, final DeviceRecord deviceSpec) {
        this.context = context;
        this.service = service;
        this.deviceInfo = deviceSpec;
    }

    public AndroidUpnpService getService() {
        return this.service;
    }

    public Context getContext() {
        return this.context;
    }

    public DeviceRecord getDeviceInfo() {
        return deviceInfo;
    }

    public boolean isDeviceCompatible(DeviceRecord deviceInfo) {
        // Checks the record passed in, not the one stored in this object.
        return UpnpUtils.isDeviceInfoRegistered(this.service, deviceInfo);
    }
}
