/* Stand-in for org.fourthline.cling.android.AndroidRouter: written for this app from its calls. */
package org.fourthline.cling.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.logging.Logger;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.transport.RouterException;
import org.fourthline.cling.transport.RouterImpl;

/**
 * A router that follows the connectivity broadcasts: it disables itself when the network goes and
 * enables itself on the new one, and holds a WiFi and a multicast lock while enabled.
 */
public class AndroidRouter extends RouterImpl {
    private static final Logger log = Logger.getLogger(AndroidRouter.class.getName());

    protected final Context context;
    protected final WifiManager wifiManager;
    protected WifiManager.WifiLock wifiLock;
    protected WifiManager.MulticastLock multicastLock;
    protected NetworkInfo networkInfo;
    protected final BroadcastReceiver broadcastReceiver;

    public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        super(configuration, protocolFactory);
        this.context = context;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.networkInfo = NetworkUtils.getConnectedNetworkInfo(context);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
                    handleConnectivityChange(c, intent);
            }
        };
        context.registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public boolean enable() throws RouterException {
        lock(writeLock);
        try {
            boolean enabled = super.enable();
            // Takes the locks on any network, where Cling's router takes and releases them only
            // while the current network is WiFi.
            if (enabled)
                setWifiLocks(true);
            return enabled;
        } finally {
            unlock(writeLock);
        }
    }

    @Override
    public boolean disable() throws RouterException {
        lock(writeLock);
        try {
            setWifiLocks(false);
            return super.disable();
        } finally {
            unlock(writeLock);
        }
    }

    @Override
    public void shutdown() throws RouterException {
        try {
            context.unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.shutdown();
    }

    /** Handles a connectivity broadcast: a changed network disables and re-enables the router. */
    protected void handleConnectivityChange(Context context, Intent intent) {
        NetworkInfo newNetwork = NetworkUtils.getConnectedNetworkInfo(context);
        // Besides the type, the extra info must match, so a move between two WiFi networks counts
        // as a change here; Cling compares the type only.
        if (same(networkInfo, newNetwork))
            return;
        try {
            onNetworkTypeChange(networkInfo, newNetwork);
        } catch (RouterException e) {
            handleRouterExceptionOnNetworkTypeChange(e);
        }
    }

    private static boolean same(NetworkInfo a, NetworkInfo b) {
        if (a == null || b == null)
            return a == b;
        return a.getType() == b.getType() && String.valueOf(a.getExtraInfo()).equals(String.valueOf(b.getExtraInfo()));
    }

    protected void onNetworkTypeChange(NetworkInfo oldNetwork, NetworkInfo newNetwork) throws RouterException {
        networkInfo = newNetwork;
        if (disable())
            log.info("Disabled router on network change");
        if (newNetwork != null && enable())
            log.info("Enabled router on " + newNetwork.getTypeName());
    }

    protected void handleRouterExceptionOnNetworkTypeChange(RouterException ex) {
        log.warning("Router failed on network change: " + ex);
    }

    /** Takes or releases the WiFi and multicast locks. */
    protected void setWifiLocks(boolean enable) {
        if (wifiManager == null)
            return;
        if (wifiLock == null)
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getClass().getSimpleName());
        if (multicastLock == null)
            multicastLock = wifiManager.createMulticastLock(getClass().getSimpleName());
        if (enable && !wifiLock.isHeld()) {
            wifiLock.acquire();
            multicastLock.acquire();
        } else if (!enable && wifiLock.isHeld()) {
            wifiLock.release();
            multicastLock.release();
        }
    }
}
