/*
 * Extends Cling's Android router with three additions: a static map from host address to bound
 * stream-server port, a stopping flag that drops traffic during disable, and connectivity handling
 * moved onto a background thread. Stream servers fill the map during enable. Once enabled, the
 * router picks one bind address by interface name, wifi first and then ethernet, and gives that
 * host and its port to MediaStoreProvider as the proxy address. disable resets that address and,
 * through a RegistryProvider set by the owning service, schedules removal of all remote devices.
 * Getters expose the superclass's datagram IOs, multicast receivers and stream servers for status
 * checks.
 */
package app.httpserver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.android.NetworkUtils;
import org.fourthline.cling.model.message.OutgoingDatagramMessage;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.RouterException;
import org.fourthline.cling.transport.spi.DatagramIO;
import org.fourthline.cling.transport.spi.MulticastReceiver;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;
import org.fourthline.cling.transport.spi.StreamServer;
import org.seamless.util.Exceptions;

import app.ContentApplication;
import app.http.NetworkUtils2;
import app.upnp4.DescriptorSettings;
import app.util.Logger2;
import app.util.ThreadUtils;
import media.library.MediaStoreProvider;

public class NetworkRouter extends AndroidRouter
{
	private final static String TAG = Logger2.getTag(NetworkRouter.class);
	private final static boolean DEBUG = ContentApplication.assertionsEnabled();
	
	/**
	 * Shared by all router instances and by ConfigurableStreamServer.init; every access in this
	 * class holds the map's own monitor, so server init and enable can reach it from different
	 * threads.
	 */
	private final static Map<String, Integer> hostPorts = new HashMap<String, Integer>();
	
	public static void clearHostPorts()
	{
		synchronized (hostPorts)
		{
			hostPorts.clear();
		}
	}
	
	/**
	 * Names are matched case-sensitively; enable lowercases interface names before they get here.
	 * Examples: "wlan0" gives 100, a name with "wlan1" after some prefix gives 90, "eth0" gives 80
	 * and any other name gives 10.
	 */
	private static int getInterfacePriority(String name)
	{
		// Prefer wifi interfaces, then ethernet, then anything else
		if (name.matches("^(wlan)\\d+.*$"))
			return 100;
		if (name.matches("^.*(wlan)\\d+.*$"))
			return 90;
		if (name.matches("^(eth)\\d+.*$"))
			return 80;
		return 10;
	}
	
	public static Integer getPortForHost(String host)
	{
		synchronized (hostPorts)
		{
			return hostPorts.get(host);
		}
	}

	static String choosePreferredHost(LinkedHashMap<String, String> linkAddresses)
	{
		String preferred = null;
		Map.Entry<String, String> best = null;
		for (Map.Entry<String, String> entry : linkAddresses.entrySet())
		{
			// The first entry is compared against 0, so it is always taken. After that, an entry
			// replaces the best one when its priority is equal or higher, so among equal
			// priorities the last in insertion order wins. For keys eth0 then wlan0: eth0 scores
			// 80 over 0, then wlan0 scores 100 over 80, so wlan0's address is returned. An empty
			// map returns null.
			int thisPref = best == null ? 0 : getInterfacePriority(best.getKey());
			int entryPref = getInterfacePriority(entry.getKey());
			if (entryPref >= thisPref)
				best = entry;
		}
		if (best != null)
			preferred = best.getValue();
		return preferred;
	}

	public static Integer putPortForHost(String host, int port)
	{
		synchronized (hostPorts)
		{
			return hostPorts.put(host, port);
		}
	}

	/**
	 * Set during disable; the send and getActiveStreamServers overrides drop traffic while it is true.
	 */
	private volatile boolean stopping = false;
	
