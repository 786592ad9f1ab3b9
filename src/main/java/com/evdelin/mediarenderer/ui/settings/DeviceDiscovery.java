/*
 * Binds to an Android UPnP service, listens to its device registry and turns the remote devices it
 * holds into renderer entries for a callback. setCallback must come first: it binds the service,
 * and once connected startDiscovery adds the registry listener, re-discovers saved devices and
 * sends searches on background threads. start2 runs a staged thorough search on its own thread,
 * skipped while a static flag shows one in progress. stop removes the listener, clears the service
 * reference and unbinds. The service reference is read and written only through synchronized
 * accessors because background tasks, the search thread and the service connection all use it.
 */
package com.evdelin.mediarenderer.ui.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

import app.ContentApplication;
import app.media3.BaseApplication;
import app.media.Origin;
import app.upnp4.DescriptorSettings;
import app.renderer.RendererDevice;
import app.renderer.UpnpRendererDevice;
import app.upnp7.RouteDevice;
import app.upnp7.RouteStore;
import app.upnp5.UpnpUtils;
import app.util.Logger2;
import app.util.ThreadUtils;

/**
 * Tools for discovering Upnp devices
 */
public class DeviceDiscovery implements RouteSource  {
	private static final String TAG = Logger2.getTag(DeviceDiscovery.class);
	private static final boolean debugEnabled = ContentApplication.assertionsEnabled();
	/**
	 * Static, so it is shared by every instance; runThoroughSearch sets it for its whole run and
	 * start2 skips starting another search while it is true.
	 */
	private static volatile boolean thoroughSearchActive = false;
	/**
	 * Set only by the rediscovery task that runThoroughSearch queues, so repeated thorough
	 * searches do not queue overlapping rediscoveries; the rediscovery in startDiscovery does not
	 * touch it.
	 */
	private static volatile boolean rediscoverActive = false;

	private Context context;
	private Callback listener;
	/**
	 * Reset to 0 by setCallback and raised by start2 before each thorough search, so the broad
	 * searchAll runs on the 3rd, 6th, 9th… call (3%3==0), and not on the 1st or 2nd.
	 */
	private int searchRound;

	/**
	 * The bound upnp service, or null while not bound
	 */
	private AndroidUpnpService upnpService;

	/**
	 * Created by startDiscovery only when null, so a second startDiscovery never registers it
	 * twice; stop removes it and sets it back to null.
	 */
	private DiscoveryRegistryListener registryListener;

	/**
	 * True from a successful bindService call until stop unbinds it
	 */
	private boolean serviceBound;

	public DeviceDiscovery(Context context) {
		this.context = context;
	}

	/**
	 * Devices without an AVTransport service are dropped; others get an entry whose display name
	 * goes into the RouteDevice title and whose device identifier becomes the entry name.
	 */
	private void addDeviceEntry(List<RendererDevice> devices, RemoteDevice device) {
		String title = UpnpUtils.getDisplayName(device);
		String id = UpnpUtils.getDeviceIdentifier(device);
		// Only devices offering an AVTransport service are listed
		if (device.findService(UpnpUtils.AV_TRANSPORT_TYPE)==null) return;

		String mac = ((RemoteDeviceIdentity)device.getIdentity()).getUdn().getIdentifierString();

		String deviceType = "UPNP";
		// The key is "UPNP:" plus the UDN identifier, so the same device found again yields the
		// same key.
		String safeKey = deviceType+":"+mac;
		Uri uri = findLargestIconUri(device);
		RouteDevice routeDevice = new RouteDevice(safeKey, title, "upnp-avtransport");
        RendererDevice entry = new UpnpRendererDevice(routeDevice, device);
        entry.setIconUri(uri);
        entry.setName(id);
		devices.add(entry);
	}

