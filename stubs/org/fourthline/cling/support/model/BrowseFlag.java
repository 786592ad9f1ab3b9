// Stand-in for org.fourthline.cling.support.model.BrowseFlag: written for this app from its calls.
package org.fourthline.cling.support.model;

/** The BrowseFlag argument of ContentDirectory Browse. */
public enum BrowseFlag {
    METADATA("BrowseMetadata"), DIRECT_CHILDREN("BrowseDirectChildren");

    private final String protocolString;

    BrowseFlag(String protocolString) {
        this.protocolString = protocolString;
    }

    @Override
    public String toString() {
        return protocolString;
    }
}
