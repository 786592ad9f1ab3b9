/*
 * Pairs a Play Billing BillingResult with a raw list of purchases so both travel as one value; the
 * constructor stores each as given and the getters return them unchanged.
 */
package app.billing;

import java.util.List;

public final class DetailsResult {

    private final List purchases;
    private final com.android.billingclient.api.BillingResult details;

    public DetailsResult(com.android.billingclient.api.BillingResult details,
                         List purchases) {
        this.purchases = purchases;
        this.details = details;
    }

    public final com.android.billingclient.api.BillingResult getDetails() {
        return details;
    }

    public final List getPurchases() {
        return purchases;
    }
}
