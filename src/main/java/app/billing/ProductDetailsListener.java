/*
 * Callback that receives a BillingResult together with an untyped result list.
 */
package app.billing;

import java.util.List;

public interface ProductDetailsListener {
    public void onResult(com.android.billingclient.api.BillingResult details,
                         List list);
}
