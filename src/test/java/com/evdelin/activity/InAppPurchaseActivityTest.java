/*
 * Exercises the purchase screen when no billing store is reachable, and the purchase verifier. The
 * first test polls until a toast has appeared and the loading view is gone, then checks the
 * message, the visible content and the gates that follow from having no purchases. The second test
 * passes a hand-built Purchase straight to PurchaseManager, with no screen involved.
 */
package com.evdelin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.evdelin.app.upnpcast.NavigationDrawerTest;
import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.ContentApplication;
import app.util.BillingManager;
import app.util.PurchaseManager;
import app.util.ServiceGate;

/** The purchase screen, from the start's app bar, and gates on the served billing client, which finds no store here. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseActivityTest {

    @Test
    public void screenShowsUnpaidWithGatesAsWritten() throws Exception {
        Activity main = StartRunner.launch();
        shadowOf(main).clickMenuItem(R.id.upnp_cast_main_app_bar_upgrade_to_premium);
        Activity activity = NavigationDrawerTest.next(main);
        View loading = activity.findViewById(R.id.loading_view);
        // Up to 100 rounds of 50 ms, and both conditions are needed, because the toast alone could
        // appear before the content replaces the loading view.
        for (int i = 0; i < 100 && (ShadowToast.getTextOfLatestToast() == null || loading.getVisibility() != View.GONE); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No store: billing unavailable is told, no purchase list, nothing entitled.
        assertEquals(BillingManager.describeResponseCode(3), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_view).getVisibility());
        assertNull(BillingManager.getPurchases());
        // The standard package is the product checked here, the same id the second test puts in
        // its purchase.
        assertFalse(PurchaseManager.isEntitled(ContentApplication.getStdPackage()));
        // The gate as written (isPurchaseFlowEnabled() true): rows read "premium active", no upgrade button, no ads.
        View row = activity.findViewById(R.id.product_row_1);
        assertEquals(activity.getString(R.string.premium_active),
                ((TextView) row.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.upgrade_button).getVisibility());
        assertTrue(PurchaseManager.hasAccess());
        assertFalse(ServiceGate.canShowAds());
    }

    @Test
    public void purchaseIsRefusedByTheVerifier() throws Exception {
        String sku = ContentApplication.getStdPackage();
        // The purchase names this product and carries a token and an acknowledged flag, with a
        // signature string the verifier does not accept.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + sku
                + "\",\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":true}", "c2lnbmF0dXJl");
        PurchaseManager.applyPurchase(purchase);
        // Boolean.FALSE, not null: the refusal is recorded as an entry, so a product with no
        // record at all would fail this assertion.
        assertEquals(Boolean.FALSE, PurchaseManager.getEntitlement(sku));
        assertFalse(PurchaseManager.isEntitled(sku));
    }
}
