// Stand-in for org.fourthline.cling.model.message.header.UDNHeader: written for this app from its calls.
package org.fourthline.cling.model.message.header;

import org.fourthline.cling.model.types.UDN;

/** A search target naming one device, uuid:ID. */
public class UDNHeader extends UpnpHeader<UDN> {
    public UDNHeader(UDN value) {
        setValue(value);
    }

    @Override
    public String getString() {
        return getValue().toString();
    }
}
