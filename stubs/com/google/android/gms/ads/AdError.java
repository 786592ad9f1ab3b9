// Stand-in for the Google Mobile Ads SDK (play-services-ads 20+), which no served version that Debian's aapt
// compiles offers: no ad network here, so every load reports "no fill" and nothing is ever shown.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    /**
     * Drops domain, which the SDK's AdError keeps and returns from getDomain.
     */
    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }

    public String getMessage() { return message; }

    @Override
    public String toString() { return "AdError " + code + ": " + message; }
}
