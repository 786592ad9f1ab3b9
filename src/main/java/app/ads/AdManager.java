/*
 * Gates, creates and shows ads for users without purchased access. A banner view or an
 * InterstitialAd comes back null whenever a gate fails, so callers must handle null. Showing an
 * interstitial goes through tryShowInterstitial, which charges a shared static budget and, once it
 * is used up, checks the cooldown, suppression and car mode before showing. After each show the
 * budget resets, the ad counter grows and the wrapper picks and preloads its next ad type. The
 * budget, timestamps, counter and current deal are static, so every caller shares them.
 */
package app.ads;

import android.app.Activity;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import app.ContentApplication;
import app.http.NetworkUtils2;
import app.http.UriUtils;
import app.util.AdHelper;
import app.util.AndroidUtils;
import app.util.Logger2;
import app.util.PurchaseDialogs;
import app.util.PurchaseManager;
import app.util.ServiceGate;
import app.util.ThreadUtils;

import com.evdelin.activity.InterstitialAdActivity;

import java.util.Locale;

abstract public class AdManager {
    private static final String TAG = Logger2.tagFor(AdManager.class);
    /**
     * Written by setDeal, which loadDeal calls to clear it and a background fetch calls to fill
     * it, and read by openDealActivity through getDeal; it may still be null when a deal ad is
     * shown.
     */
    private static Deal deal;


    /**
     * The static initializer calls resetBudget, so the budget starts at initialBudget, not at this
     * value.
     */
    private static int adBudget = 100;
    /**
     * Zero until the first ad is shown, so the first cooldown check passes.
     */
    private static long lastAdTime = 0;
    /**
     * Counts shown interstitials; chooseAdType reads it to decide when an upgrade prompt is due.
     */
    private static int adCount = 0;

    /**
     * Subtracts with no lower bound or lock, so the budget can fall below zero; any value at or
     * below zero lets the next tryShowInterstitial go on to its later checks.
     */
    public static void spendBudget(int points) {
        adBudget -= points;
    }

    /**
     * Zero means never suppressed; otherwise the time in milliseconds when markSuppressed was last
     * called with true.
     */
    private static long suppressedSince;
    private static long suppressWindowMinutes = 30L;

    private static long initialBudget = 7L;
    private static long cooldownMinutes = 3L;

    /**
     * every adEvery-th ad is an upgrade prompt instead of an AdMob ad
     */
    private static long adEvery = 5L;

    static {
        resetBudget();
    }


    /**
     * Create a banner ad view.
     * @param activity that will host the ad widget
     */
    public static com.google.android.gms.ads.AdView createBannerAd(Activity activity) {
        ThreadUtils.isMainThread();

        // Each early return here yields null, and the caller must then skip adding a banner.
        if (!ServiceGate.isReady(activity.getApplicationContext())) {
            return null;
        }

        // no ads for users who have access
        if (PurchaseManager.hasAccess()) {
            return null;
        }

        if (isSuppressed()) {
            return null;
        }

        final String activityName;
        // In debug mode a fixed test unit id is used instead of the per-activity id.
        if (AdHelper.isDebugMode()) {
            // test ad unit id in debug mode
            activityName = "ca-app-pub-0000000000000000/0000000000";
        } else {
            activityName = ContentApplication.getInstance().getActivityName(activity);
        }
        // No id for this activity means no banner.
        if (activityName == null) {
            return null;
        }

        // The ads SDK is initialized before the view is built.
        AdHelper.initializeAds(ContentApplication.getInstance());

        com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(activity);
        adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        // The per-activity name or the debug id serves directly as the ad unit id.
        String adUnitId = activityName;
        adView.setAdUnitId(adUnitId);
        return adView;
    }

    /**
     * Create an ad that fills the foreground.
     * @param activity the application
     */
    public static InterstitialAd createInterstitialAd(ContentApplication activity, FragmentActivity fragActivity) {
        ThreadUtils.isMainThread();

        // no ads for users who have access
        if (PurchaseManager.hasAccess()) {
            return null;
        }

        if (!ServiceGate.isReady(activity.getApplicationContext())) {
            return null;
        }

        if (isSuppressed()) {
            return null;
        }

        if (AndroidUtils.isCarMode(activity.getApplicationContext())) {
            return null;
        }

        // chooseAdType both picks the first ad type and starts loading it, so the wrapper is ready
        // before the first show.
        InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.chooseAdType(fragActivity);
        return interstitialAd;
    }

    public static Deal getDeal() {
        return deal;
    }


    /**
     * Passing false leaves any current suppression window as it is.
     */
    synchronized public static void markSuppressed(boolean immoderately) {
        if (immoderately) {
            suppressedSince = System.currentTimeMillis();
        }
    }