	/** Find the largest Icon key for the device and return a Uri to the icon image */
	private Uri findLargestIconUri(RemoteDevice device) {
		Icon[] icons = device.getIcons();
		if (icons==null) return null; // Icon list may be null

		Icon bestIcon = null;
		int bestWidth = 0;
		int bestHeight = 0;

		// Find the largest sized icon
		for (Icon icon : icons) {
			if (icon==null || icon.getUri()==null) continue;
			int w = icon.getWidth();
			int h = icon.getHeight();
			// Width decides first and height only breaks ties at equal width: 48x48 then 64x32
			// keeps 64x32, while 64x32 then 64x64 keeps 64x64.
			if (w>bestWidth) {
				bestIcon = icon;
				bestWidth = w;
				bestHeight = h;

			} else if (w==bestWidth) {
				if (h>bestHeight) {
					bestIcon = icon;
					bestHeight = h;
				}
			}
		}

		// Null when the device lists no icons or none has a URI; otherwise the icon URI is
		// resolved against the device by UpnpUtils.resolveUri.
		if (bestIcon != null) {
			return UpnpUtils.resolveUri(device, bestIcon.getUri());
		} else {
			return null;
		}
	}

	private void notifyDevicesChanged() {
		if (debugEnabled) {
			Logger2.info(TAG, "onDevicesChanged()");
		}

		// Registry events and startDiscovery may run off the main thread; posting makes
		// listener.onChanged always run on the main thread.
		ThreadUtils.postToMain(new Runnable() {
			@Override
			public void run() {
				if (listener !=null) {
					listener.onChanged();
				} else if (debugEnabled) {
					Logger2.info(TAG, "    mListener==null");
				}
			}
		});
	}

	private void startDiscovery(AndroidUpnpService upnpService) {
		if (debugEnabled) {
			Logger2.info(TAG, "startDeviceDiscovery() : with connected service");
		}

		// Register a listener for when devices are found.
		if (registryListener ==null) {
			registryListener = new DiscoveryRegistryListener();
			upnpService.getRegistry().addListener(registryListener);
		}

		// Re-discover previous devices
		ThreadUtils.executeBackground(new Runnable() {
			@Override
			public void run() {
				if (DescriptorSettings.isUpnpEnabledForApp()) {
					rediscoverDevices(context);
				} else {
					RouteStore.pingUpnpDevices(context);
				}
			}
		});

		// Search for UPnP devices
		ThreadUtils.executeBackground(new Runnable() {
			@Override
			public void run() {
				// Re-read inside the task because stop may clear the service before the task runs;
				// the two targeted searches are one second apart.
				AndroidUpnpService upnpService = getUpnpService();
				if (upnpService != null) {
					UpnpUtils.searchAvTransport(upnpService);
					ThreadUtils.sleepQuietly(1000);
					UpnpUtils.searchMediaRenderer(upnpService);
				}
			}
		});

		// Sent at once so the callback can show devices already in the registry before any search
		// answers.
		notifyDevicesChanged();
	}

