// Stand-in for org.fourthline.cling.support.model.DIDLAttribute: written for this app from its calls.
package org.fourthline.cling.support.model;

/** The value of an attribute of a DIDL-Lite property element, with its namespace. */
public class DIDLAttribute {
    private final String namespaceURI;
    private final String prefix;
    private final String value;

    public DIDLAttribute(String namespaceURI, String prefix, String value) {
        this.namespaceURI = namespaceURI;
        this.prefix = prefix;
        this.value = value;
    }

    /** getValue */
    public String a() {
        return value;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public String toString() {
        return value;
    }
}
