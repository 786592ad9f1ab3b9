// Stand-in for the Google Mobile Ads SDK (play-services-ads 20+), which no served version that Debian's aapt
// compiles offers: no ad network here, so every load reports "no fill" and nothing is ever shown.
package com.google.android.gms.ads;

/**
 * Has only two of the SDK's callbacks; onAdOpened, onAdClosed and the others are absent here.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
