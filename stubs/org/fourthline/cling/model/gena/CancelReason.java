// Stand-in for org.fourthline.cling.model.gena.CancelReason: written for this app from its calls.
package org.fourthline.cling.model.gena;

/** Why a subscription ended. */
public enum CancelReason {
    RENEWAL_FAILED, DEVICE_WAS_REMOVED, UNSUBSCRIBE_FAILED, EXPIRED
}
