// Stand-in for org.fourthline.cling.model.types.UDADeviceType: written for this app from its calls.
package org.fourthline.cling.model.types;

/** A device type in the UPnP Forum's namespace, schemas-upnp-org. */
public class UDADeviceType extends DeviceType {
    public static final String NAMESPACE = "schemas-upnp-org";

    public UDADeviceType(String type, int version) {
        super(NAMESPACE, type, version);
    }
}
