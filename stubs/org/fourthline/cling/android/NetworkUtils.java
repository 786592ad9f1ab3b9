/* Stand-in for org.fourthline.cling.android.NetworkUtils: written for this app from its calls. */
package org.fourthline.cling.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /** The active network when it is connected, else null. */
    public static NetworkInfo getConnectedNetworkInfo(Context context) {
        // Only the active network is checked in this stub; Cling's NetworkUtils also tries the
        // Wi-Fi, mobile and Ethernet networks when the active one is not connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }
}
