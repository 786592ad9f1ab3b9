// Stand-in for the Google Mobile Ads SDK (play-services-ads 20+), which no served version that Debian's aapt
// compiles offers: no ad network here, so every load reports "no fill" and nothing is ever shown.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