	/**
	 * Run multiple stages of searches until no new devices are discovered.
	 */
	private void runThoroughSearch() {
		// The loop below sleeps up to about seven seconds, so it must run off the main thread.
		ThreadUtils.assertNotMainThread();
		thoroughSearchActive = true;

		try {
			// First, re-discover previous devices in the background
			if (!rediscoverActive) {
				ThreadUtils.executeBackground(new Runnable() {
					@Override
					public void run() {
						if (!rediscoverActive) {
							try {
								rediscoverActive = true;
								if (DescriptorSettings.isUpnpEnabledForApp()) {
									rediscoverDevices(ContentApplication.getAppContext());
								} else {
									RouteStore.pingUpnpDevices(ContentApplication.getAppContext());
								}
							} finally {
								rediscoverActive = false;
							}
						}
					}
				});
			}

			// Find any new devices
			AndroidUpnpService upnpService = getUpnpService();
			if (upnpService == null) return;

			// getDevices counts local and remote devices; the loop ends after state 5, or as soon
			// as the count rises above this baseline, e.g. a new device after the state 0 sleep
			// ends it before state 1. State 5 has no case and only sleeps.
			int baseDeviceCount = upnpService.getRegistry().getDevices().size();
			int deviceCount = baseDeviceCount;

			for (int state = 0; deviceCount<=baseDeviceCount && state<6; deviceCount = upnpService.getRegistry().getDevices().size(), state++) {
				switch (state) {
					case 0:
						UpnpUtils.searchAvTransport(upnpService);
						break;
					case 1:
						UpnpUtils.searchMediaRenderer(upnpService);
						break;
					case 2:
						// Search every 3rd thorough search
						if (searchRound%3==0) {
							UpnpUtils.searchAll(upnpService);
						}
						break;
				  case 3:
					  // take a break. no searches
					  break;
				  case 4:
					  UpnpUtils.searchAvTransport(upnpService);
				}

				// Sleep between searches
				ThreadUtils.sleepQuietly(1000);

				// stop may clear the service during a sleep; returning here still reaches the
				// finally that clears the flag.
				upnpService = getUpnpService();
				if (upnpService == null) return;
			}

			// One more search if no new devices were found
			upnpService = getUpnpService();
			// A last AVTransport search is sent only when no new device appeared during the loop.
			if (upnpService != null && deviceCount <= baseDeviceCount) {
				UpnpUtils.searchAvTransport(upnpService);
			}

		} finally {
			thoroughSearchActive = false;
		}
	}

	@Override
	public List<RendererDevice> getRoutes() {
		if (debugEnabled) {
			Logger2.info(TAG, "getDevices(): mUpnpService=" + getUpnpService());
		}
		ArrayList<RendererDevice> devices = new ArrayList<>();
		AndroidUpnpService upnpService = getUpnpService();
		if (upnpService == null) return devices;
		Collection<RemoteDevice> remotes = upnpService.getRegistry().getRemoteDevices();
		for (RemoteDevice device : remotes) {
			addDeviceEntry(devices, device);
			RemoteDevice[] children = device.getEmbeddedDevices();
			for (RemoteDevice child : children) {
				addDeviceEntry(devices, child);
			}
		}
		return devices;
	}

	@Override
	public void start2() {
		if (thoroughSearchActive) {
			if (debugEnabled) {
				Logger2.info(TAG, "Thorough search already in progress");
			}
		} else {
			if (debugEnabled) {
				Logger2.info(TAG, "Running thorough search");
			}

			// Raised before the thread starts so runThoroughSearch reads the new round.
			searchRound++;

			// A dedicated thread keeps the blocking search off the main thread, as its assertion
			// requires.
			new Thread(new Runnable() {
				public void run() {
					runThoroughSearch();
				}
			}).start();
		}
	}

	@Override
	public void stop() {
		if (debugEnabled) {
			Logger2.info(TAG, "stopDeviceDiscovery()");
		}
		// The listener is removed while the service is still reachable, then the reference is
		// cleared so background tasks see null, and the service is unbound only if bindService
		// succeeded, since unbinding an unbound connection throws.
		AndroidUpnpService upnpService = getUpnpService();
		if (upnpService != null) {
			if (registryListener !=null) {
				upnpService.getRegistry().removeListener(registryListener);
			}
			setUpnpService(null);

		} else if (debugEnabled) {
			Logger2.info(TAG, "    upnpService is already null: WTF?");
		}
		if (serviceBound) {
			context.unbindService(serviceConnection);
			serviceBound = false;
		}
		// Nulled so the next startDiscovery registers a fresh listener.
		registryListener =null;
	}

