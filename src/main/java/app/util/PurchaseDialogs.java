/*
 * Shows a confirm dialog that prompts the user to buy. When billing is ready and SKU details for
 * the standard package are available, free-trial text is added to the message. When billing is
 * ready but the details are missing, querySkuDetails is called and the dialog is shown without
 * that text. The purchase button opens the purchase screen.
 */
package app.util;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.DialogInterface;

import com.android.billingclient.api.SkuDetails;
import com.evdelin.activity.InAppPurchaseActivity;

import java.util.List;

import app.ContentApplication;
import app.billing.PurchaseUpdateListener;
import app.dialog.DialogHelper;

public abstract class PurchaseDialogs {
    public static void showPurchasePrompt(Context context) {
        StringBuilder msg = new StringBuilder(context.getString(R.string.purchasePromptMessage));
        if (BillingManager.getInstance().isReady()) {
            SkuDetails skuDetails =
                    BillingManager.getInstance().getSkuDetails(ContentApplication.getStdPackage());
            if (skuDetails != null) {
                String priceInfo = InAppPurchaseActivity.describeFreeTrial(context, skuDetails);
                // With no trial description the message stays the base string; otherwise it
                // becomes "<base>. <priceInfo>."
                if (priceInfo != null) {
                    msg.append(". ");
                    msg.append(priceInfo).append(".");
                }
            }
            else {
                // The result listener has an empty body, so this call does not change the message
                // built here.
                BillingManager.getInstance().querySkuDetails(new PurchaseUpdateListener() {
                    @Override
                    public void onResult(com.android.billingclient.api.BillingResult billingResult, List purchases) {

                    }
                });
            }
        }

        // The dialog is shown whether or not billing is ready.
        DialogHelper.showConfirm(
                context, null, msg.toString(), null, context.getString(R.string.purchaseButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PurchaseManager.showPurchaseScreen(context);
            }
        });
    }
}
