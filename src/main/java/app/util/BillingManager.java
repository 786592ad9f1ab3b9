/*
 * Wraps one BillingClient in a process-wide singleton and sends every store request through
 * execute. execute runs a request at once when the client is ready; otherwise it queues the
 * request and starts a single connection attempt. onBillingSetupFinished drains that queue and
 * hands each request the setup result, so each request decides whether to answer with a failure.
 * Purchase updates go to PurchaseManager first and then to the registered listener. The last
 * purchase list and the SKU details are cached in fields that the getters and dumpBillingInfo
 * read.
 */
package app.util;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.ContentApplication;
import app.billing.PurchaseResultListener;
import app.billing.PurchaseUpdateListener;

/**
 * The app's side of the Play billing client: one connection, the SKU details of the product ids, the purchase list,
 * acknowledgement and the purchase flow. Where no store app is installed the client cannot connect: every request
 * then answers with that result, no details and no purchases, so the app stays unpaid.
 */
public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = Logger2.getTag(BillingManager.class);
    /**
     * Created lazily by the synchronized getInstance with the application context, so every caller
     * shares one client.
     */
    private static BillingManager instance;
    /** The last purchase list the store gave; null until one was given. */
    private static volatile List purchases;

    private final BillingClient client;
    /**
     * Keyed by SKU id and only ever added to, never cleared: a later query overwrites entries with
     * the same id and keeps the rest.
     */
    private final Map<String, SkuDetails> skuDetails = new ConcurrentHashMap<>();
    /**
     * Requests waiting for a connection; this list is touched only while holding this object's
     * lock.
     */
    private final List<Request> waiting = new ArrayList<>();
    /**
     * Set when a connection attempt starts and cleared when setup finishes or the service
     * disconnects. While it is set, execute calls only queue their request instead of starting
     * another connection.
     */
    private volatile boolean connecting;
    /**
     * Read only by dumpBillingInfo.
     */
    private volatile BillingResult lastSetupResult;
    private volatile IntStringCallback errorCallback;
    private volatile PurchaseResultListener purchaseListener;

    /**
     * Receives the merged list or null, with the in-app query's code, or the setup code when the
     * connection failed.
     */
    public interface PurchasesCallback {
        void onPurchases(List purchases, int responseCode);
    }

    /** A request that runs once a connection is tried: with OK when connected, else with the setup's result. */
    private interface Request {
        void run(BillingResult connection);
    }

    /**
     * Synchronized so that two concurrent first calls cannot build two clients.
     */
    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager(ContentApplication.getAppContext());
        }
        return instance;
    }

    /**
     * setListener makes this object receive every purchase update through onPurchasesUpdated.
     */
    private BillingManager(Context context) {
        client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    public boolean isReady() {
        return client.isReady();
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Example: two calls arrive before any connection exists. The first queues its request and
     * starts the connection; the second only queues. Both later run in onBillingSetupFinished with
     * the setup result.
     */
    private void execute(Request request) {
        synchronized (this) {
            if (!client.isReady()) {
                waiting.add(request);
                if (!connecting) {
                    connecting = true;
                    client.startConnection(this);
                }
                return;
            }
        }
        // Runs after the lock is released, so the lock is never held during store calls or
        // callbacks. The OK result built here stands for the connection that already exists.
        request.run(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build());
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        List<Request> requests;
        // The queue is copied and cleared under the lock. Requests can then run without the lock,
        // and can call execute again without changing the list being iterated.
        synchronized (this) {
            connecting = false;
            lastSetupResult = result;
            requests = new ArrayList<>(waiting);
            waiting.clear();
        }
        // A failure is logged and reported here, but the requests below still run, each receiving
        // the failing result.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Logger2.warn(TAG, "billing setup: " + describeResponseCode(result.getResponseCode()));
            IntStringCallback callback = errorCallback;
            if (callback != null) {
                callback.onResult(result.getResponseCode(), describeResponseCode(result.getResponseCode()));
            }
        }
        for (Request request : requests) {
            request.run(result);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only the flag is reset; the next execute call that finds the client not ready starts a
        // new connection.
        connecting = false;
    }

    /**
     * A purchase the store reports is applied (verified) by PurchaseManager before the listener hears of it.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
        // Purchases are applied only for an OK result with a list. The listener hears every
        // result, including cancels and the null-list failures sent by launchBillingFlow.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                PurchaseManager.applyPurchase(purchase);
            }
        }
        // Copied to a local so that a concurrent setter cannot null it between the check and the
        // call.
        PurchaseResultListener listener = purchaseListener;
        if (listener != null) {
            listener.onPurchaseResult(result, list);
        }
    }

    public void setErrorCallback(IntStringCallback callback) {
        errorCallback = callback;
    }

    public void setPurchaseListener(PurchaseResultListener listener) {
        purchaseListener = listener;
    }

    /**
     * Null until querySkuDetails has cached that id.
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /** Null when no list was ever given, else the last one (empty when nothing is bought). */
    public static List getPurchases() {
        return purchases;
    }

    public void queryPurchases(final PurchasesCallback callback) {
        // Passes 0 as the request count, which appears only in the debug log line.
        queryPurchases(callback, 0);
    }

    /**
     * One-time products and subscriptions together; a null list with the result's code when the store can't answer.
     */
    public void queryPurchases(final PurchasesCallback callback, final int requestCount) {
        execute(new Request() {
            @Override
            public void run(BillingResult connection) {
                if (connection.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    callback.onPurchases(null, connection.getResponseCode());
                    return;
                }
                Purchase.PurchasesResult inApp = client.queryPurchases(BillingClient.SkuType.INAPP);
                Purchase.PurchasesResult subs = client.queryPurchases(BillingClient.SkuType.SUBS);
                // Only the in-app result decides success. The subscription list is added whenever
                // it is present, whatever its code.
                if (inApp.getResponseCode() != BillingClient.BillingResponseCode.OK || inApp.getPurchasesList() == null) {
                    callback.onPurchases(null, inApp.getResponseCode());
                    return;
                }
                List<Purchase> list = new ArrayList<>(inApp.getPurchasesList());
                if (subs.getPurchasesList() != null) {
                    list.addAll(subs.getPurchasesList());
                }
                Logger2.debug(TAG, "queryPurchases #" + requestCount + ": " + list.size());
                // Stored in the static field before the callback runs, so getPurchases already
                // returns this list inside the callback.
                purchases = list;
                callback.onPurchases(list, inApp.getResponseCode());
            }
        });
    }

    /**
     * Details of the one-time products (premium, pro), then of the subscription (standard); each answer is cached
     * for getSkuDetails. The listener gets the first failing result with a null list, else all details.
     */
    public void querySkuDetails(final PurchaseUpdateListener listener) {
        execute(new Request() {
            @Override
            public void run(BillingResult connection) {
                if (connection.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onResult(connection, null);
                    return;
                }
                // The subscription query is chained inside the in-app callback, so it starts only
                // after the in-app query returned OK.
                client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP)
                        .setSkusList(Arrays.asList(ContentApplication.getPremiumPackage(), ContentApplication.getProPackage())).build(),
                        (inAppResult, inAppList) -> {
                    if (inAppResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        listener.onResult(inAppResult, null);
                        return;
                    }
                    client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS)
                            .setSkusList(Arrays.asList(ContentApplication.getStdPackage())).build(), (subsResult, subsList) -> {
                        // An in-app failure returns before anything is cached. A subscription
                        // failure still caches the in-app details and reports subsResult together
                        // with them.
                        List<SkuDetails> all = new ArrayList<>();
                        if (inAppList != null) all.addAll(inAppList);
                        if (subsList != null) all.addAll(subsList);
                        for (SkuDetails details : all) {
                            skuDetails.put(details.getSku(), details);
                        }
                        listener.onResult(subsResult, all);
                    });
                });
            }
        });
    }

    /** A flow that can't start is reported to the purchase listener like a finished one. */
    public void launchBillingFlow(final Activity activity, final SkuDetails details) {
        execute(new Request() {
            @Override
            public void run(BillingResult connection) {
                // Starts as the setup result, so a failed connection is reported without launching
                // the flow.
                BillingResult result = connection;
                if (connection.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
                }
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // Failures take the same path as store updates. Because the list is null,
                    // nothing is applied, but the purchase listener is still notified.
                    onPurchasesUpdated(result, null);
                }
            }
        });
    }

    public void acknowledge(final Purchase purchase) {
        execute(new Request() {
            @Override
            public void run(BillingResult connection) {
                // Without a connection the acknowledgement is dropped; otherwise its result is
                // only logged.
                if (connection.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                        result -> Logger2.info(TAG, "acknowledge " + purchase.getOrderId() + ": " + describeResponseCode(result.getResponseCode())));
            }
        });
    }

    /** Connection state, the last setup result, the cached details and purchases, as text. */
    public void dumpBillingInfo(IntStringCallback callback) {
        // Read once into a local so that the text and the code below come from the same result.
        BillingResult setup = lastSetupResult;
        StringBuilder sb = new StringBuilder("ready=").append(client.isReady())
                .append(", state=").append(client.getConnectionState())
                .append(", connecting=").append(connecting)
                .append("\nsetup=").append(setup == null ? "none" : describeResponseCode(setup.getResponseCode()) + " " + setup.getDebugMessage())
                .append("\nskuDetails=").append(skuDetails.keySet())
                .append("\npurchases=").append(purchases);
        // Uses -1 as the code when no setup has finished yet.
        callback.onResult(setup == null ? -1 : setup.getResponseCode(), sb.toString());
    }

    /**
     * Any code not listed gets a generic text carrying the number; for example, 99 gives "Billing
     * error 99.".
     */
    public static String describeResponseCode(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: return "The store did not answer in time.";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return "This feature is not supported by the store on this device.";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "The store is disconnected.";
            case BillingClient.BillingResponseCode.OK: return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED: return "Canceled.";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return "The store is unavailable. Please check your network connection.";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "Billing is not available on this device.";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "This product is not available.";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return "The purchase request was invalid.";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "You already own this product.";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "You do not own this product.";
            default: return "Billing error " + responseCode + ".";
        }
    }
}
