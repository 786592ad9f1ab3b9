// Stand-in for org.fourthline.cling.model.types.UDAServiceType: written for this app from its calls.
package org.fourthline.cling.model.types;

/** A service type in the UPnP Forum's namespace, schemas-upnp-org. */
public class UDAServiceType extends ServiceType {
    public static final String NAMESPACE = "schemas-upnp-org";

    public UDAServiceType(String type, int version) {
        super(NAMESPACE, type, version);
    }
}