	public NetworkRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context)
	{
		super(configuration, protocolFactory, context);
	}

	/**
	 * Returns at once if isEnabled() already holds. Off the main thread it polls for network info once a
	 * second, up to 10 times (about 10 s); on the main thread it never sleeps. An interruption
	 * returns without forcing a change.
	 */
	public void waitForNetwork() throws RouterException
	{
		if (isEnabled())
			return;
		NetworkInfo networkInfo;
		Context context = ContentApplication.getAppContext();
		networkInfo = NetworkUtils.getConnectedNetworkInfo(context);
		if (!ThreadUtils.isMainThread())
		{
			if (networkInfo == null)
			{
				for (int i=1; i<=10; i++)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						return;
					}
					networkInfo = NetworkUtils.getConnectedNetworkInfo(context);
					if (networkInfo != null)
						break;
				}
			}
		}
		if (isEnabled())
			return;
		
		// this.networkInfo is the router's last known network and the local variable is the
		// freshly read state; a change is forced only when at least one of them is non-null.
		if (this.networkInfo != null || networkInfo != null)
		{
			Logger2.error(TAG, "Force network type change");
	        onNetworkTypeChange(this.networkInfo, networkInfo);
		}
	}
	
	/**
	 * Synchronized so that broadcasts handed to background threads by handleConnectivityChange are
	 * processed one at a time.
	 */
	protected synchronized void onConnectivityChange(Context context, Intent intent) 
	{
		// Any of these extras may be absent; missing network infos are logged as "none".
		boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
		boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
		NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
	    NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
	    
	    String network = networkInfo==null?"none":networkInfo.toString();
	    String other = otherNetworkInfo==null?"none":otherNetworkInfo.toString();
	    
		Logger2.error(TAG, "Connectivity change detected..." + network);
		if (DEBUG)
		{
		    Logger2.info(TAG, "  EXTRA_NO_CONNECTIVITY: " + noConnectivity);
		    Logger2.info(TAG, "  EXTRA_REASON: " + reason);
		    Logger2.info(TAG, "  EXTRA_IS_FAILOVER: " + isFailover);
		    Logger2.info(TAG, "  EXTRA_NETWORK_INFO: " + network);
		    Logger2.info(TAG, "  EXTRA_OTHER_NETWORK_INFO: " + other);
		    Logger2.info(TAG, "  EXTRA_EXTRA_INFO: " + intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO));
		}
		// Calls the super method directly; this class's override would post the work to a background thread again.
		super.handleConnectivityChange(context, intent);
	}
	
	public Collection<DatagramIO> getDatagramIOs()
	{
		// These getters return views of the superclass maps rather than snapshots, and callers
		// such as UpnpMediaService.checkStatus read them without taking the router lock.
		return datagramIOs.values();
	}
	
	public Set<InetAddress> getDatagramIOAddresses()
	{
		return datagramIOs.keySet();
	}

	public Collection<MulticastReceiver> getMulticastReceivers()
	{
		return multicastReceivers.values();
	}

	public NetworkAddressFactory getNetworkAddressFactory()
	{
		return networkAddressFactory;
	}
	
	public Collection<StreamServer> getStreamServers()
	{
		return streamServers.values();
	}
	
	public WifiManager.WifiLock getWifiLock()
	{
		return wifiLock;
	}

	@Override
	public boolean enable() throws RouterException
	{
		// Cleared before super.enable() so that, when the preferred host is looked up below, the
		// map holds only ports recorded by stream servers during this enable.
		clearHostPorts();
		if (!super.enable())
		{
			Logger2.error(TAG, "UPnP Router enable failed: wifiEnabled=" + NetworkUtils2.isNonMobileConnected(ContentApplication.getAppContext()));
			stopping = false;
			return false;
		}
		stopping = false;
		Logger2.error(TAG, "UPnP Router enable succeeded");
		// Keyed by lowercased interface name in bind-address order. A second usable address on the
		// same interface replaces the first, and the order decides ties in choosePreferredHost.
		LinkedHashMap<String, String> linkAddresses = new LinkedHashMap<String, String>();
		for (Iterator<InetAddress> it = getNetworkAddressFactory().getBindAddresses(); it.hasNext(); ) 
		{
			InetAddress linkIP = it.next();
			try
			{
				NetworkInterface nic = NetworkInterface.getByInetAddress(linkIP);
				if (nic == null)
					Logger2.error(TAG, "Strange, address has no interface: " + linkIP);
				else if (nic.getName() == null || nic.getName().isEmpty())
					Logger2.error(TAG, "Strange, iface name is null or empty: " + linkIP);
				else
				{
					if (linkAddresses.containsKey(nic.getName().toLowerCase()))
						Logger2.error(TAG, "WARN. Iface has more than one usable address: " + nic.getName());
					linkAddresses.put(nic.getName().toLowerCase(), linkIP.getHostAddress());
				}
				
			}
			catch (SocketException e)
			{
				Logger2.error(TAG, "Error getting interface for address: " + linkIP + ", " + e.toString());
			}
		}
		
		String preferredHost = choosePreferredHost(linkAddresses);
		if (preferredHost != null)
		{
			// A null port means no stream server recorded a bind for this exact host string, so
			// the proxy address is left unset.
			Integer portForHost = getPortForHost(preferredHost);
			if (portForHost != null)
				MediaStoreProvider.setProxyAddress(preferredHost, portForHost);
			else
				Logger2.error(TAG, "Failed to get port for preferred host address");
		}
		else
			Logger2.error(TAG, "Failed to get preferred host address");
		return true;
	}
	
	public void setRegistryProvider(
        final RegistryProvider registryProvider)
    {
        this.registryProvider = registryProvider;
    }
	
	/**
	 * Asked for the registry at disable time instead of holding it. It is null when never set or
	 * after the service clears it, and then disable skips the registry step.
	 */
	private RegistryProvider registryProvider;

	@Override
	public boolean disable() throws RouterException
	{
		// Paired with unlock(writeLock) in the finally block, so it is undone even when super.disable() throws.
		lock(writeLock);
		try
		{
			// While true, outgoing datagrams, stream requests and getActiveStreamServers() calls are dropped. The
			// finally block resets it on every path.
			stopping = true;
			// On failure the finally block still clears stopping and releases the lock, while the
			// proxy address and registry are left untouched.
			if (!super.disable())
			{
				Logger2.error(TAG, "UPnP Router disable failed");
				return false;
			}
		}
		finally
		{
			stopping = false;
			unlock(writeLock);
		}
		MediaStoreProvider.resetProxyAddress();
		if (registryProvider != null)
		{
			// The registry is fetched now, while the provider is still set; the removal itself
			// runs later on ThreadUtils' scheduler, after the write lock has been released.
			final Registry registry = registryProvider.getRegistry();
			if (registry != null)
			{
				// Notify the registry shortly after the router has been disabled
				ThreadUtils.scheduleDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						registry.removeAllRemoteDevices();
					}
				}, 100);
			}
		}
		return true;
	}
	
	@Override
	protected int getLockTimeoutMillis()
	{
		// Lock timeout of 20000 ms for the router's locks, such as the write lock taken in
		// disable.
		return 20000;
	}

	@Override
    public void send(OutgoingDatagramMessage msg) throws RouterException
	{
		// The message is silently dropped while stopping or when disabled.
		if (!stopping && enabled)
			super.send(msg);
	}
	@Override
	public List getActiveStreamServers(InetAddress address) throws RouterException
	{
		if (!stopping && enabled)
			return super.getActiveStreamServers(address);
		// Callers get an empty list rather than an exception while the router is stopping or
		// disabled.
		return Collections.emptyList();
	}
	@Override
	public StreamResponseMessage send(StreamRequestMessage streamRequestMessage) throws RouterException
	{
		if (!stopping && enabled)
			return super.send(streamRequestMessage);
		// Returns null while stopping or disabled, so callers must cope with a missing response.
		return null;
	}
	@Override
	protected void handleRouterExceptionOnNetworkTypeChange(RouterException ex)
	{
		// Interruptions are logged differently, but every exception is still passed on to the super method.
		Throwable cause = Exceptions.unwrap(ex);
		if (cause instanceof InterruptedException)
			Logger2.error(TAG, "Router interrupted on network change: " + ex, cause);
		else
			Logger2.error(TAG, "Router error on network change: " + ex, ex);
		super.handleRouterExceptionOnNetworkTypeChange(ex);
	}
	
	@Override
	protected void onNetworkTypeChange(NetworkInfo oldNetwork, NetworkInfo newNetwork) throws RouterException
	{
		// "N/A" marks an absent network and "null" a network without extra info. For example, a
		// change from no network to a wifi network with no extra info logs NONE (N/A) => WIFI
		// (null).
		String previousInfo = "N/A";
		String currentInfo = "N/A";
		if (oldNetwork != null)
			previousInfo = oldNetwork.getExtraInfo();
		if (previousInfo == null)
			previousInfo = "null";
		if (newNetwork != null)
			currentInfo = newNetwork.getExtraInfo();
		if (currentInfo == null)
			currentInfo = "null";
		
		Logger2.error(TAG, String.format("Network type changed %s (%s) => %s (%s)",
			oldNetwork==null?"NONE":oldNetwork.getTypeName(), previousInfo,
			newNetwork==null?"NONE":newNetwork.getTypeName(), currentInfo));
		super.onNetworkTypeChange(oldNetwork, newNetwork);
	}
	// Handles the connectivity change on a background thread
	@Override
	protected void handleConnectivityChange(final Context context, final Intent intent)
	{
		// Each broadcast gets its own background task; because onConnectivityChange is
		// synchronized, the tasks still run one at a time.
		ThreadUtils.executeBackground(new Runnable()
		{
			@Override
			public void run()
			{
				NetworkRouter.this.onConnectivityChange(context, intent);
			}
		});
	}
	@Override
	protected void setWifiLocks(boolean enabled)
	{
		// super.setWifiLocks runs only in legacy mode, but the lock state is recorded either way.
		if (DescriptorSettings.isLegacyMode())
		{
			super.setWifiLocks(enabled);
		}
		WifiManager.WifiLock wifiLock = getWifiLock();
		// A missing lock is recorded as "released." with a trailing period, which tells it apart
		// from a lock that exists but is not held.
		String wifiLockStatus = (wifiLock != null) 
			? (wifiLock.isHeld() ? "held" : "released")
			: "released.";
		ContentApplication.lockStates.put("WifiLock-Upnp", wifiLockStatus);
	}

	/**
	 * Implemented by UpnpMediaService, which sets it in createRouter and clears it in onDestroy.
	 */
	interface RegistryProvider
    {
        Registry getRegistry();
    }
}
