// Stand-in for org.fourthline.cling.model.message.header.DeviceTypeHeader: written for this app from its calls.
package org.fourthline.cling.model.message.header;

import org.fourthline.cling.model.types.DeviceType;

/** A search target or notification type naming a device type. */
public class DeviceTypeHeader extends UpnpHeader<DeviceType> {
    public DeviceTypeHeader(DeviceType value) {
        setValue(value);
    }

    @Override
    public String getString() {
        return getValue().toString();
    }
}