    /**
     * Suppressed while fewer than suppressWindowMinutes have passed since markSuppressed; the
     * window is 30 × 60 × 1000 = 1,800,000 ms, so a mark 10 minutes ago (600,000 ms) still
     * suppresses.
     */
    synchronized private static boolean isSuppressed() {
        if (suppressedSince == 0L) {
            return false;
        }
        // Despite its name, this holds elapsed milliseconds.
        final long mins = (System.currentTimeMillis() - suppressedSince);
        final long windowMs =  (suppressWindowMinutes * 60L * 1000L);
        final boolean suppressed = (mins < windowMs);

        return suppressed;
    }

    /**
     * Ready only when strictly more than cooldownMinutes have passed since the last shown ad: 3 ×
     * 60 × 1000 = 180,000 ms, so a gap of exactly three minutes still waits.
     */
    private static boolean isCooldownOver() {
        // minimum time between two ads
        final long mins = (System.currentTimeMillis() - lastAdTime);
        final long cooldownMs =  (cooldownMinutes * 60L * 1000L);
        final boolean ready = (mins > cooldownMs);
        return ready;
    }

    /**
     * Restores the ad budget to its initial value.
     */
    public static void resetBudget() {
        // Narrowed from long to int; the value set here is 7.
        adBudget = (int) initialBudget;
    }


    public static void setDeal(Deal deal) {
        AdManager.deal = deal;
    }


    /**
     * Charges one budget point and shows an ad or the upgrade prompt once the budget is used up.
     * @param activity the activity used for showing a dialog window
     */
    public static void showInterstitial(FragmentActivity activity, InterstitialAd ad) {
        // With the budget at 7 and cost 1, the first six calls leave 6 down to 1 and return; the
        // seventh reaches 0 and goes on to the cooldown check.
        tryShowInterstitial(activity, ad, 1);  // default budget cost is 1
    }

    public static void tryShowInterstitial(FragmentActivity activity,
                                           InterstitialAd ad,
                                           int budgetCost) {
        ThreadUtils.isMainThread();
        if (ad == null) {
            return;
        }
        // disable nagging for premium users
        if (PurchaseManager.hasAccess()) {
            return;
        }

        if (!ServiceGate.isReady(activity)) {
            return;
        }

        // The budget is charged before the cooldown, suppression and car-mode checks, so a call
        // that they block still spends points; once it is at or below zero, the first call to pass
        // them shows an ad.
        adBudget -= budgetCost;
        if (adBudget > 0) {
            return;
        }
        if (!isCooldownOver()) {
            return;
        }
        if (isSuppressed()) {
            return;
        }

        if (AndroidUtils.isCarMode(activity)) {
            return;
        }



        ad.showAd(activity);
        // The budget, last-show time and counter change only after an ad was actually shown.
        resetBudget();
        lastAdTime = System.currentTimeMillis();
        adCount += 1;
        // Runs after adCount is incremented, so the next type is chosen from the new count.
        ad.chooseAdType(activity);   // set up next ad
    }


    public static class InterstitialAd {
        private enum AdType {
            None,
            AdMob,
            UpgradeToPremium,
            Hdtracks
        }

        /**
         * Stays None until chooseAdType runs; showAd treats None as an upgrade prompt.
         */
        private AdType adType = AdType.None;
        /**
         * Package-private; null when nothing is preloaded, which lets loadNextAd start a new load.
         */
        com.google.android.gms.ads.interstitial.InterstitialAd loadedAd;
        /**
         * The application context used for SDK setup and ad unit lookup, separate from the
         * FragmentActivity passed to each call.
         */
        private final ContentApplication activity;

        private void loadDeal() {
            // The old deal is cleared first, so a country without a deal file, an expired deal or
            // a failed fetch leaves no deal.
            setDeal(null);

            String fileName = null;
            String countryCode;
            try {
                // getISO3Country can throw when no three-letter code exists; the catch below then
                // leaves fileName null.
                countryCode = Locale.getDefault().getISO3Country();
                switch (countryCode) {
                    case "USA":
                        fileName = "deal-hdtracks.txt";
                        break;
                    case "DEU":
                        fileName = "deal-hdtracks-de.txt";
                        break;
                    case "GBR":
                        fileName = "deal-hdtracks-uk.txt";
                        break;
                }
            }
            catch (Throwable tr) {
                // no country code: no deal
            }

            if (fileName == null) {
                return;
            }

            Uri uri = UriUtils.parseUri("https://www.deals.example/hfc/" + fileName);
            if (uri == null) {
                return;
            }

            // The fetch runs in the background, so the deal appears later and may still be null if
            // a show comes first.
            Deal.fetchDeal(uri, new Deal.DealListener() {
                @Override
                public void onDealLoaded(Deal dealObj) {
                    // don't show an advt for expired deal
                    if (dealObj.isExpired()) {
                        return;
                    }

                    setDeal(dealObj);
                }
            });
        }


