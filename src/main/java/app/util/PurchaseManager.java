/*
 * Tracks premium entitlements per product id from billing purchases. Query results reach
 * refreshPurchases on a background task and are applied per SKU: verified purchased ones become
 * entitled and are acknowledged on the main thread, pending ones go into pendingIds, and other
 * states clear the cached entry. Entitlements are cached in a concurrent map and mirrored into a
 * string set in the default preferences, which isEntitled falls back on when the cache has no
 * answer. requestPurchaseUpdate throttles queries with an inFlight flag. scheduleRefresh queries
 * again while anything is unresolved. hasAccess also considers a stored expiry timestamp.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.evdelin.activity.InAppPurchaseActivity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import app.ads.AdManager;
import app.ContentApplication;

/**
 * Central authority for premium entitlements.
 */
public abstract class PurchaseManager {

    private static final String tag = Logger2.getTag(PurchaseManager.class);

    /**
     * Preference key for the persisted set of entitled product ids. setEntitlement writes it and
     * isEntitled reads it as a fallback.
     */
    public static String entitlementsKey = "AEX01Z0HRA5492FG.3";
    /**
     * Preference key for the expiry timestamp in milliseconds, where -1 means none.
     */
    public static String expiryKey = "AEX01Z0HRA5492FG.4";

    /**
     * Cached copy of the stored expiry. It stays null until getExpiryTime first loads it and is
     * accessed only inside the synchronized accessors.
     */
    private static Long expiryTime = null;
    public static volatile boolean initialized = false;

    // Entitlement cache per product.
    private static final Map entitlements = new ConcurrentHashMap(1);

    /**
     * Latest Purchase per SKU. refreshPurchases clears it and applyPurchaseForSku refills it, so
     * it holds only the most recent query result.
     */
    private static final Map purchases = new ConcurrentHashMap();

    /**
     * Ids whose purchase reported getPurchaseState() == 2. refreshPurchases skips them when it fills in default
     * false entries.
     */
    private static final Set pendingIds = new CopyOnWriteArraySet();

    /**
     * Entitled ids whose purchase reported isAcknowledged() false. scheduleRefresh keeps polling while any
     * remain.
     */
    private static final Set unacknowledgedIds = new CopyOnWriteArraySet();

    /**
     * Lazily built list of the premium, standard and pro product ids. refreshPurchases uses it to
     * fill in default false entries.
     */
    private static volatile CopyOnWriteArrayList productIds = null;

    /**
     * Loads the stored value once, then expires it lazily. For example, a stored 1000 read at time
     * 2000 resets both the cache and the preference to -1 and returns -1. Negative values are
     * returned unchanged.
     */
    public static synchronized long getExpiryTime() {
        if (expiryTime == null) {
            expiryTime = PreferenceManager.getDefaultSharedPreferences(ContentApplication.getAppContext()).getLong(expiryKey, -1);
        }
        if (expiryTime >= 0L) {
            if (System.currentTimeMillis() > expiryTime) {
                setExpiryTime(-1L);
            }
        }
        return expiryTime;
    }

    /**
     * The preference is written through apply() and so is saved asynchronously, while the cached
     * field changes at once.
     */
    public static synchronized void setExpiryTime(long time) {
        PreferenceManager.getDefaultSharedPreferences(ContentApplication.getAppContext())
                .edit().putLong(expiryKey, time).apply();
        expiryTime = time;
    }

    /**
     * Null means nothing is cached for the id, which isEntitled treats differently from a cached
     * false.
     */
    public static Boolean getEntitlement(String id) {
        return (Boolean) entitlements.get(id);
    }

    /**
     * Returns whether an entry existed, so callers learn whether the cache changed. A cached false
     * also counts and is removed.
     */
    public static boolean clearEntitlement(String id) {
        Boolean existingEntitlement = (Boolean) entitlements.get(id);
        if (existingEntitlement == null) {
            return false;
        } else {
            entitlements.remove(id);
            return true;
        }
    }

    /**
     * The list is fully built before being assigned to the volatile field, so readers see either
     * null or all three ids.
     */
    private static List getProductIds() {
        if (productIds == null) {
            synchronized (PurchaseManager.class) {
                final CopyOnWriteArrayList ids =
                        new CopyOnWriteArrayList();
                ids.add(ContentApplication.getPremiumPackage());
                ids.add(ContentApplication.getStdPackage());
                ids.add(ContentApplication.getProPackage());
                productIds = ids;
            }
        }

        return productIds;
    }

    /**
     * Removes the id from unacknowledgedIds, which stops scheduleRefresh from polling for it. The
     * cached entitlement is left as it is.
     */
    public static void clearNewPurchase(String id) {
        unacknowledgedIds.remove(id);
    }

    public static Purchase getPurchase(String id) {
        return (Purchase) purchases.get(id);
    }

