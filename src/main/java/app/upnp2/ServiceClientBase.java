/*
 * Fixes the service type and search header to ConnectionManager for subclasses of
 * DeviceServiceBase, such as ConnectionManagerClient. Those subclasses therefore resolve that
 * service when they look up their descriptor.
 */
package app.upnp2;

import android.content.Context;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.message.header.ServiceTypeHeader;
import org.fourthline.cling.model.types.ServiceType;

import app.media.DeviceRecord;
import app.upnp5.UpnpUtils;

public abstract class ServiceClientBase extends DeviceServiceBase {

    public ServiceClientBase(Context context, AndroidUpnpService service, DeviceRecord deviceInfo) {
        super(context, service, deviceInfo);
    }

    @Override
    public ServiceTypeHeader getServiceTypeHeader() {
        return UpnpUtils.CONNECTION_MANAGER_HEADER;
    }

    @Override
    public ServiceType getServiceType() {
        return UpnpUtils.CONNECTION_MANAGER_TYPE;
    }
}
