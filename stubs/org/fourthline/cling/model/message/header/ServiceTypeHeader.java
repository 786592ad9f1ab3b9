// Stand-in for org.fourthline.cling.model.message.header.ServiceTypeHeader: written for this app from its calls.
package org.fourthline.cling.model.message.header;

import org.fourthline.cling.model.types.ServiceType;

/** A search target or notification type naming a service type. */
public class ServiceTypeHeader extends UpnpHeader<ServiceType> {
    public ServiceTypeHeader(ServiceType value) {
        setValue(value);
    }

    @Override
    public String getString() {
        return getValue().toString();
    }
}
