// Stand-in for org.fourthline.cling.support.model.DIDLAttribute: written for this app from its calls.
package org.fourthline.cling.support.model;

/** The value of an attribute of a DIDL-Lite property element (e.g. dlna:profileID). */
public class DIDLAttribute {
    private final String value;

    /**
     * Cling's DIDLAttribute constructor also takes a namespace URI and a prefix before the value.
     */
    public DIDLAttribute(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
