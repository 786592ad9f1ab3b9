// Stand-in for the Google Mobile Ads SDK (play-services-ads 20+), which no served version that Debian's aapt
// compiles offers: no ad network here, so every load reports "no fill" and nothing is ever shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner that stays empty: each load reports no fill to its listener. */
public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public AdSize getAdSize() { return adSize; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public String getAdUnitId() { return adUnitId; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public void loadAd(AdRequest request) {
        AdListener listener = adListener;
        // Reported at once, inside loadAd, with no check that the size and unit ID were set,
        // though the SDK requires both before it loads.
        if (listener != null) listener.onAdFailedToLoad(LoadAdError.noFill());
    }
}
