/*
 * Starts the Mobile Ads SDK lazily and hands out a banner ad unit id only after the SDK reports
 * that initialization is complete. Until that callback has run, getBannerAdUnitId returns null and
 * asks for initialization again, so callers must accept null and ask again later. The two volatile
 * flags are the only shared state: initStarted stops repeat requests, and initDone is set from the
 * completion callback.
 */
package app.util;

import app.ContentApplication;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.MobileAds;

public abstract class AdHelper {
    //-------------------------------------------------------------------
    // Members
    //-------------------------------------------------------------------
    private static volatile boolean initStarted;
    private static volatile boolean initDone;

    //-------------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------------
    public static String getBannerAdUnitId(ContentApplication app) {
        // Before initialization completes, each call returns null; the initializeAds call does
        // nothing after the first request.
        if (!initDone) {
            initializeAds(app);
            return null;
        }

        // Assertion-enabled (debug) runs get the fixed id below; other runs use the application's
        // product id.
        return (isDebugMode())
                ? "ca-app-pub-3940256099942544/1033173712"
                : app.getProductId();
    }

    public static void initializeAds(ContentApplication app) {
        if (initStarted) { return; }
        Bootstrap.init();

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(app.getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // From here on getBannerAdUnitId returns an id instead of null.
                initDone = true;
            }
        });
        initStarted = true;
    }

    public static boolean isDebugMode() {
        return ContentApplication.assertionsEnabled();
    }
}
