package app.billing;

import java.util.List;

/**
 * Holds the details object and list exactly as passed; the list is neither copied nor wrapped.
 */
public final class DetailsResult {

    private final List purchases;
    private final com.android.billingclient.api.d_2 details;

    public DetailsResult(com.android.billingclient.api.d_2 details,
                         List purchases) {
        this.purchases = purchases;
        this.details = details;
    }

    public final com.android.billingclient.api.d_2 getDetails() {
        return details;
    }

    public final List getPurchases() {
        return purchases;
    }
}
