/*
 * Android service that hosts the Cling UPnP stack on a NetworkRouter and remembers the descriptor
 * URLs of the media devices it sees. onCreate waits for any previous UPnP service to finish
 * shutting down and lets the superclass build the service, which calls createRouter. It then
 * records devices already in the registry and adds a listener for new ones. Bound clients get a
 * LocalBinder that reports status or returns the service, and checkStatus walks the router's
 * transports and the registry to produce an error message or null. discoverUnicast fetches the
 * descriptor of a device whose UDN and descriptor URL are already known.
 */
package app.httpserver;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.net.InetAddress;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.protocol.RetrieveRemoteDescriptors;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryImpl;
import org.fourthline.cling.registry.RegistryMaintainer;
import org.fourthline.cling.transport.impl.AsyncServletStreamServerConfigurationImpl;
import org.fourthline.cling.transport.impl.AsyncServletStreamServerImpl;
import org.fourthline.cling.transport.impl.jetty.JettyServletContainer;
import org.fourthline.cling.transport.spi.DatagramIO;
import org.fourthline.cling.transport.spi.MulticastReceiver;
import org.fourthline.cling.transport.spi.ServletContainerAdapter;
import org.fourthline.cling.transport.spi.StreamServer;
import org.fourthline.cling.transport.spi.StreamServerConfiguration;

import app.ContentApplication;
import app.upnp4.DescriptorSettings;
import app.util.Logger2;
import app.util.ThreadUtils;

public abstract class UpnpMediaService extends AndroidUpnpServiceImpl
{
	private static final String TAG = Logger2.getTag(UpnpMediaService.class);
	private static final boolean DEBUG = ContentApplication.assertionsEnabled();
	
	protected Binder binder;
	
