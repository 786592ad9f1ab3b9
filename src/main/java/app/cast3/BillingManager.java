/*
 * Decides whether a media-browser client may connect. A caller with this process's own uid or the
 * system uid passes whatever package name it reports. Any other caller passes only when its
 * package name equals this app's package, read once at construction, or is one of a fixed set of
 * host packages.
 */
package app.cast3;

import android.content.Context;
import android.os.Process;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * AutoMediaBrowser's package validator: which media-browser clients may connect to the service.
 * The app itself, the system, and the Android Auto, Wear and Assistant hosts are allowed.
 */
public class BillingManager {
    private static final Set<String> HOST_PACKAGES = new HashSet<>(Arrays.asList(
            "com.google.android.projection.gearhead",
            "com.google.android.autosimulator",
            "com.google.android.wearable.app",
            "com.google.android.googlequicksearchbox",
            "com.google.android.carassistant"));

    private final String ownPackage;

    public BillingManager(Context context) {
        this.ownPackage = context.getPackageName();
    }

    public boolean isAllowedCaller(Context context, String callingPackage, int clientUid) {
        if (clientUid == Process.myUid() || clientUid == Process.SYSTEM_UID) {
            return true;
        }
        // A null callingPackage matches neither test, so such a caller is refused here.
        return ownPackage.equals(callingPackage) || HOST_PACKAGES.contains(callingPackage);
    }
}
