package app.image2;

/**
 * Lists two bitmap pixel format preferences, with ARGB_8888 as the default.
 */
public enum BitmapConfigPreference {
    PREFER_ARGB_8888,
    PREFER_RGB_565;

    public static final BitmapConfigPreference DEFAULT = PREFER_ARGB_8888;

}
