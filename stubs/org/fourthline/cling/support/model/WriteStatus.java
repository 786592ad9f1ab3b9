// Stand-in for org.fourthline.cling.support.model.WriteStatus: written for this app from its calls.
package org.fourthline.cling.support.model;

/** upnp:writeStatus of a DIDL-Lite object. */
public enum WriteStatus {
    WRITABLE, PROTECTED, NOT_WRITABLE, UNKNOWN, MIXED
}
