/*
 * Adapts the Cling Android UPnP configuration: it supplies its own network-interface discovery, a
 * cached User-Agent value for outgoing stream requests, and a choice of exclusive service types.
 * The nested factory either picks one tun/tap interface when auto-scan is enabled, or falls back
 * to the default discovery, which the overridden usability check then filters. A static volatile
 * flag, shared by all instances, switches the exclusive service types between the four default UDA
 * services and an empty array.
 */
package app.httpserver;

import android.content.Context;
import android.os.Build;

import app.ContentApplication;
import app.http.NetworkUtils2;
import app.upnp.DeviceClientTokens;
import app.upnp4.DescriptorSettings;
import app.util.Logger2;

import java.net.NetworkInterface;
import java.util.Locale;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.model.ServerClientTokens;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.transport.impl.NetworkAddressFactoryImpl;
import org.fourthline.cling.transport.impl.jetty.StreamClientConfigurationImpl;
import org.fourthline.cling.transport.impl.jetty.StreamClientImpl;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;
import org.fourthline.cling.transport.spi.StreamClient;

public abstract class UpnpServiceConfiguration2 extends AndroidUpnpServiceConfiguration {

	private static final String logTag = Logger2.getTag(UpnpServiceConfiguration2.class);
	private static final boolean debugLogging = ContentApplication.assertionsEnabled();
	protected Integer customPort = null;
	private String serverTokens = null;
	private UDAServiceType[] dynamicServiceTypes;
	private UDAServiceType[] defaultServiceTypes = {
			new UDAServiceType("ContentDirectory", 1),
			new UDAServiceType("RenderingControl", 1),
			new UDAServiceType("ConnectionManager", 1),
			new UDAServiceType("AVTransport", 1),
	};

	/**
	 * Static and volatile, so one call affects every configuration; it is read again on each
	 * getExclusiveServiceTypes call.
	 */
	private static volatile boolean useMutableServices = false;
	public static void setUseMutableServices(boolean b) {
		useMutableServices = b;
	}

	@Override
	protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort) {
		return new AndroidNetworkAddressFactory(streamListenPort);
	}

	@Override
	public StreamClient createStreamClient() {
		return new StreamClientImpl(
				new StreamClientConfigurationImpl(getSyncProtocolExecutorService()) {
                    @Override
                    public String getUserAgentValue(int majorVersion, int minorVersion) {
                        // The token string is built on first use and then reused, so later calls
                        // ignore their version arguments. Non-alphanumeric characters are removed
                        // from the app name.
                        if (serverTokens == null) {
                            ServerClientTokens tokens = new DeviceClientTokens(majorVersion, minorVersion);
                            tokens.setOsName("Android");
                            tokens.setOsVersion(Build.VERSION.RELEASE);
                            tokens.setProductName(ContentApplication.getAppName().replaceAll("[^a-zA-Z0-9]", ""));
                            tokens.setProductVersion("" + ContentApplication.getVersionCode());
                            serverTokens = tokens.toString();
                        }
                        return serverTokens;
                    }
                });
	}

    @Override
    public ServiceType[] getExclusiveServiceTypes() {
        // In mutable mode an empty array is returned and created once.
        if (useMutableServices) {
            if (dynamicServiceTypes == null) {
                dynamicServiceTypes = new UDAServiceType[0];
            }
            return dynamicServiceTypes;
        }
        return defaultServiceTypes;
    }

	public static class AndroidNetworkAddressFactory extends NetworkAddressFactoryImpl {
		public AndroidNetworkAddressFactory(int streamListenPort) {
			super(streamListenPort);
		}

		@Override
		protected void discoverNetworkInterfaces() {
			Context context = ContentApplication.getAppContext();
			// A usable tun/tap interface is checked with the superclass test, because this class's
			// own override rejects tun/tap interfaces. It then becomes the only interface. If it
			// is unusable or the check throws, default discovery runs instead.
			if (DescriptorSettings.isAutoScanEnabled(context)) {
				NetworkInterface tapIf = NetworkUtils2.findTunTapInterface();
				if (tapIf != null) {
					try {
						if (super.isUsableNetworkInterface(tapIf, true)) {
							if (debugLogging) {
								Logger2.debug(logTag, "Discovered usable tap/tun network interface: " + tapIf.getDisplayName());
							}
							synchronized (networkInterfaces) {
								networkInterfaces.add(tapIf);
							}
							return;
						}
					} catch (Exception ex) {
					}
				}
			}
			super.discoverNetworkInterfaces();
		}

		@Override
		protected boolean isUsableNetworkInterface(NetworkInterface networkInterface, boolean loopbackAllowed) {
			if (networkInterface == null) {
				return false;
			}

			// Default discovery runs through this filter, so active tun/tap/ppp interfaces and any
			// interface whose name contains "rmnet" (compared in lower case) are never used there.
			if (NetworkUtils2.isActiveTunTap(networkInterface)) {
				if (debugLogging) {
					Logger2.debug(logTag, "Skipping tap/tun/ppp network interface: " + networkInterface.getDisplayName());
				}
				return false;
			}

			if (networkInterface.getName().toLowerCase(Locale.ROOT).contains("rmnet")) {
				if (debugLogging) {
					Logger2.debug(logTag, "Skipping network interface (named '*rmnet*'): " + networkInterface.getDisplayName());
				}
				return false;
			}
			return super.isUsableNetworkInterface(networkInterface, loopbackAllowed);
		}
	}
}
