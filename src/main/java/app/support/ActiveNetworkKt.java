/*
 * Static wrapper that returns the ConnectivityManager's current active network, which is null when
 * there is none.
 */
package app.support;

import android.net.ConnectivityManager;
import android.net.Network;

public abstract class ActiveNetworkKt {
    public static final Network getActiveNetwork(ConnectivityManager connectivityManager) {
        return connectivityManager.getActiveNetwork();
    }
}
