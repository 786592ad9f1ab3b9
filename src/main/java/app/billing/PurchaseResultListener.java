/*
 * A single-method callback: an implementation gets the BillingResult and the raw purchase list
 * together in one call.
 */
package app.billing;

import java.util.List;

/**
 * Receives the outcome of a billing flow: the store's result and the purchases it reports (null when none).
 */
public interface PurchaseResultListener {
    void onPurchaseResult(com.android.billingclient.api.BillingResult resultData, List purchases);
}
