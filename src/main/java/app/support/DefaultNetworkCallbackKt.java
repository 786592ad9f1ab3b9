/*
 * Static wrapper that registers a callback with the ConnectivityManager to follow the system
 * default network.
 */
package app.support;

import android.net.ConnectivityManager;

public abstract class DefaultNetworkCallbackKt {
    public static final void registerDefaultCallback(ConnectivityManager connectivityManager, ConnectivityManager.NetworkCallback networkCallback) {
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }
}
