/*
 * Gate for service starts and ad display. Because isReady always returns true, each service start
 * spends its cost from AdManager's budget and returns true. canShowAds then depends only on
 * PurchaseManager.hasAccess() being false.
 */
package app.util;

import android.app.Application;
import android.app.Service;
import android.content.Context;

import app.ContentApplication;
import app.ads.AdManager;

public abstract class ServiceGate {
    public static boolean isReady(Context context) {
        synchronized (ServiceGate.class) {
            return true;
        }
    }

    private static boolean handleStart(Application app, int cost) {
        if (isReady(app.getApplicationContext())) {
            AdManager.spendBudget(cost);
            return true;
        }

        ContentApplication.assertFail();
        return true;
    }

    public static boolean onServiceStart(Service service, int cost) {
        return handleStart(service.getApplication(), cost);
    }

    public static boolean canShowAds() {
        // isReady ignores its argument, so null is accepted here.
        if (!ServiceGate.isReady(null)) { return false; }

        return !PurchaseManager.hasAccess();
    }
}
