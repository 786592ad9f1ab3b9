/*
 * Shows a premium-upgrade screen with up to three product rows, filled from the billing manager's
 * SKU details and purchase state, and starts the billing flow when a row's upgrade button is
 * tapped. onCreate registers the error and purchase listeners, adds the rows and calls
 * reloadPurchases. That queries SKU details, then purchases, then posts refreshAllRows to the main
 * thread, where refreshRow sets each row's texts, price, free-trial line and button. Purchase
 * results arrive through purchaseUpdateListener, which picks between a message dialog, a feedback
 * dialog and a fresh query. skuRows is read and written by background callbacks and the main
 * thread, so it is a concurrent map, and each row guards its SkuDetails with synchronized
 * accessors.
 */
package com.evdelin.activity;

import com.evdelin.app.upnpcast.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ContentApplication;
import app.ads.ToastHelper;
import app.billing.PurchaseResultListener;
import app.billing.PurchaseUpdateListener;
import app.dialog.DialogHelper;
import app.lifecycle.ThemedActivity;
import app.util.AndroidUtils;
import app.util.AnalyticsTracker;
import app.util.BillingManager;
import app.util.IntStringCallback;
import app.util.Logger2;
import app.util.PurchaseManager;
import app.util.ThreadUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InAppPurchaseActivity extends ThemedActivity {

    public static final String TAG = Logger2.makeTag(InAppPurchaseActivity.class);
    public static volatile long stateVersion = 2L;
    /**
     * Maps each shown SKU string to its ProductRow; addSkuRow uses the current size to pick the
     * next free layout slot, so rows must only be added through that method.
     */
    private final Map skuRows = new ConcurrentHashMap<>(1);
    private View loadingView;
    private View contentView;
    /**
     * Set only in debug mode, meaning assertions are on or the intent carries the boolean "debug"
     * extra; other methods test it for null to decide whether to show debug labels, buttons and
     * text.
     */
    private TextView debugInfoView;
    /**
     * Null until isSubscriptionSupported first asks PurchaseManager, then holds that answer for
     * the life of this instance.
     */
    private Boolean subscriptionsSupported = null;

    // IntStringCallback
    private final IntStringCallback messageListener = new IntStringCallback() {

        // Installed as the billing manager's error callback in onCreate; all work is posted to the
        // main thread, because updateDebugInfo asserts it runs there. The toast is skipped when no
        // active activity is returned, but the content and debug panel are still updated.
        @Override
        public void onResult(final int code, final String message) {

            ThreadUtils.postToMain(new Runnable() {
                @Override
                public void run() {
                    final androidx.fragment.app.FragmentActivity activity = AndroidUtils.getActiveActivity(InAppPurchaseActivity.this);
                    if (activity != null) {
                        ToastHelper.showText(activity, message);
                    }
                    // Leaves the loading state on an error too, so the spinner does not stay up.
                    showContent();
                    updateDebugInfo();
                }
            });
        }
    };

    // PurchasesUpdated listener
    private final PurchaseResultListener purchaseUpdateListener = new PurchaseResultListener(){

        // Called with the billing result after launchBillingFlow; non-OK codes return early, and
        // an OK result either opens the feedback dialog or, when a purchase is pending, shows a
        // message and queries again.
        @Override
        public void onPurchaseResult(com.android.billingclient.api.BillingResult resultData, List purchases) {

            int responseCode = resultData.getResponseCode();

            // ITEM_ALREADY_OWNED
            if (responseCode == 7) {
                // Rows are redrawn before the message so the owned product shows its owned or
                // active state behind the dialog.
                refreshAllRows();

                String message = "You have already upgraded to premium. Listen ad free and interruption free.";
                showMessageDelayed(message, false);
                return;

            }
            // not OK
            else if (responseCode != 0) {

                // ERROR and USER_CANCELED show no message
                if (responseCode != 6 && responseCode != 1) {
                    final String message = BillingManager.describeResponseCode(responseCode);
                    showMessageDelayed(message, false);
                }
                return;
            }

            // Becomes true only if some purchase in the list is pending; a null or empty list is
            // handled like a completed purchase and leads to the feedback dialog.
            boolean found = false;
            if (purchases != null) {

                for (Object object : purchases) {
                    Purchase purchase = (Purchase) object;
                    // PENDING
                    if (purchase.getPurchaseState() == 2) {
                        found = true;
                    }
                }
            }

            if (!found) {

                // Runs 100 ms later on the main thread and only while an active activity exists;
                // if showing the fragment throws, the rows are refreshed instead.
                ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        final androidx.fragment.app.FragmentActivity activity = AndroidUtils.getActiveActivity(InAppPurchaseActivity.this);
                        if (activity == null) return;

                        try {
                            FeedbackDialogFragment.show2(activity);
                        }
                        catch (Throwable e) {
                            refreshAllRows();
                        }
                    }
                }, 100);

                return;
            }

            // With a pending purchase, the message is shown and details and purchases are queried
            // again so the rows reflect the pending state.
            showMessageDelayed(getString(R.string.pending_purchase_message), false);
            refreshPurchaseState();
        }
    };

    public void consumeProduct(String sku) {
    }

    public void onConsumeLegacyPremiumClicked(View view) {

        consumeProduct(ContentApplication.getPremiumPackage());
    }

    /**
     * One product's SKU, title and description together with its row view. The view getters look
     * children up by id on each call, so all three row layouts must use the same child ids.
     * skuDetails is written from billing callbacks and read on the main thread, hence the
     * synchronized accessors.
     */
    private static class ProductRow {

        final String sku;
        final String title;
        final String description;
        final View itemView;
        private SkuDetails skuDetails;

        ProductRow(final String sku, final String title, final String description, final View itemView) {
            this.sku = sku;
            this.title = title;
            this.description = description;
            this.itemView = itemView;
        }

        TextView getDescriptionView() {
            return itemView.findViewById(R.id.description_text);
        }

        TextView getPriceView() {
            return itemView.findViewById(R.id.price_text);
        }

        synchronized SkuDetails getSkuDetails() {
            return skuDetails;
        }

        TextView getTitleView() {
            return itemView.findViewById(R.id.title_text);
        }

        Button getUpgradeButton() {
            return itemView.findViewById(R.id.upgrade_button);
        }

        synchronized void setSkuDetails(final SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
        }
    }

    /**
     * Shows an OK-only cancelable dialog, but only while an active activity exists; with
     * finishAfterClose, pressing OK also finishes the activity. Every caller in this class passes
     * false.
     */
    private void showMessageDialog(final String message, final boolean finishAfterClose) {

        if (AndroidUtils.getActiveActivity(this) == null) return;

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                if (finishAfterClose) {
                    final Activity activity = AndroidUtils.getActiveActivity(InAppPurchaseActivity.this);
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }
        });

        final androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Standard then premium when subscriptions are supported, otherwise premium alone; this order
     * decides which layout slot each SKU takes.
     */
    private String[] getSkusToShow() {
        if (isSubscriptionSupported()) {
            return new String[]{ContentApplication.getStdPackage(), ContentApplication.getPremiumPackage()};
        }
        else {
            return new String[]{ContentApplication.getPremiumPackage()};
        }
    }

    /**
     * Only the ISO 8601 one-year period gets the localized per-year string; any other, e.g. period
     * "P1M" with price "$2.99", yields "$2.99/P1M".
     */
    private String formatPricePeriod(String period, String price) {

        switch (period.toUpperCase(Locale.US)) {
            case "P1Y" : return getString(R.string.price_per_year, price);
            default: return price + "/" + period;
        }
    }

    /**
     * Returns null for an empty trial period, and refreshRow then sets no trial text. "DEBUG" gets
     * the same three-day text as "P3D", and an unknown period such as "P1M" gives "P1M free trial
     * period".
     */
    public static String describeFreeTrial(Context context, SkuDetails skuDetails) {

        String period = skuDetails.getFreeTrialPeriod();
        if (period.isEmpty()) return null;

        switch (period.toUpperCase(Locale.US)) {
            case "DEBUG":
            case "P3D":
                return context.getString(R.string.free_trial_days, 3);
            case "P7D":
                return context.getString(R.string.free_trial_days, 7);
            case "P14D":
                return context.getString(R.string.free_trial_days, 14);
            default:
                return period.toUpperCase(Locale.US) + " free trial period";
        }
    }

    /**
     * Posts to the main thread so background callbacks may call it; showLoading does the reverse
     * swap.
     */
    private void showContent() {

        ThreadUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Picks the title and description for a known SKU, claims the next free layout slot, wires the
     * row's buttons and stores the row under its SKU. An unknown SKU or a fourth row calls
     * assertFail and adds nothing.
     */
    private void addSkuRow(String sku) {

        String title;
        String description;
        
        if (sku.equals(ContentApplication.getPremiumPackage())) {

            title = getString(R.string.premium_legacy_title);
            // The superscript one and two marks act as footnote indices, alongside the superscript
            // three that refreshRow appends to free-trial text.
            description = getString(R.string.premium_description) + "\n" +
                    getString(R.string.premium_features) + "\u00B9";

            if (debugInfoView != null) {
                title += " [LEGACY]";
            }
        }
        else if (sku.equals(ContentApplication.getStdPackage())) {

            title = getString(R.string.premium_std_title) + "\u00B2";
            description = getString(R.string.premium_description) + "\n" +
                    getString(R.string.premium_features) + "\u00B9";

            if (debugInfoView != null) {
                title += " [STD]";
            }
        }
        else if (sku.equals(ContentApplication.getProPackage())) {

            title = "Premium Pro";
            description = "No Ads - All Features - Single Payment";
        }
        else {
            ContentApplication.assertFail();
            return;
        }

        // Pick the next free row for this sku
        View itemView = null;
        View button1 = null;
        // The slot follows the insertion count: the first row uses product_row_1, the second uses
        // product_row_2 and also reveals product_row_2_divider, and the third uses product_row_3.
        switch (skuRows.size()) {
            case 0:
                itemView = findViewById(R.id.product_row_1);
                break;
            case 1:
                itemView = findViewById(R.id.product_row_2);
                button1 = findViewById(R.id.product_row_2_divider);
                break;
            case 2:
                itemView = findViewById(R.id.product_row_3);
                break;
            default:
                ContentApplication.assertFail();
                return;
        }

        itemView.setVisibility(View.VISIBLE);
        if (button1 != null) button1.setVisibility(View.VISIBLE);

        Button upgradeButton = itemView.findViewById(R.id.upgrade_button);
        upgradeButton.setTag(sku);
        // The SKU tag is how onUpgradeButtonClicked finds this row in skuRows.
        upgradeButton.setOnClickListener(this::onUpgradeButtonClicked);

        ProductRow productRow = new ProductRow(sku, title, description, itemView);
        itemView.findViewById(R.id.debug_buttons).setVisibility(debugInfoView == null ? View.GONE : View.VISIBLE);
        // Starts with whatever details the billing manager already holds; updateSkuDetails
        // replaces them when a query returns.
        productRow.setSkuDetails(BillingManager.getInstance().getSkuDetails(sku));

        if (debugInfoView != null) {
            final Button consumeButton = itemView.findViewById(R.id.consume_button);
            final Button upgradeButton2 = itemView.findViewById(R.id.debug_upgrade_button);
            final Button skuDetailsButton = itemView.findViewById(R.id.sku_details_button);
            consumeButton.setTag(sku);
            consumeButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    consumeProduct((String) v.getTag());
                }
            });

            upgradeButton2.setTag(sku);
            upgradeButton2.setOnClickListener(this::onUpgradeButtonClicked);

            skuDetailsButton.setTag(sku);
            skuDetailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String key = (String) v.getTag();
                    // Looks the row up at click time, so it shows details fetched after the row
                    // was built.
                    ProductRow productRow = (ProductRow) skuRows.get(key);

                    String text;
                    if (productRow != null) {
                        SkuDetails skuDetails = productRow.getSkuDetails();
                        if (skuDetails != null) text = skuDetails.toString();
                        else text = "skuDetails=null";
                    } else {
                        text = "ph=null";
                    }

                    DialogHelper.showCopyable(InAppPurchaseActivity.this, "SkuDetails", text);
                }
            });
        }

        // Stored last, so a row enters the map only after it is set up; the larger size then moves
        // the next addSkuRow call to the following slot.
        skuRows.put(sku, productRow);
    }

    private void addAllSkuRows() {

        String[] skusToShow = getSkusToShow();
        for (String key : skusToShow) {
            addSkuRow(key);
        }
    }

    /**
     * Asks PurchaseManager at most once per instance and reuses the cached answer afterwards.
     */
    private boolean isSubscriptionSupported() {

        if (subscriptionsSupported == null) {
            subscriptionsSupported = PurchaseManager.isFeatureEnabled();
        }

        return subscriptionsSupported;
    }

    private void launchBillingFlow(SkuDetails skuDetails) {

        BillingManager billingManager = BillingManager.getInstance();
        billingManager.launchBillingFlow(this, skuDetails);
    }

    /**
     * Matches each returned detail to a row by its SKU; details without a matching row are
     * ignored, and a null list changes nothing.
     */
    private void updateSkuDetails(java.util.List skuDetailsList) {

        if (skuDetailsList == null) {
            return;
        }

        for (final Object skuDetailsObj : skuDetailsList) {
            SkuDetails skuDetails = (SkuDetails) skuDetailsObj;
            ProductRow productRow =(ProductRow) skuRows.get(skuDetails.getSku());
            if (productRow != null) {
                productRow.setSkuDetails(skuDetails);
            }
        }
    }

    /**
     * Chains two asynchronous queries, SKU details first and purchases second. Content is shown as
     * soon as purchases return, even when the list is null; with a list, PurchaseManager is
     * updated on a background thread before the rows are redrawn on the main thread.
     */
    private void refreshPurchaseState() {

        BillingManager.getInstance().querySkuDetails(new PurchaseUpdateListener() {
            @Override
            public void onResult(com.android.billingclient.api.BillingResult resultData, List skuDetailsList) {

                updateSkuDetails(skuDetailsList);

                BillingManager.getInstance().queryPurchases(new BillingManager.PurchasesCallback() {

                    @Override
                    public void onPurchases(final List purchases, final int result) {

                        showContent();
                        if (purchases == null) {
                            return;
                        }

                        ThreadUtils.executeBackground(new Runnable() {
                            @Override
                            public void run() {

                                PurchaseManager.refreshPurchases(purchases);
                                refreshAllRows();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Shows the spinner, with a 5-second fallback that shows content even if the queries never
     * answer. showProgress only delays the queries by 1 s, as for the refresh menu item; from
     * onCreate they start at once. The spinner is shown either way.
     */
    private void reloadPurchases(boolean showProgress) {

        // Show progress
        showLoading();
        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showContent();
            }
        }, 5000);

        // Load purchases
        long delay = showProgress ? 1000 : 0;
        ThreadUtils.scheduleDelayed(new Runnable() {

            @Override
            public void run() {

                refreshAllRows();
                refreshPurchaseState();
            }
        }, delay);
    }

    private void showMessageDelayed(final String message, final boolean finishAfterClose) {

        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showMessageDialog(message, finishAfterClose);
            }
        }, 100);
    }

    /**
     * Finds the row through the button's SKU tag and logs an error if the tag or row is missing.
     * Without cached details it queries them first and launches the flow only if this row's
     * details then exist, otherwise it shows a toast after asserting the main thread.
     */
    public void onUpgradeButtonClicked(View view) {

        String sku = (String) view.getTag();
        if (sku == null) {
            Logger2.logError(TAG, "IAPA[542]");
            return;
        }

        final ProductRow productRow = (ProductRow) skuRows.get(sku);
        if (productRow == null) {
            Logger2.logError(TAG, "IAPA[548]");
            return;
        }

        SkuDetails skuDetails = productRow.getSkuDetails();
        if (skuDetails == null) {
            BillingManager.getInstance().querySkuDetails(new PurchaseUpdateListener() {

                @Override
                public void onResult(com.android.billingclient.api.BillingResult resultData, List skuDetailsList) {

                    updateSkuDetails(skuDetailsList);

                    if (productRow.getSkuDetails() != null) {
                        launchBillingFlow(productRow.getSkuDetails());
                    }
                    else {
                        ThreadUtils.assertMainThread();
                        ToastHelper.showResource(InAppPurchaseActivity.this, R.string.product_details_unavailable);
                    }
                }
            });

        } else {
            launchBillingFlow(skuDetails);
        }
    }

    private void showLoading() {

        ThreadUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds a copyable summary of the billing manager's purchases: an error line for null, "No
     * purchases" for an empty list, else each order id with the first five characters of its
     * token, then every product id. A token of five characters or fewer adds no bracket and no
     * newline, so the first product line continues the order line.
     */
    private void showPurchaseDetails() {

        final StringBuilder text = new StringBuilder();
        final List purchases = BillingManager.getPurchases();
        if (purchases == null) {
            text.append("Error getting purchase details");
        }
        else if (purchases.size() == 0) {
            text.append("No purchases");
        }
        else {
            for (Object purchaseObj : purchases) {
                final Purchase purchase = (Purchase) purchaseObj;
                final String orderId = purchase.getOrderId();
                final String purchaseToken = purchase.getPurchaseToken();
                text.append("Order Id: ").append(orderId);

                if (purchaseToken.length() > 5) {
                    text.append(" [").append(purchaseToken.substring(0, 5)).append("]\n");
                }

                ArrayList<String> skus = purchase.getSkus();
                for (String sku : skus) {
                    text.append("Product Id: ").append(sku).append("\n");
                }
            }
        }

        DialogHelper.showCopyable(this, getString(R.string.purchase_details_title), text.toString());
    }

    /**
     * Returns at once outside debug mode. Lists the entitlement of all three product ids and the
     * pro purchase, then shows the current time against the expiry time, or "Not Active" when
     * expiry is zero or negative, as after the expire button sets -1.
     */
    private void updateDebugInfo() {

        ThreadUtils.assertMainThread();
        if (debugInfoView == null) return;
        
        StringBuilder sb = new StringBuilder();

        final String premiumProductId = ContentApplication.getPremiumPackage();
        sb.append("LegacyPremium productId="+premiumProductId).append("\n");
        sb.append("  GoogleBilling: isPurchased=" + PurchaseManager.getEntitlement(premiumProductId)).append("\n");

        final String premiumStdProductId = ContentApplication.getStdPackage();
        sb.append("PremiumStd productId="+premiumStdProductId).append("\n");
        sb.append("  GoogleBilling: isPurchased=" + PurchaseManager.getEntitlement(premiumStdProductId)).append("\n");

        final String premiumProProductId = ContentApplication.getProPackage();
        sb.append("PremiumPro productId="+premiumProProductId).append("\n");
        sb.append("  GoogleBilling: isPurchased=" + PurchaseManager.getEntitlement(premiumProProductId)).append("\n");
        sb.append("\n");

        Purchase lastPurchase = PurchaseManager.getPurchase(premiumProProductId);
        if (lastPurchase != null) {
            sb.append("\nPurchase=" + lastPurchase.toString());
        }
        
        debugInfoView.setText(sb.toString());
        
        TextView expiryTextView = findViewById(R.id.expiry_text);
        long expiryTime = PurchaseManager.getExpiryTime();
        if (expiryTime > 0) {

            SimpleDateFormat format = new SimpleDateFormat("HH:mm aa", Locale.getDefault());
            expiryTextView.setText(format.format(new Date()) +
                    " / " + format.format(new Date(expiryTime)));
        }
        else {
            expiryTextView.setText("Not Active");
        }
    }

    /**
     * Chooses among three states: when isPurchaseFlowEnabled returns true the row shows premium as
     * active and hides price and button; when this SKU is pending it shows owned and hides the
     * button but keeps the price; otherwise it shows the row's own description. Must run on the
     * main thread.
     */
    private void refreshRow(final ProductRow productRow) {

        ThreadUtils.assertMainThread();

        boolean hidePrice;
        boolean viewable = true;
        
        if (PurchaseManager.isPurchaseFlowEnabled()) {

            productRow.getDescriptionView().setText(R.string.premium_active);
            viewable = false;
            hidePrice = true;
        }
        else if (PurchaseManager.isPending(productRow.sku)) {
            productRow.getDescriptionView().setText(R.string.product_owned);
            viewable = false;
            hidePrice = false;
        }
        else {
            productRow.getDescriptionView().setText(productRow.description);
            hidePrice = false;
        }

        productRow.getTitleView().setText(productRow.title);

        SkuDetails skuDetails = productRow.getSkuDetails();
        // With no details yet, the price stays empty and the trial line hidden until a later
        // refresh.
        if (hidePrice || skuDetails == null) {

            productRow.getPriceView().setText("");
            TextView freeTrialTextView = productRow.itemView.findViewById(R.id.free_trial_text);
            freeTrialTextView.setVisibility(View.GONE);
        }
        else {

            String pricePeriod = skuDetails.getSubscriptionPeriod();
            // Subscriptions have a non-empty period and get it appended to the price; one-time
            // products show the bare price.
            String price = !pricePeriod.isEmpty() ? formatPricePeriod(pricePeriod, skuDetails.getPrice()) : skuDetails.getPrice();
            productRow.getPriceView().setText(price);

            String freeTrial = describeFreeTrial(this, skuDetails);
            if (freeTrial != null) {

                String footnoteIndex = "\u00B3";
                String freeTrialInfoText = freeTrial + footnoteIndex;

                TextView freeTrialTextView = productRow.itemView.findViewById(R.id.free_trial_text);
                freeTrialTextView.setText(freeTrialInfoText);
                freeTrialTextView.setVisibility(View.VISIBLE);
            }
        }

        productRow.getUpgradeButton().setVisibility(viewable ? View.VISIBLE : View.GONE);
        // Each row refresh also rewrites the debug panel, which returns at once outside debug
        // mode.
        updateDebugInfo();
    };

    /**
     * Posted to the main thread because refreshRow asserts it; iterating the concurrent map stays
     * valid while callbacks update rows.
     */
    private void refreshAllRows() {

        ThreadUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                for (Object object : skuRows.values()) {

                    ProductRow productRow = (ProductRow) object;
                    refreshRow(productRow);
                }
            }
        });
    }

    /**
     * Debug mode adds a panel whose two buttons move the expiry 300 ms ahead or to -1, which
     * exercises both branches of updateDebugInfo. The listeners are set before addAllSkuRows and
     * reloadPurchases so results from the first queries reach this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.initLayout(savedInstanceState, R.layout.activity_in_app_purchase, R.id.toolbar, R.string.upgrade_title, true);
        loadingView = findViewById(R.id.loading_view);
        contentView = findViewById(R.id.content_view);

        if (ContentApplication.assertionsEnabled() || getIntent().getBooleanExtra("debug", false)) {
            debugInfoView = findViewById(R.id.debug_info_text);
            findViewById(R.id.debug_panel).setVisibility(View.VISIBLE);
            View extendExpiryButton = findViewById(R.id.extend_expiry_button);
            if (extendExpiryButton != null) {
                extendExpiryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PurchaseManager.setExpiryTime(System.currentTimeMillis() + 300);
                        updateDebugInfo();
                    }
                });
            }

            View expireButton = findViewById(R.id.expire_button);
            if (expireButton != null) {
                expireButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PurchaseManager.setExpiryTime(-1);
                        updateDebugInfo();
                    }
                });
            }
        }

        // Initialise
        BillingManager.getInstance().setErrorCallback(messageListener);
        BillingManager.getInstance().setPurchaseListener(purchaseUpdateListener);

        addAllSkuRows();
        reloadPurchases(false);

        AnalyticsTracker.create(this).logScreen("UpgradeToPremium");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.in_app_purchase_menu, menu);
        return true;
    }

    /**
     * Clears both listeners so the singleton billing manager keeps no reference to this activity
     * after it is destroyed.
     */
    @Override
    public void onDestroy() {
        BillingManager.getInstance().setErrorCallback(null);
        BillingManager.getInstance().setPurchaseListener(null);
        super.onDestroy();
    }

    /**
     * Shows the billing manager's dump followed by the debug panel text in a copyable dialog.
     */
    public void onDumpBillingInfoClicked(View view) {

        BillingManager.getInstance().dumpBillingInfo(new IntStringCallback(){
            @Override
            public void onResult(int returnCode, String message) {

                DialogHelper.showCopyable(InAppPurchaseActivity.this,
                        "Billing Info",
                        message + "\n\n" + debugInfoView.getText());
            }
        });
    }

    /**
     * A new intent to the running instance queries details and purchases again without adding
     * rows.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        refreshPurchaseState();
    }

    /**
     * Home navigates up and returns at once; the refresh and purchase-details items are handled
     * and then also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                androidx.core.app.NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
        }
        
        if (item.getItemId() == R.id.action_refresh) {

            reloadPurchases(true);
        }
        else if (item.getItemId() == R.id.action_purchase_details) {
            showPurchaseDetails();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dialog shown after a completed, non-pending purchase. Both buttons finish the host activity;
     * the rate button first tries the store app, then the store web page.
     */
    public static class FeedbackDialogFragment extends androidx.fragment.app.DialogFragment {

        static void show2(final androidx.fragment.app.FragmentActivity activity) {

            FeedbackDialogFragment newFragment = new FeedbackDialogFragment();
            newFragment.show(activity.getSupportFragmentManager(), "FeedbackDialogFragment");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // A dialog needs a context, so a detached fragment cannot build one and throws.
            final Context context = getActivity();
            if (context == null) {
                throw new IllegalStateException();
            }

            final String message = context.getString(R.string.feedback_message);
            final String rateButton = context.getString(R.string.feedback_rate_button);
            final String anotherButton = context.getString(R.string.feedback_dismiss_button);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
            builder.setMessage(message)
                    .setPositiveButton(rateButton,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    final Context context = getActivity();
                                    if (context == null) return;

                                    /**
                                     * Start Google Play store
                                     */
                                    Uri uri = Uri.parse("market://details?id=com.example.app");
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    // NO_HISTORY keeps the store page out of the back stack, and
                                    // NEW_DOCUMENT with MULTIPLE_TASK opens it in a task of its
                                    // own.
                                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                                    try {

                                        startActivity(goToMarket);
                                    }
                                    catch (Exception e) {

                                        // If nothing handles the market scheme, the same page is
                                        // tried over HTTP, and a second failure shows a message
                                        // dialog.
                                        try {
                                            goToMarket = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("http://play.google.com/store/apps/details?id=com.example.app"));
                                            startActivity(goToMarket);
                                        }
                                        catch (Exception e2) {

                                            DialogHelper.showMessage(getActivity(), "Oops. Something went wrong. Sorry.");
                                        }
                                    }

                                    getActivity().finish();
                                }
                            })
                    .setNegativeButton(anotherButton,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    if (getActivity() == null) return;

                                    getActivity().finish();
                                }
                            });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