	@Override
	public void setCallback(Callback cb) {
		if (debugEnabled) {
			Logger2.info(TAG, "startDeviceDiscovery()");
		}
		listener = cb;
		searchRound = 0;

		// Start the upnp service
		AndroidUpnpService upnpService = getUpnpService();
		if (upnpService == null) {
			Intent svcIntent = new Intent(context, UpnpUtils.getUpnpServiceClass());
			boolean success = context.bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			serviceBound = success;
			if (!success) {
				Logger2.error(TAG, "Failed to bind to upnp service");
			}
		} else {
			if (debugEnabled) {
				Logger2.info(TAG, "    already bound: WTF?");
			}
			startDiscovery(upnpService);
		}
	}

	/**
	 * The service is stored before startDiscovery so its background tasks find it through
	 * getUpnpService; the application is then initialized if it is a BaseApplication.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (debugEnabled) {
				Logger2.info(TAG, "onServiceConnected(): service=" + service);
			}
			AndroidUpnpService upnpService = (AndroidUpnpService)service;
			setUpnpService(upnpService);
			startDiscovery(upnpService);

			ContentApplication application = ContentApplication.getInstance();
			if (application instanceof BaseApplication) {
				((BaseApplication)application).initialize();
			}
		}

		// Only the reference is cleared; serviceBound and the listener stay, so stop still
		// unbinds.
		public void onServiceDisconnected(ComponentName className) {
			if (debugEnabled) {
				Logger2.info(TAG, "onServiceDisconnected: setting mUpnpService=null");
			}
			setUpnpService(null);
		}
	};

	/**
	 * Return the UpnpService instance if it has been bound to the context or NULL otherwise
	 */
	public synchronized AndroidUpnpService getUpnpService() {
		return upnpService;
	}


	/**
	 * Re-discover saved devices whose locations are not currently registered.
	 */
	public void rediscoverDevices(Context context) {
		ThreadUtils.assertNotMainThread();
		try {
			Map<String, RouteDevice> devices = RouteStore.loadDeviceMap(context);
			int count = 0;
			for (RouteDevice device : devices.values()) {
				Origin origin = device.toMediaDevice();
				if (origin.isUpnp()) {
					String location = origin.getValue();
					// Post-increment lets counts 0 to 19 through, so exactly 20 entries are
					// checked, registered or not.
					if (count++ < 20) {
						AndroidUpnpService service = getUpnpService();
						if (service != null && !UpnpUtils.isDeviceRegistered(service, origin.getValue())) {
							if (debugEnabled) {
								Logger2.info(TAG, "ReDiscovering " + device.getDisplayName());
							}
							UpnpUtils.refreshDescriptor(service, location);
						}
					} else if (debugEnabled) {
						Logger2.info(TAG, "Too many devices: not rediscovering "+device.getDisplayName());
					}
				}
			}
		} catch (Exception ex) {
			ContentApplication.assertFailWithCause(ex);
		}
	}

	/**
	 * Synchronized with getUpnpService so every thread sees the latest reference.
	 */
	public synchronized void setUpnpService(AndroidUpnpService service) {
		this.upnpService = service;
	}


	/**
	 * Remote additions and removals, local removals and failed discoveries each post a change
	 * notice; local additions are ignored. A failure also shows a long Toast with the exception
	 * text or a fallback message.
	 */
	private class DiscoveryRegistryListener extends DefaultRegistryListener {
		@Override
		public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, final Exception e) {
			ThreadUtils.postToMain(new Runnable() {
				@Override
				public void run() {
					String message = "Discovery failed of '" + device.getDisplayString() + "': "
							+ (e != null
							? e.toString()
							: "Couldn't retrieve device/service descriptors");
					Logger2.error(TAG, message);
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
			});
			notifyDevicesChanged();
		}

		@Override
      public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
         notifyDevicesChanged();
      }

      @Override
      public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
         notifyDevicesChanged();
      }

      @Override
      public void localDeviceRemoved(Registry registry, LocalDevice device) {
         notifyDevicesChanged();
      }

      @Override
      public void localDeviceAdded(Registry registry, LocalDevice device) {
      }
   }
}