    /**
     * Applies the purchase to each of its SKUs and returns true if any SKU reported a change. For
     * example, a two-SKU purchase where only one SKU becomes newly entitled returns true.
     */
    public static boolean applyPurchase(final Purchase purchase) {
        boolean newPurchase, result = false;
        List<String> skus = purchase.getSkus();
        for (String sku : skus) {
            newPurchase = applyPurchaseForSku(purchase, sku);
            if (newPurchase) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Stores the purchase even when verification fails, then updates the cached entitlement by
     * purchase state. Returns true when the cache entry changed or was removed.
     */
    public static boolean applyPurchaseForSku(final Purchase purchase, String id) {
        boolean addEntitlement, result = true;

        purchases.put(id, purchase);

        // Purchase state: 1 = purchased, 2 = pending
        if (purchase.getPurchaseState() == 1) {
            // Only purchased-state purchases are verified. A failed check stores false instead of
            // clearing the entry.
            addEntitlement = verifyPurchase(purchase);

            if (addEntitlement) {
                result = setEntitlement(id, true);
                if (purchase.isAcknowledged()) {
                    unacknowledgedIds.remove(id);
                } else {
                    // The id stays in unacknowledgedIds until a later query reports the purchase
                    // acknowledged, which keeps scheduleRefresh polling. The acknowledge call is
                    // posted to the main thread.
                    unacknowledgedIds.add(id);
                    ThreadUtils.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            BillingManager.getInstance().acknowledge(purchase);
                        }
                    });
                }
            } else {
                addEntitlement = setEntitlement(id, false);
                if (!addEntitlement) {
                    result = false;
                }
            }
            // A purchased state, verified or not, ends any pending mark.
            pendingIds.remove(id);
        } else if (purchase.getPurchaseState() == 2) {
            // A pending purchase loses its cached entitlement and is marked pending.
            // refreshPurchases then writes no default false for it, so isEntitled finds no cached
            // value.
            result = clearEntitlement(id);
            pendingIds.add(id);
        } else {
            // Any other state also clears the entry but is not treated as pending.
            result = clearEntitlement(id);
            pendingIds.remove(id);
        }

