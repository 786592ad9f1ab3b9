/*
 * Offers a static init hook with an empty body; the private constructor keeps the class from being
 * instantiated.
 */
package app.util;

/**
 * Setup that AdHelper runs before the ads SDK starts. The ads SDK here is a stand-in (stubs/com/google/android/gms/ads)
 * that needs no preparation, so there is nothing to set up.
 */
public final class Bootstrap {
    private Bootstrap() {
    }

    public static void init() {
    }
}
