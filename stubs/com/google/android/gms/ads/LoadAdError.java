// Stand-in for the Google Mobile Ads SDK (play-services-ads 20+), which no served version that Debian's aapt
// compiles offers: no ad network here, so every load reports "no fill" and nothing is ever shown.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** The SDK's ERROR_CODE_NO_FILL. */
    static LoadAdError noFill() {
        return new LoadAdError(3, "No ad network available", "com.google.android.gms.ads");
    }

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