        return result;
    }

    public static boolean isPending(String id) {
        return pendingIds.contains(id);
    }

    /**
     * True while isPurchaseFlowEnabled returns true or a positive expiry time is stored. Calling
     * getExpiryTime may reset an expiry that has passed.
     */
    public static boolean hasAccess() {
        return isPurchaseFlowEnabled() || (getExpiryTime() > 0L);
    }

    /**
     * Answers in three tiers: the cached value, then a second cache lookup after requesting a
     * purchase query when billing is ready, then the persisted id set. Query results are applied
     * on a background task, so the second lookup reads only what earlier applies have cached.
     */
    public static boolean isEntitled(String id) {
        Boolean entitlement = getEntitlement(id);
        if (entitlement != null) return entitlement;

        if (BillingManager.getInstance().isReady()) {
            requestPurchaseUpdate();
            entitlement = getEntitlement(id);
            if (entitlement != null) return entitlement;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ContentApplication.getAppContext());
        Set oldList = preferences.getStringSet(entitlementsKey, null);

        // With no persisted set at all, the answer is false.
        if (oldList == null) return false;

        return oldList.contains(id);
    }

    /**
     * Calls isEntitled, which may start a purchase query. Each purchase appends ",orderId:acknowledged:state", so the
     * first one follows a double comma.
     */
    public static String describeState() {
        StringBuilder sb = new StringBuilder();
        sb.append("lp=").append(isEntitled(ContentApplication.getPremiumPackage())).append(",");
        sb.append("sp=").append(isEntitled(ContentApplication.getStdPackage())).append(",");
        // The live view of the concurrent map is weakly consistent, so purchases added during the
        // loop may or may not appear.
        for (Iterator i = purchases.values().iterator(); i.hasNext();) {
            Purchase p = (Purchase)i.next();
            sb.append(",").append(p.getOrderId()).append(":").append(p.isAcknowledged()).append(":").append(p.getPurchaseState());
        }
        return sb.toString();
    }

    /**
     * Assembles an encoded key from several constant parts, decodes it with SignatureHasher, and
     * checks the purchase's original JSON against its signature. Any throwable, including a decode
     * failure, is logged and yields false.
     */
    private static boolean verifySignature(Purchase purchase) {
        boolean result = false;
        try {
            String fullKey = SignatureHasher.getInstance().decodeString(EncryptionHelper.primaryCode + 7 + EncryptionHelper.secondaryCode + KeyFragment.encodedValue + ContentUtils.encodedLabel + KeyTokens.tokenFirst + KeyTokens.tokenSecond + ContentUtils.offsetId(7906));
            result = PurchaseVerifier.verify(fullKey, purchase.getOriginalJson(), purchase.getSignature());
        } catch (Throwable throwable) {
            Logger2.logException(tag, throwable);
        }
        return result;
    }

    /**
     * Logs a coded error when verification fails, and otherwise passes the result through.
     */
    private static boolean verifyPurchase(Purchase purchase) {
        boolean verified = verifySignature(purchase);
        if (!verified) {
            Logger2.logError(tag, "BU[303]");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Rebuilds the purchase map from a full query result, then writes false for known ids that
     * have no entry and are not pending. For example, with an empty cache and one verified premium
     * purchase, premium becomes true and standard and pro become false. Entitlements for ids
     * missing from the list are kept, not cleared.
     */
    public static void refreshPurchases(final List purchases) {
        // Clearing first means a purchase missing from this result no longer shows up in
        // getPurchase or describeState.
        PurchaseManager.purchases.clear();
        boolean applied = false;
        for (Iterator iterator = purchases.iterator(); iterator.hasNext();) {
            Purchase purchase = (Purchase) iterator.next();
            boolean newPurchase = applyPurchase(purchase);
            if (newPurchase) applied = true;
        }
        if (PurchaseManager.entitlements.size() == 0 || applied) {
            for (Iterator iterator = getProductIds().iterator(); iterator.hasNext();) {
                String sku = (String) iterator.next();
                if (!PurchaseManager.entitlements.containsKey(sku) && !pendingIds.contains(sku)) {
                    PurchaseManager.entitlements.put(sku, false);
                }
            }
        }
    }

    /**
     * A null list leaves all state unchanged. Otherwise the list is applied on a background task
     * via executeBackground.
     */
    private static final BillingManager.PurchasesCallback resultCallback = new BillingManager.PurchasesCallback() {
        @Override
        public void onPurchases(final List purchases, int responseCode) {
            if (purchases == null) {
                return;
            }
            ThreadUtils.executeBackground(new Runnable() {
                @Override
                public void run() {
                    refreshPurchases(purchases);
                }
            });
        }
    };

    /**
     * Queries again only while something is unresolved: a pending id, an unacknowledged id, or an
     * empty cache. If billing is still connecting it requests at once. Otherwise it waits 5
     * seconds and checks the condition again, so state resolved in the meantime skips the query.
     */
    public static void scheduleRefresh() {
        if (pendingIds.size() > 0 || unacknowledgedIds.size() > 0 || entitlements.size() == 0) {
            if (BillingManager.getInstance().isConnecting()) {
                requestPurchaseUpdate();
            } else {
                ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingIds.size() > 0 || unacknowledgedIds.size() > 0 || entitlements.size() == 0) {
                            requestPurchaseUpdate();
                        }
                    }
                }, 5000);
            }
        }
    }

    /**
     * Sequence number passed to queryPurchases, taken on every call including calls dropped by the
     * inFlight check.
     */
    private static int requestCount = 0;

    /**
     * Cleared only by the timer that requestPurchaseUpdate schedules, never by the result
     * callback. This limits queries to one per 10-second window.
     */
    public static volatile boolean inFlight = false;

    /**
     * Queries always start on the main thread, either directly or by posting there.
     */
    public static void requestPurchaseUpdate() {
        int myRequestCount = requestCount++;
        if (inFlight) return;
        try {
            inFlight = true;
            if (ThreadUtils.isMainThread()) {
                BillingManager.getInstance().queryPurchases(resultCallback, myRequestCount);
            } else {
                ThreadUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        BillingManager.getInstance().queryPurchases(resultCallback, myRequestCount);
                    }
                });
            }

        } finally {
            // The early return sits before the try, so this reset timer is scheduled only by a
            // call that set inFlight. It still runs if starting the query throws.
            ThreadUtils.scheduleDelayed(new Runnable() {
                @Override
                public void run() {
                    inFlight = false;
                }
            }, 10000);
        }
    }

    /**
     * Does nothing in car mode and resets the ad budget before starting the purchase activity.
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it, and REORDER_TO_FRONT brings an
     * existing instance forward instead of creating another.
     */
    public static void showPurchaseScreen(Context context) {
        if (AndroidUtils.isCarMode(context)) return;

        AdManager.resetBudget();

        Intent intent = new Intent(context, InAppPurchaseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static boolean isPurchaseFlowEnabled() {
        return true;
    }

    public static boolean isFeatureEnabled() {
        return true;
    }

    /**
     * Returns false without writing when the cached value already equals the new one, so callers
     * can detect changes. Otherwise it updates the cache and mirrors the change into the persisted
     * id set.
     */
    public static boolean setEntitlement(String id, boolean entitled) {
        Boolean existingEntitlement = (Boolean) entitlements.get(id);
        if (existingEntitlement != null && existingEntitlement == entitled) return false;
        entitlements.put(id, entitled);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ContentApplication.getAppContext());
        Set entitlements = preferences.getStringSet(entitlementsKey, new HashSet());
        if (entitled) {
            if (!entitlements.contains(id)) {
                // The set returned by getStringSet must not be modified in place, so a copy is
                // edited and written back.
                entitlements = new HashSet(entitlements);
                entitlements.add(id);
                preferences.edit().putStringSet(entitlementsKey, entitlements).apply();
            }
        } else {
            if (entitlements.contains(id)) {
                entitlements = new HashSet(entitlements);
                entitlements.remove(id);
                preferences.edit().putStringSet(entitlementsKey, entitlements).apply();
            }
        }
        return true;
    }
}