        private void loadNextAd(FragmentActivity activity) {
            Logger2.info(TAG, "loadNextAd(): adType=" + adType);

            // The SDK is initialized on every load, whichever type was chosen.
            AdHelper.initializeAds(this.activity);

            switch (adType) {
                case AdMob:
                    final String adId = AdHelper.getBannerAdUnitId(this.activity);
                    // Loads only when no ad is held, so an unshown preloaded ad is reused rather
                    // than replaced.
                    if (loadedAd == null && adId != null) {
                        com.google.android.gms.ads.interstitial.InterstitialAd.load(activity,
                                adId,
                                new com.google.android.gms.ads.AdRequest.Builder().build(),
                                new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                                    @Override
                                    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd o) {
                                        onLoaded((com.google.android.gms.ads.interstitial.InterstitialAd) o);
                                    }

                                    public void onLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitial) {
                                        loadedAd = interstitial;

                                        // Each outcome of a show clears loadedAd so the next AdMob
                                        // choice loads a fresh ad.
                                        loadedAd.setFullScreenContentCallback(
                                                new com.google.android.gms.ads.FullScreenContentCallback() {
                                                    @Override
                                                    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                                                        // fall back to the upgrade prompt
                                                        showUpgradePrompt(activity);
                                                        loadedAd = null;
                                                    }

                                                    @Override
                                                    public void onAdDismissedFullScreenContent() {
                                                        loadedAd = null;
                                                    }
                                                });
                                    }
                                });
                    }
                    break;
                // Types without a case here, such as UpgradeToPremium, need nothing preloaded.
                case Hdtracks:
                    loadDeal();
                    break;
            }
        }


        /**
         * The second ad and every adEvery-th ad are upgrade prompts; otherwise AdMob when connected.
         */
        private void chooseAdType(FragmentActivity activity) {
            // For example, adCount 0, 2, 5 and 10 give an upgrade prompt; 1, 3 and 4 give AdMob
            // when the network is connected and an upgrade prompt when it is not.
            if (adCount == 2 || ((adCount % adEvery) == 0)) {
                adType = AdType.UpgradeToPremium;
            }
            else {
                if (NetworkUtils2.isConnected(ContentApplication.getAppContext())) {
                    adType = AdType.AdMob;
                }
                else {
                    adType = AdType.UpgradeToPremium;
                }
            }

            ContentApplication.assertionsEnabled();

            loadNextAd(activity);
        }


        private void showAd(FragmentActivity hostActivity) {
            switch (adType) {
                case AdMob:
                    // AdMob may be chosen before its load finishes, and then the upgrade prompt is
                    // shown instead.
                    if (loadedAd == null) {
                        showUpgradePrompt(hostActivity);
                    } else {
                        showLoadedAd(hostActivity);
                    }
                    break;
                case UpgradeToPremium:
                    showUpgradePrompt(hostActivity);
                    break;
                case Hdtracks:
                    openDealActivity(hostActivity);
                    break;
                default:
                    // The type is switched to UpgradeToPremium so a None wrapper behaves as a
                    // prompt from now on.
                    adType = AdType.UpgradeToPremium;
                    showUpgradePrompt(hostActivity);
                    break;
            }

        }


        private void showLoadedAd(FragmentActivity hostActivity) {
            if(loadedAd != null) {
                loadedAd.show(hostActivity);
                // Dropped after showing so that loadNextAd will fetch a new ad.
                loadedAd = null;
            }
            else {
                ContentApplication.assertFail();
                showUpgradePrompt(hostActivity);
            }
        }


        private void openDealActivity(FragmentActivity hostActivity) {
            InterstitialAdActivity.startInterstitial(hostActivity, getDeal());
        }


        final void showUpgradePrompt(FragmentActivity hostActivity) {
            PurchaseDialogs.showPurchasePrompt(hostActivity);
        }


        /**
         * Calls setFullScreenContentCallback with null, the method that took the callbacks in loadNextAd, then drops the ad
         * so a later AdMob choice loads again.
         */
        public void clearLoadedAd() {
            if (loadedAd != null) {
                // Detaching the callbacks stops the failure and dismissal handlers from later
                // changing this wrapper.
                loadedAd.setFullScreenContentCallback(null);
            }
            loadedAd = null;
        }


        /**
         * Private, so wrappers are made only through createInterstitialAd, which also picks their
         * first type.
         */
        private InterstitialAd(ContentApplication activity) {
            this.activity = activity;
        }


    }


}
