package app.billing;

/**
 * Receives the answer to a SKU details query: the store's result and the details list (null on failure).
 */
public interface PurchaseUpdateListener extends ProductDetailsListener {
}
