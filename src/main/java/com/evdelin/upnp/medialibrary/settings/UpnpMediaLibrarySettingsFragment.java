/*
 * Shows the UPnP media servers in a settings screen, merging saved media sources from
 * MediaLibraryHelper with the devices held in the Cling registry of the host activity's
 * AndroidUpnpService. Three local broadcasts attach or detach a registry listener, or reload the
 * saved sources. While attached, the listener adds, replaces or removes list entries on the UI
 * thread as devices appear, vanish or fail discovery. loadServers rebuilds the whole list through
 * refreshDevices and addDevices, and both full reloads and listener changes end in a sort by name.
 * Both the service and the discovery runner come from UpnpMediaLibrarySettingsActivity, so under
 * any other activity they are null and most steps return early.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import app.ContentApplication;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.upnp4.DeviceDiscoveryRunner;
import app.media3.MediaLibraryHelper;
import app.media.DeviceRecord;
import app.media.MediaSource;
import app.http.NetworkUtils2;
import app.httpserver.NetworkRouter;
import app.httpserver.UpnpMediaService;
import app.ads.ToastHelper;
import app.upnp5.UpnpUtils;
import app.util.Logger2;
import app.util.ThreadUtils;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;

public class UpnpMediaLibrarySettingsFragment extends BaseServerListFragment {
    public static final String TAG4 = Logger2.getTag(UpnpMediaLibrarySettingsFragment.class);

    /**
     * Pairs a media source with its live Cling device, or with null for an entry known only from
     * saved settings; availability means a live device is attached, and being active also needs
     * the source to be visible.
     */
    class DeviceEntry extends BaseServerListFragment.ServerItem {

        private final Device device;

        DeviceEntry(MediaSource device, Device wrapped) {
            super(device);
            this.device = wrapped;
        }

        @Override
        public boolean isAvailable() {
            return device != null;
        }

        @Override
        public boolean isActive() {
            return getServer().isVisible() && isAvailable();
        }

        @Override
        public boolean isUnavailable() {
            return !isAvailable();
        }
    }

    /**
     * Counts primary-button presses; it is never reset here, so the help button can appear from
     * the third press on.
     */
    protected int retryCount = 0;
    /**
     * Non-null only while attached to the registry; refreshDevices and loadServers also return
     * early while it is null, so the list is only rebuilt when registered.
     */
    private UpnpRegistryListener registryListener;
    /**
     * Raw map of saved sources whose values are cast to MediaSource in addDevices; it is empty
     * until onCreateView or reloadSettings fills it.
     */
    protected Map devices = Collections.emptyMap();

    /**
     * Null under any other host activity, so every caller must check for null.
     */
    private DeviceDiscoveryRunner getSettingsController() {
        FragmentActivity activity = getActivity();
        if (activity instanceof UpnpMediaLibrarySettingsActivity) {
            return ((UpnpMediaLibrarySettingsActivity) activity).getLibraryManager();
        }
        return null;
    }

    private AndroidUpnpService getUpnpService() {
        FragmentActivity activity = getActivity();
        if (activity instanceof UpnpMediaLibrarySettingsActivity) {
            return ((UpnpMediaLibrarySettingsActivity) activity)
                    .getUpnpService();
        }
        return null;
    }

    /**
     * Attaches at most one listener, and only while resumed with a bound service. On a fresh
     * attach with an empty list it starts a search through onPrimaryButtonClick and returns early;
     * in every other case it ends with a reload of the list.
     */
    private void registerListener() {
        if (resumed && registryListener == null) {
            AndroidUpnpService upnpService = getUpnpService();
            if (upnpService != null) {
                registryListener = new UpnpRegistryListener();
                upnpService.getRegistry().addListener(registryListener);

                reloadServers();
                if (serverAdapter != null && serverAdapter.getItemCount() == 0) {
                    onPrimaryButtonClick();
                    return;
                }
            }
        }
        reloadServers();
    }

    /**
     * Does nothing without a service or a listener; clearing the field lets registerListener
     * attach again later.
     */
    private void unregisterListener() {
        AndroidUpnpService upnpService = getUpnpService();
        if (upnpService == null) return;
        if (registryListener == null) return;

        upnpService.getRegistry().removeListener(registryListener);
        registryListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity context = requireActivity();
        // The first action attaches the listener, the second detaches it and the third rereads the
        // saved sources.
        IntentFilter filter = new IntentFilter("usdf_sik");
        filter.addAction("usdf_dik");
        filter.addAction("usdf_sdm");
        LocalBroadcastManager.getInstance(context).registerReceiver(serviceReceiver, filter);

        // The reload happens inside registerListener, which is why shouldReloadOnResume returns
        // false.
        registerListener();
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(serviceReceiver);
        unregisterListener();
        super.onDestroyView();
    }

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("usdf_sik".equals(
                    intent.getAction())) {
                registerListener();
            } else if ("usdf_dik".equals(
                    intent.getAction())) {
                unregisterListener();
            } else if ("usdf_sdm".equals(
                    intent.getAction())) {
                reloadSettings();
            }
        }
    };

    /**
     * Rereads the saved sources and the selected device through the application context, then
     * redraws the list from them.
     */
    protected void reloadSettings() {
        devices = MediaLibraryHelper.getDevices(ContentApplication.getAppContext());
        discoveredDeviceInfo = MediaLibraryHelper.getSelectedDevice(ContentApplication.getAppContext());
        reloadServers();
    }

    @Override
    protected boolean usesAvailabilityCheck() {
        return needsRefresh;
    }

    /**
     * Filter hook that every add path in this class consults, including the listener's; here it
     * admits every entry.
     */
    protected boolean shouldAddDevice(ServerItem item) {
        return true;
    }

    /**
     * Lets refreshView fall back to the empty-list title when no status title is set.
     */
    protected boolean allowDefaultName() {
        return true;
    }

    @Override
    protected boolean shouldReloadOnResume() {
        // Addressed in registerListener()
        return false;
    }

    /**
     * The title comes from the service status only when needsRefresh is set and the service is the
     * app's LocalBinder. The description is set if NetworkUtils2.isActiveTunTap reports any of the
     * router's interfaces. Either value may reach updateViewState as null.
     */
    @Override
    protected void refreshView() {
        AndroidUpnpService upnpService = getUpnpService();
        if (upnpService == null) return;

        String title = null;
        String description = null;
        if (needsRefresh &&
                (upnpService instanceof UpnpMediaService.LocalBinder)) {
            title = ((UpnpMediaService.LocalBinder) upnpService).getStatus();
            UpnpMediaService service =
                    ((UpnpMediaService.LocalBinder) upnpService).getService();

            NetworkRouter router = service.getRouter();
            if (router != null) {
                NetworkAddressFactory networkInfo = router.getNetworkAddressFactory();
                if (networkInfo != null) {
                    // The loop does not break, but every match writes the same text, so one
                    // matching interface is enough.
                    for (Iterator<NetworkInterface> it = networkInfo.getNetworkInterfaces(); it.hasNext(); ) {
                        NetworkInterface iface = it.next();
                        boolean isVpn = NetworkUtils2.isActiveTunTap(iface);
                        if (isVpn) {
                            description = "Using VPN network interface";
                        }
                    }
                }
            }
        }

        // The empty-list title is used only when no status title was found, the list is empty and
        // allowDefaultName allows it.
        if (title == null
                && serverAdapter != null
                && serverAdapter.getItemCount() == 0
                && allowDefaultName()
        ) {
            Context context = getContext();
            if (context != null) {
                title = context.getString(R.string.emptyListTitle);
            }
        }
        updateViewState(title, description);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // When the base class gives no view, the saved sources are not loaded either.
        if (view == null) return null;

        // Loaded here so that the first reload after onResume already has the saved sources to
        // show.
        devices = MediaLibraryHelper.getDevices(ContentApplication.getAppContext());
        discoveredDeviceInfo = MediaLibraryHelper.getSelectedDevice(ContentApplication.getAppContext());

        return view;
    }

    /**
     * Selected device record; it is set in onCreateView and in reloadSettings.
     */
    protected DeviceRecord discoveredDeviceInfo;

    @Override
    protected boolean showsPrimaryButton() {
        return needsRefresh;
    }

    @Override
    public void onPrimaryButtonClick() {
        final AndroidUpnpService upnpService = getUpnpService();
        if (upnpService == null) {
            ContentApplication.assertFail();
            return;
        }

        startRefreshTimer();
        UpnpMediaService service =
                UpnpUtils.getUpnpController(upnpService);
        if (service != null) {
            service.getErrorStatusAndTryToFix();
        }
        DeviceDiscoveryRunner controller = getSettingsController();
        if (controller != null) {
            controller.start();
        }
        // While needsRefresh is set and no refresh is running, the list is rebuilt at once.
        // Otherwise it is cleared and rebuilt 250 ms later on the main handler.
        if (needsRefresh && !refreshing) {
            // Refresh existing servers
            loadServers(false);
            refreshView();
        } else {
            // Refresh UI
            serverAdapter.clearItems();
            ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadServers(false);
                    refreshView();
                }
            }, 250);
        }
        retryCount++;
        // Example: the third press makes retryCount 3, which is more than 2, so the help button is
        // shown. The GONE check means its click listener is set only once.
        if (retryCount > 2
                && getView() != null
                && secondaryButton != null
                && secondaryButton.getVisibility() == View.GONE
        ) {
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        SelectDeviceHelpActivity.start(activity, false);
                    }
                }
            });
        }
    }

    /**
     * Returns false, without touching the list, unless resumed, registered and holding an adapter.
     * The refresh timer is cancelled only when the registry held a device and the caller asked for
     * it. A content-directory search is then started while needsRefresh is set.
     */
    protected boolean refreshDevices(boolean cancelRefresh, Map devices) {
        if (!resumed) return false;
        if (registryListener == null) return false;
        if (serverAdapter == null) return false;

        serverAdapter.clearItems();

        AndroidUpnpService upnpService = getUpnpService();
        final boolean foundActive = addDevices(upnpService, devices);
        if (foundActive && cancelRefresh) {
            cancelRefreshTimer();
        }

        if (upnpService != null && needsRefresh) {
            UpnpUtils.searchContentDirectory(upnpService);
        }
        return true;
    }

    /**
     * When needsRefresh is unset, nothing is added and true is returned, so refreshDevices treats
     * it as a found device. Otherwise the saved UPnP sources are added first as entries without a
     * device, which makes them show as unavailable.
     */
    private boolean addDevices(AndroidUpnpService upnpService, Map devices) {
        if (!needsRefresh) {
            return true;
        }
        boolean foundActive = false;
        for (Object object : devices.values()) {
            MediaSource mediaSource = (MediaSource) object;
            // Saved sources whose root item does not match the UPNP type are not listed by this
            // fragment.
            if (!mediaSource.getRootItem().matchesType("UPNP")) {
                continue;
            }
            DeviceEntry entry = new DeviceEntry(mediaSource, null);
            if (shouldAddDevice(entry)) {
                serverAdapter.addItem(entry);
            }
        }

        if (upnpService != null
                && registryListener != null) {
            for (Object deviceObj : upnpService.getRegistry().getDevices()) {
                Device device = (Device) deviceObj;
                // addDevice posts its work to the UI thread, so live entries arrive after this
                // method returns and then go through replaceItem against the saved entries added
                // above.
                registryListener.addDevice(device);
                if (device instanceof RemoteDevice) {
                    RemoteDevice remoteDevice = (RemoteDevice)device;
                    // Embedded devices are walked only for remote devices, and only one level
                    // deep.
                    for (Object childDeviceObj : remoteDevice.getEmbeddedDevices()) {
                        RemoteDevice child = (RemoteDevice) childDeviceObj;
                        registryListener.addDevice(child);
                    }
                }
                // Set for any device in the registry, even one without a content directory, which
                // addDevice will skip.
                foundActive = true;
            }
        }
        return foundActive;
    }

    @Override
    protected void loadServers(boolean force) {
        if (!resumed) return;
        if (registryListener == null) return;
        if (serverAdapter == null) return;

        if (getActivity() == null) return;
        refreshDevices(force, devices);

        serverAdapter.sortItems(DeviceNameComparator.INSTANCE);
    }

    /**
     * Each change to the adapter is posted with runOnUiThread, and getActivity() is checked again
     * in the posted code.
     */
    private class UpnpRegistryListener
            extends DefaultRegistryListener {

        /**
         * Added local devices are ignored; a local device only affects the list when it is
         * removed.
         */
        @Override
        public void localDeviceAdded(final Registry registry,
                      final LocalDevice localDevice) {

        }

        @Override
        public void localDeviceRemoved(final Registry registry,
                      final LocalDevice localDevice) {
            updateDevice(localDevice);
        }

        @Override
        public void remoteDeviceRemoved(final Registry registry,
                      final RemoteDevice remoteDevice) {
            updateDevice(remoteDevice);
        }

        // Replaces the live entry of the device with a stored one, if the device was saved
        void updateDevice(Device device) {
            final Activity activity = getActivity();
            if (activity == null) return;

            // getActivity() is checked again inside the runnable because the activity may be gone by the
            // time the posted work runs.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity pluginActivity = getActivity();
                    if (pluginActivity == null) return;

                    // The entry is built from the device only so that the adapter can find and
                    // remove the live entry.
                    MediaSource deviceEntry = UpnpUtils.createMediaSource(device);
                    DeviceEntry entry = new DeviceEntry(deviceEntry, device);
                    serverAdapter.removeItem(entry);

                    // A saved device is added back without a live device, so it shows as
                    // unavailable instead of leaving the list.
                    if (MediaLibraryHelper.getDevice(pluginActivity, UpnpUtils.createDeviceRecord(device)) != null) {
                        entry = new DeviceEntry(deviceEntry, null);
                        if (shouldAddDevice(entry)) {
                            serverAdapter.addItem(entry);
                        }
                    }

                    refreshView();
                    serverAdapter.sortItems(DeviceNameComparator.INSTANCE);
                }
            });
        }

        /**
         * Logs the failure and shows it in a toast on the UI thread, then falls back to
         * updateDevice so that the failed device is removed or shown as saved. Example message:
         * "Discovery failed of 'Name': " followed by the exception text, or by the descriptor text
         * when the exception is null.
         */
        @Override
        public void remoteDeviceDiscoveryFailed(final Registry registry,
                      final RemoteDevice remoteDevice,
                      final Exception ex) {

            final Activity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = getActivity();
                    if (activity == null) return;

                    String errorMessage =
                            "Discovery failed of '" + remoteDevice.getDisplayString()
                                    + "': "
                                    + (ex != null ? ex.toString()
                                    : "Couldn't retrieve device/service descriptors");
                    Logger2.log(TAG4, errorMessage);
                    ToastHelper.makeTextFromCharSequence(activity, errorMessage,
                            Toast.LENGTH_SHORT).show();
                }
            });
            updateDevice(remoteDevice);
        }

        @Override
        public void remoteDeviceAdded(final Registry registry,
                      final RemoteDevice device) {
            addDevice(device);
        }

        /**
         * Null devices and devices without a content directory service are skipped. A device that
         * is not fully hydrated is only logged and still listed.
         */
        void addDevice(final Device device) {
            if (device == null) return;

            if (!device.isFullyHydrated()) {
                Logger2.log(TAG4, "Strange, not fully hydrated: " +
                        device.getDisplayString());
            }
            if (device.findService(UpnpUtils.CONTENT_DIRECTORY_TYPE) == null) {
                return;
            }

            final Activity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity pluginActivity = getActivity();
                    if (pluginActivity == null) return;

                    // A saved source is preferred over a fresh one, so that the stored record is
                    // what the list shows for that device.
                    MediaSource deviceEntry = MediaLibraryHelper.getDevice(pluginActivity, UpnpUtils.createDeviceRecord(device));
                    if (deviceEntry == null) {
                        deviceEntry = UpnpUtils.createMediaSource(device);
                    }
                    DeviceEntry entry = new DeviceEntry(deviceEntry, device);
                    // An existing entry is replaced in place; a new one is added only if
                    // shouldAddDevice admits it.
                    boolean found = serverAdapter.replaceItem(entry);
                    if (!found && shouldAddDevice(entry)) {
                        serverAdapter.addItem(entry);
                    }
                    refreshView();
                    serverAdapter.sortItems(DeviceNameComparator.INSTANCE);
                }
            });
        }
    }

    /**
     * Raw comparator used by every sort in this fragment; each argument must be a ServerItem or
     * the cast fails.
     */
    public static final class DeviceNameComparator implements Comparator {
        static final DeviceNameComparator INSTANCE = new DeviceNameComparator();

        public int compareByName(ServerItem arg0, ServerItem arg1) {
            String name0 = arg0.getServer().getName();
            String name1 = arg1.getServer().getName();
            // Names compare ignoring case, and a null name sorts last: comparing null with "a"
            // gives 1, and comparing "a" with null gives -1.
            return name0 != null && name1 != null
                    ? name0.compareToIgnoreCase(name1)
                    : (name0 == null ? 1 : -1);
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareByName((BaseServerListFragment.ServerItem) arg0,
                    (BaseServerListFragment.ServerItem) arg1);
        }
    }
}