	/**
	 * Records each added device and each device in its getEmbeddedDevices() array; registerDevice
	 * does not recurse, so deeper nesting is not walked.
	 */
	private DefaultRegistryListener registryListener = new DefaultRegistryListener(){
		@Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) 
        {
            super.remoteDeviceAdded(registry, device);
            // Remember the device and its embedded devices
            registerDevice(device);
			
            RemoteDevice[] embeddedDevices = device.getEmbeddedDevices();
            if (embeddedDevices!=null && embeddedDevices.length>0)
            	for (RemoteDevice ed: embeddedDevices)
        			registerDevice(ed);
        }
	};
	
	@Override
	protected AndroidRouter createRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context)
	{
		// Kept in a field typed as NetworkRouter so getRouter can return the subclass. The
		// provider reads upnpService on every call, so it picks up the service once it exists.
		router = new NetworkRouter(configuration, protocolFactory, context);
		router.setRegistryProvider(new NetworkRouter.RegistryProvider()
		{
			@Override
			public Registry getRegistry()
			{
				// Yields null while upnpService is unset, so the router has to cope with having no registry.
				return upnpService ==null?null: upnpService.getRegistry();
			}
		});
		return router;
	}
	
	
	private NetworkRouter router;
	
	public NetworkRouter getRouter()
	{
		return router;
	}
	
	
	
	public UpnpMediaService()
	{
		// Route Jetty logging to the Android logger
		System.setProperty("org.eclipse.jetty.util.log.class", "org.mortbay.ijetty.AndroidLogger");
		binder = new LocalBinder();
	}
	
	public class LocalBinder extends Binder
	{
		public String getStatus()
		{
			// Null means every check passed; see checkStatus.
			return getErrorStatus();
		}
		public UpnpMediaService getService()
		{
			return UpnpMediaService.this;
		}
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		return binder;
	}
	
	@Override
	public void onCreate() 
    {
		if (DEBUG)
			Logger2.debug(TAG, "onCreate()");
			
		CountDownLatch downLatch = UpnpServiceImpl.getShutdownLatch();
		if (downLatch != null)
		{
			// Wait for a previous UPnP service instance to shut down; await returns false on timeout.
			if (DEBUG)
				Logger2.warn(TAG, "Waiting for previous UpnpService to shutdown");
			try 
			{
				if (!downLatch.await(10, TimeUnit.SECONDS))
					ContentApplication.setUserLevel("Restart app. Timed out waiting for UPnP service to shutdown", 1005);
			}
			catch (InterruptedException e) 
			{
				// An interruption is only printed, and startup goes on as if the wait had
				// finished.
				e.printStackTrace();
			}
			if (DEBUG)
				Logger2.warn(TAG, "Previous UpnpService shutdown complete - I hope");
		}
		
		// super.onCreate() creates upnpService and, through createRouter, the router; the registry
		// calls below depend on it having run first.
		super.onCreate();
		
		// Add devices already known to the registry
		registerExistingDevices(upnpService.getRegistry());
		upnpService.getRegistry().addListener(registryListener);
	
		if (DEBUG)
			Logger2.debug(TAG, "... onCreate() done");
    }
	
	@Override
	public void onDestroy()
	{
		if (DEBUG)
			Logger2.debug(TAG, "onDestroy()");
		// The listener and the registry provider are dropped before super.onDestroy() shuts the
		// stack down, so a disable during shutdown no longer schedules removeAllRemoteDevices.
		upnpService.getRegistry().removeListener(registryListener);
		if (router != null)
			router.setRegistryProvider(null);
		super.onDestroy();
		if (DEBUG)
			Logger2.debug(TAG, "... onDestroy() done");
	}
	
	public String getErrorStatus()
	{
		try
		{
			return checkStatus(false);
		}
		catch (Exception e)
		{
			return "Exception in getErrorStatus: " + e;
		}
	}

	public String getErrorStatusAndTryToFix()
	{
		try
		{
			return checkStatus(true);
		}
		catch (Exception e)
		{
			return "Exception in getErrorStatusAndTryToFix: " + e;
		}
	}
	
	/**
	 * Checks run in a fixed order and the first failure is returned: network, multicast receivers,
	 * datagram IOs, stream servers, then registry. With tryToFix, the network is awaited first,
	 * and for a stopped maintainer (rm.isStopped()) the methods registry.pause() and resume() are called once
	 * before checking again.
	 */
	private String checkStatus(boolean tryToFix)
	{
		// Returns null if successful
		try
		{
			NetworkRouter router = getRouter();
			if (router == null)
			{
				ContentApplication.assertFail();
				return "Internal error. router==null";
			}
			if (tryToFix)
				router.waitForNetwork(); 
			// isEnabled() is read after the optional wait, so a network that comes up during the
			// wait counts.
			if (!router.isEnabled())
				return "UPnP services not enabled. Are you connected to a local network?";
			
			Collection<MulticastReceiver> multicastReceivers = router.getMulticastReceivers();
			// An empty collection fails just like a stopped member, for receivers, datagram IOs
			// and stream servers alike.
			if (multicastReceivers.size() == 0)
				return "Internal error. No multicast receivers have been created.";
			for (MulticastReceiver r : multicastReceivers)
			{
				if (!r.isRunning())
					return "Internal error. Multicast receiver stopped: " + r.getStatus();
			}

			Collection<DatagramIO> datagramIOs = router.getDatagramIOs();
			if (datagramIOs.size() == 0)
				return "Internal error. No datagramIOs have been created.";
			for (DatagramIO io : datagramIOs)
			{
				if (!io.isRunning())
					return "Internal error. DatagramIO stopped: " + io.getStatus();
			}
			
			Collection<StreamServer> streamServers = router.getStreamServers();
			if (streamServers.size() == 0)
				return "Internal error. No streamServers have been created.";
			for (StreamServer s : streamServers) 
			{
				if (s instanceof AsyncServletStreamServerImpl)
				{
					StreamServerConfiguration c = s.getConfiguration();
					if (c instanceof AsyncServletStreamServerConfigurationImpl)
					{
						ServletContainerAdapter a = ((AsyncServletStreamServerConfigurationImpl)c).getServletContainerAdapter();
						if (a == null)
							return "Internal error. StreamServersAdapter == null";
						
						String status = a.getState();
						// Any adapter state other than exactly "STARTED", including null, fails
						// the check.
						if (status == null || !status.equals("STARTED"))
							return "Stream Server not started. Status=" + status;

						// The connector and handler checks on the Jetty server run only when
						// assertions are enabled.
						if (ContentApplication.assertionsEnabled() && (a instanceof JettyServletContainer))
						{
							Server server = ((JettyServletContainer)a).getServer();
							for (Connector connector : server.getConnectors()) 
							{
								if (!connector.isRunning())
									return "Stream server connector is not running: " + connector.getHost()+ ":" + connector.getPort();
							}
							for (Handler handler : server.getHandlers())
							{
								if (!handler.isRunning())
									return "Stream server handler is not running: " + handler.getClass().getSimpleName();
							}
						}
					}
				}
			}
			
			Registry registry = upnpService.getRegistry(); 
			if (registry instanceof RegistryImpl)
			{
				RegistryMaintainer rm = ((RegistryImpl)registry).getRegistryMaintainer();
				// A null maintainer skips this check entirely; it is reported only when it becomes
				// null after the pause and resume.
				if (rm != null && rm.isStopped())
				{
					if (tryToFix)
					{
						registry.pause();
						registry.resume();
						// Read again so the checks below see the maintainer the registry holds
						// after resume.
						rm = ((RegistryImpl)registry).getRegistryMaintainer();
					}
					if (rm == null)
						return "Internal error. registryMaintainer==null";
					else if (rm.isStopped())
						return "Internal error. UPnP registry stopped: " + rm.getStatus();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "Upnp router initialization exception: " + e.toString();
		}
		return null;
	}
	
	private void discoverDevice(UDN udn, URL descriptorUrl)
	{
		// Must run off the main thread, because the descriptor retrieval below runs on the calling
		// thread.
		ThreadUtils.assertNotMainThread();
		NetworkRouter router = getRouter();
		if (router == null)
			return;
		
		Set<InetAddress> datagramIoAddr = router.getDatagramIOAddresses();
		InetAddress addr = null;
		// With assertions off, exactly one datagram IO address is required. With them on, any
		// non-null set is accepted and its first element in iteration order is used; an empty set
		// then makes next() throw, and the catch turns that into a silent return.
		if (DEBUG)
		{
			if (datagramIoAddr == null)
				return;
			for (InetAddress a : datagramIoAddr)
			{
				String as = a.getHostAddress();
				Logger2.warn(TAG, "discoverDevice: datagramIoAddr=" + as);
			}
		}
		else if (datagramIoAddr == null || datagramIoAddr.size() != 1)
			return;
		
		try
		{
			addr = datagramIoAddr.iterator().next();
		}
		catch (Exception ignore){return;}
		
		// Max age of 86400 seconds, one day, for the built device identity.
		final Integer maxAge = 86400;
		final RemoteDeviceIdentity rdi = new RemoteDeviceIdentity(udn, maxAge, descriptorUrl, null, addr);
		
		RemoteDevice device = null;
		try
		{
			device = new RemoteDevice(rdi);
			
			RetrieveRemoteDescriptors rdrc = new RetrieveRemoteDescriptors(upnpService, device);
			// run() is called directly, so the descriptor fetch happens on this thread and not on
			// an executor.
			rdrc.run();
		}
		catch (ValidationException e)
		{
			Logger2.error(TAG, "UAMSSI[350]: " + e.toString());
		}
	}
	
	public void discoverUnicast(String udnString, String descriptorUrl)
	{
		try
		{
			if (DEBUG)
				Logger2.info(TAG, "Discovering via unicast: " + udnString + " > " + descriptorUrl);
			// A malformed URL or any exception during discovery is logged below and otherwise
			// ignored.
			URL url = new URL(descriptorUrl);
			UDN udn = new UDN(udnString);
			discoverDevice(udn, url);
		}
		catch (Exception e) 
		{
			Logger2.error(TAG, "UAMSSI[348]: " + e.toString());
		}
	}

	private void registerDevice(RemoteDevice device)
	{
		String deviceType = null;
		// Lowercased with Locale.US so the substring checks do not depend on the device locale;
		// for example "MediaRenderer" becomes "mediarenderer" and passes.
		if (device.getType()!=null && device.getType().getType()!=null)
			deviceType = device.getType().getType().toLowerCase(Locale.US);
		final boolean dt = deviceType==null;
		// Only media servers, media renderers and zone players are remembered
		if (dt || (!deviceType.contains("mediaserver")
			&& !deviceType.contains("mediarenderer")
			&& !deviceType.contains("zoneplayer")))
		{
			return;
		}
		// The identity is cast to RemoteDeviceIdentity to get its descriptor URL; devices lacking
		// a UDN string or a URL are skipped.
		URL descriptorUrl = ((RemoteDeviceIdentity)device.getIdentity()).getDescriptorURL();
		String udn = ((RemoteDeviceIdentity)device.getIdentity()).getUdn().getIdentifierString();
		if (udn == null || descriptorUrl==null)
			return;
		if (DEBUG)
			Logger2.info(TAG, "RemoteDevice: UDN=" + udn+", name=" + device.getDisplayString() + ", descriptorUrl=" + descriptorUrl.toString());
		
		// Stored through DescriptorSettings with this service as the Context, keyed by the UDN
		// string.
		DescriptorSettings.setDescriptorUrl(UpnpMediaService.this, udn, descriptorUrl.toString());
	}
	
	private void registerExistingDevices(Registry registry)
	{
		// Called once from onCreate, so devices found before the listener was added are recorded
		// too.
		for (RemoteDevice device : registry.getRemoteDevices())
			registerDevice(device);
	}
}
