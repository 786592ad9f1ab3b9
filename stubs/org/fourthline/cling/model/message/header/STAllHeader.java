// Stand-in for org.fourthline.cling.model.message.header.STAllHeader: written for this app from its calls.
package org.fourthline.cling.model.message.header;

/** The search target for all devices and services, ssdp:all. */
public class STAllHeader extends UpnpHeader<String> {
    public STAllHeader() {
        setValue("ssdp:all");
    }

    @Override
    public String getString() {
        return getValue();
    }
}
