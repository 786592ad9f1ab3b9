/*
 * Shows a list of output devices and lets the user pick one, open its settings, or forget a stored
 * device that is no longer seen. The list merges devices reported live by up to two discovery
 * sources (a Cast route source and a UPnP device discovery) with devices saved in RouteStore. The
 * intent's mode value decides which sources exist and whether rows select a route or open
 * settings. Source change callbacks, Wi-Fi broadcasts and the refresh button all go through one
 * debounced refresh, which reloads the adapter and then updates the status views. The discoverers
 * list, the pending-refresh flag and the adapter are shared by these paths.
 */
package com.evdelin.mediarenderer.ui.settings;

import com.evdelin.app.upnpcast.R;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.mediarouter.media.MediaRouter;

import app.ads.ConditionDialogManager;
import app.ContentApplication;
import app.cast3.CastPrepareTask;
import app.upnp.UpnpServiceActivity;
import app.dialog.DialogHelper;
import app.image.GlideHelper;
import app.lifecycle.ThemedActivity;
import com.google.android.gms.cast.framework.CastSession;
import app.renderer.CastRendererDevice;
import app.renderer.RendererDevice;
import app.renderer.UpnpRendererDevice;
import app.res.StringIds;
import app.upnp7.CastStateDumper;
import app.upnp7.HttpCapableCaps;
import app.upnp7.RouteDevice;
import app.upnp7.RouteStore;
import app.upnp7.RouteUtil;
import app.settings.CastHelper;
import app.settings.RendererSettings;
import app.upnp4.ManualDeviceUrlDialog;
import app.util.AnalyticsTracker;
import app.util.AndroidUtils;
import app.util.DrawableUtils;
import app.util.Logger2;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fourthline.cling.android.AndroidUpnpService;

import com.evdelin.upnp.medialibrary.settings.SelectDeviceHelpActivity;

public class SelectOutputDeviceActivity extends UpnpServiceActivity implements RouteSource.Callback {
    private static final String TAG = "SelectOutputDeviceActivity";
    /**
     * Read once when the class is loaded; it gates only logging and the debug button, while the
     * debug panel and the id suffix on titles check ContentApplication.assertionsEnabled()
     * directly each time.
     */
    private static final boolean DEBUG = ContentApplication.assertionsEnabled();

    /**
     * The extra holds an int mode: 0 (also used when the extra is missing) shows every allowed
     * source, 1 keeps only the Cast source, and 2 keeps only the UPnP discovery.
     */
    private static final String EXTRA_MODE_KEY = "mode_key";

    /**
     * Used by onItemClick to tag analytics with the route type of the clicked device before it is
     * selected.
     */
    public static void setPlayerType(AnalyticsTracker tracker, String playerType) {
        tracker.setTrackingParam("player_type", playerType);
    }

    public static void start(Context context, int mode) {
        Intent intent = new Intent(context, SelectOutputDeviceActivity.class);
        intent.putExtra(EXTRA_MODE_KEY, mode);
        context.startActivity(intent);
    }

    /**
     * Rebuilt by startDiscovery2 and emptied by stopDiscovery2; reloadRoutes, findUpnpService and
     * onRefreshUIClicked all iterate it, so its contents decide both which devices appear and
     * which UPnP service is exposed.
     */
    private final List<RouteSource> discoverers = new ArrayList<>(2);
    /**
     * Set to null after unregistering, so unregisterWifiReceiver can run more than once without
     * unregistering twice.
     */
    private WifiStateReceiver wifiReceiver;
    private RouteAdapter routeAdapter;
    private View statusContainer;
    private TextView statusText;
    private Button refreshButton;
    private ViewGroup listContainer;
    private ListView listView;
    private View debugPanel;
    private TextView debugText;
    /**
     * These colors are resolved from theme attributes once in onCreate and reused by every getView
     * call.
     */
    private int defaultBackgroundColor;
    private int selectedBackgroundColor;
    private int iconColor;
    private int primaryTextColor;
    private int secondaryTextColor;
    private int selectedTextColor;
    /**
     * False under the modeDark theme; the selected row then still gets the selected background,
     * but its text and icons keep the normal primary, secondary and icon colors.
     */
    private boolean useSelectedColors;
    private int mode;
    /**
     * True for any mode other than 0; in that state rows open device settings instead of selecting
     * a route, and the row highlight, settings button and Cast status box are not used.
     */
    private boolean selectMode;

    /**
     * Debounce flag: set when a delayed refresh is posted and cleared only inside refreshRoutes
     * once the adapter has been reloaded.
     */
    private boolean refreshPending = false;
    /**
     * Counts calls to onRefreshUIClicked; it is never reset, so it keeps rising for the life of
     * the activity.
     */
    private int refreshRequests = 0;

    /* { FRAMEWORK METHODS */

    @Override
    public void onChanged() {
        scheduleRefresh();
    }

    @Override
    public AndroidUpnpService getUpnpService() {
        return findUpnpService();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The order matters: mode must be read before startDiscovery2 chooses its sources, and
     * routeAdapter must exist before startDiscovery2, because its final refreshRoutes and any
     * early onChanged callback both need the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DEBUG) Logger2.i(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        mode = getIntent().getIntExtra(EXTRA_MODE_KEY, 0);
        selectMode = mode != 0;

        setContentView(R.layout.select_output_device_activity);

        TextView titleText = (TextView)findViewById(R.id.selectModeTitle);
        if (selectMode) {
            titleText.setText(R.string.selectModeTitle);
        } else {
            titleText.setVisibility(View.GONE);
        }

        defaultBackgroundColor = AndroidUtils.getThemeColorOrDefault(this, R.attr.rowBackground);
        selectedBackgroundColor = AndroidUtils.getThemeColorOrDefault(this, R.attr.selectedRowBackground);
        iconColor = AndroidUtils.getThemeColorOrDefault(this, R.attr.iconTint);
        primaryTextColor = AndroidUtils.getThemeColorOrDefault(this, android.R.attr.textColorPrimary);
        secondaryTextColor = AndroidUtils.getThemeColorOrDefault(this, android.R.attr.textColorSecondary);
        selectedTextColor = AndroidUtils.getThemeColorOrDefault(this, R.attr.selectedTextColor);
        // Compares the active theme resource, so any theme other than modeDark turns on the
        // dedicated selected-row colors.
        useSelectedColors = getThemeRes() != R.style.modeDark;
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        wifiReceiver = new WifiStateReceiver();

        listContainer = (ViewGroup) findViewById(R.id.listContainer);
        listView = (ListView)findViewById(R.id.deviceList);

        statusContainer = findViewById(R.id.statusContainer);
        statusText = (TextView) findViewById(R.id.statusText);
        refreshButton = (Button) findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleRefresh();
            }
        });

        debugPanel = findViewById(R.id.debugPanel);
        debugText = (TextView) findViewById(R.id.debugText);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Title choice follows mode: 2 gives the UPnP title, 1 gives the route title, and
            // every other value, including 0, gives the general output-device title.
            String title = mode == 2
                    ? getString(R.string.selectUpnpDeviceTitle)
                    : mode == 1
                        ? getString(R.string.selectRouteTitle)
                        : getString(R.string.selectOutputDeviceTitle);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }

        routeAdapter = new RouteAdapter(this);
        listView.setAdapter(routeAdapter);
        listView.setOnItemClickListener(routeAdapter);
        // The ListView shows this empty view whenever the adapter holds no rows, for example right
        // after onRefreshUIClicked clears it.
        listView.setEmptyView(findViewById(android.R.id.empty));

        startDiscovery2();

        AnalyticsTracker.create(this).logScreen("SelectOutputDevice");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.layout.select_output_device_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (DEBUG) Logger2.i(TAG, "onDestroy()");

        stopDiscovery2();

        routeAdapter = null;
        statusText = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (item.getItemId() == R.id.addRendererItem) {
            ManualDeviceUrlDialog dialog = new ManualDeviceUrlDialog();
            dialog.show(getSupportFragmentManager(), "add-upnp-renderer");
        } else if (item.getItemId() == R.id.helpItem) {
            SelectDeviceHelpActivity.start(this, true);
        } else {
            return false;
        }


        return true;

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only UPnP renderer devices are affected; the defaults are applied from the remote device and
     * stored under the route's device id, and every other device type is ignored.
     */
    private void saveUpnpRoute(RendererDevice device) {
        if (device instanceof UpnpRendererDevice) {
            UpnpRendererDevice mediaRouteUpnp = (UpnpRendererDevice) device;
            RendererSettings.applyDeviceDefaults(
                    getApplicationContext(),
                    mediaRouteUpnp.getRemoteDevice(),
                    device.getInfo().getDeviceId());
        }
    }

    /**
     * Clears the visible list at once, so the empty view shows while each source restarts; the new
     * list then arrives through the debounced refresh.
     */
    public void onRefreshUIClicked(View v) {

        if (routeAdapter != null) {
            routeAdapter.clear();
        }

        resetMediaRouter();

        for (RouteSource discoverer : discoverers) {
            discoverer.start2();
        }

        scheduleRefresh();

        // Enable help button after 2nd refresh attempt
        refreshRequests++;
        if (refreshRequests == 2) {
            Button helpButton = (Button) findViewById(R.id.helpButton);
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectDeviceHelpActivity.start(SelectOutputDeviceActivity.this, true);
                }
            });
        }
    }

    /**
     * The result comes from ContentApplication.isAdsAllowed; updateStatusViews and reloadRoutes
     * use it to choose between the normal and the restricted status texts.
     */
    private boolean isWifiEnabled() {
        return ContentApplication.isAdsAllowed(this);
    }

    /**
     * Cast devices are pinged only under the same isAdsAllowed condition; otherwise this method
     * does nothing.
     */
    private void resetMediaRouter() {
        if (ContentApplication.isAdsAllowed(this)) {
            RouteStore.pingCastDevices(getApplicationContext());
        }
    }

    /**
     * This is the only place refreshPending is cleared; when the adapter is null the flag stays
     * set and the list is left untouched.
     */
    private void refreshRoutes() {
        if (DEBUG) Logger2.i(TAG, "Refreshing routes now");

        if (routeAdapter != null) {
            routeAdapter.reloadRoutes();
            updateStatusViews();
            refreshPending = false;
        }
    }

    /**
     * The registered instance is kept in wifiReceiver so unregisterWifiReceiver can remove it
     * later; the filter carries only WIFI_STATE_CHANGED_ACTION.
     */
    private void registerWifiReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        wifiReceiver = new WifiStateReceiver();
        registerReceiver(wifiReceiver, intentFilter);
    }

    private void unregisterWifiReceiver() {
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hidden until the window gains focus
        listContainer.setVisibility(View.INVISIBLE);

    }

    /**
     * The wanted route is stored first so the row highlight and Cast status box follow the new
     * choice on the next reload. For a non-persistent device, a running Cast session is stopped
     * without resetting local playback when the router's selected route has a Cast id, and then
     * the device is prepared.
     */
    private void selectRoute(RendererDevice device, boolean finishActivity) {

        // Keep track of selected route
        RouteStore.setWantedRoute(this, device.getInfo().getDeviceId());

        if (!device.isPersistent()) {
            String selectedId = RouteUtil.getRouter().getSelectedRoute().getId();
            if (RouteStore.isCastId(selectedId)) {
                if (CastHelper.getCurrentSession() != null) {
                    setCastActive(true, false);
                }
            }

            // For temporary routes, prepare them as soon as activated
            device.prepare(getApplicationContext());
        }

        if (finishActivity) {
            finish();
        } else {
            // When the activity stays open the list is reloaded right away, without the debounce,
            // so the highlight moves to the new row.
            if (routeAdapter != null) {
                routeAdapter.reloadRoutes();
            } else {
                ContentApplication.assertFail();
            }
        }
    }

    /**
     * Stop the current session.
     */
    void setCastActive(boolean stopCast, boolean resetLocal) {
        // Both flags go straight to CastHelper.stopCurrent; selectRoute passes (true, false) when
        // switching routes, and the row's Stop button passes (true, true).
        CastHelper.stopCurrent(stopCast, resetLocal);
    }

    AndroidUpnpService findUpnpService() {
        // Only the first DeviceDiscovery in the list is used; startDiscovery2 adds at most one.
        for (RouteSource discoverer : discoverers) {
            if (discoverer instanceof DeviceDiscovery) {
                return ((DeviceDiscovery) discoverer).getUpnpService();
            }
        }

        return null;
    }

    /**
     * Builds one text block per router route, with flags and a selected mark found by comparing
     * ids against the router's selected route, and shows it in a dialog whose text can be copied.
     */
    public void onShowRoutes(View v) {
        MediaRouter mediaRouter = RouteUtil.getRouter();
        List<MediaRouter.RouteInfo> list = mediaRouter.getRoutes();
        String out = "";
        for (MediaRouter.RouteInfo route : list) {
            out += "ROUTE: " + route + "\n";
            out += ", isDefault=" + route.isDefault();
            out += ", isBluetooth=" + route.isBluetooth();
            out += ", connState=" + route.getConnectionState();
            out += ", isEnabled=" + route.isEnabled();
            out += ", isSelected=" + (TextUtils.equals(route.getId(), mediaRouter.getSelectedRoute().getId()));
            out += "\n";
            out += "\n";
        }

        DialogHelper.showCopyable(this, "Routes", out);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && listContainer.getVisibility() != View.VISIBLE) {
            // Animate the list in
            TransitionManager.beginDelayedTransition(listContainer,new Fade(Fade.IN).setDuration(300));

            updateStatusViews();
        }
    }

    /* } */

    /* { UTILITY METHODS */

    public void scheduleRefresh() {
        // Calls made while a refresh is pending are dropped; for example, onChanged at 0 ms, 100
        // ms and 300 ms results in a single reload at about 500 ms. With no adapter nothing is
        // posted and an assertion failure is reported.
        if (routeAdapter != null) {
            // Schedule a refresh to happen 500ms later
            final int timeToThink = 500;

            if (!refreshPending) {
                if (DEBUG) Logger2.i(TAG, "Accepted refresh request...refreshing in " + timeToThink + "ms");

                refreshPending = true;
                ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshRoutes();
                    }
                }, timeToThink);
            } else {
                if (DEBUG) Logger2.i(TAG, "Ignoring refresh request...already pending");
            }
        } else {
            ContentApplication.assertFail();
        }
    }

    /**
     * The stored device type is replaced and saved only when it differs from the requested one. If
     * no enabled router route matches, the method returns without selecting anything and without
     * showing a message.
     */
    void selectDevice(String requestedRouteId, String requestedDeviceType, boolean finishActivity) {
        if (DEBUG) Logger2.i(TAG, "selectDevice: routeId=" + requestedRouteId + ", deviceType=" + requestedDeviceType);

        Map<String, RouteDevice> map = RouteStore.loadDeviceMap(this);
        RouteDevice routeDevice = map.get(requestedRouteId);
        if (routeDevice == null) {
            final String message = getString(R.string.deviceNotFound);
            DialogHelper.showMessage(this, message);
            return;
        }

        String prevDeviceType = routeDevice.getDeviceType();
        if (!TextUtils.equals(prevDeviceType, requestedDeviceType)) {
            routeDevice.setDeviceType(requestedDeviceType);
            RouteStore.saveDeviceSafely(this, routeDevice);
        }

        RendererDevice activeDevice = null;
        boolean isCastRoute = RouteStore.isCastId(requestedRouteId);
        // Only Cast ids can produce a device here, and only when a router entry has the same id
        // and passes its isEnabled() check. If several entries match, the last one wins.
        if (isCastRoute) {
            MediaRouter router = RouteUtil.getRouter();
            List<MediaRouter.RouteInfo> castDevices = router.getRoutes();
            for (MediaRouter.RouteInfo route : castDevices) {
                if (route.isEnabled() && route.getId().equals(requestedRouteId)) {
                    activeDevice = new CastRendererDevice(route, routeDevice);
                }
            }
        }

        if (activeDevice != null) {
            selectRoute(activeDevice, finishActivity);
        }
    }

    /**
     * Example of the source rules: mode 0 with UPnP enabled gets both sources, mode 0 with it
     * disabled gets only Cast, mode 1 gets only Cast, and mode 2 gets only UPnP discovery. The &&
     * binds tighter than ||, so mode 2 adds discovery whatever the UPnP setting.
     */
    public void startDiscovery2() {
        if (DEBUG) Logger2.i(TAG, "startDiscovery()");

        resetMediaRouter();
        registerWifiReceiver();

        discoverers.clear();
        if (!selectMode || mode == 1) {
            // The last argument is true only outside select mode.
            discoverers.add(new CastRouteSource(getApplicationContext(), RouteUtil.getRouter(), !selectMode));
        }
        if (!selectMode && RendererSettings.isUpnpOptionEnabled(getApplicationContext()) || mode == 2) {
            discoverers.add(new DeviceDiscovery(getApplicationContext()));
        }

        for (RouteSource discoverer : discoverers) {
            // The callback is attached before start2, so changes a source reports while starting
            // still reach onChanged.
            discoverer.setCallback(this);
            discoverer.start2();
        }

        // The first fill runs at once rather than through scheduleRefresh, so persisted devices
        // appear without the 500 ms delay.
        refreshRoutes();
    }

    /**
     * After this, reloadRoutes finds no live devices and lists only back-filled persisted ones,
     * and findUpnpService returns null.
     */
    public void stopDiscovery2() {
        if (DEBUG) Logger2.i(TAG, "stopDiscovery()");

        unregisterWifiReceiver();

        for (RouteSource discoverer : discoverers) {
            discoverer.stop();
        }
        discoverers.clear();
    }

    /**
     * Returns early with an assertion failure if any view or the adapter is missing; onDestroy
     * leaves the views in place but sets routeAdapter to null.
     */
    private void updateStatusViews() {
        if (statusContainer == null || listContainer == null || routeAdapter == null) {
            ContentApplication.assertFail();
            return;
        }

        boolean adsAllowed = isWifiEnabled();

        String statusMessage = "";
        // A status line appears only when isWifiEnabled() is false: the no-devices text for an
        // empty adapter, otherwise the devices-found text. When it is true the message stays empty
        // and the status container is hidden.
        if (!adsAllowed) {
            int count = routeAdapter.getCount();
            if (count < 1) {
                statusMessage = getString(R.string.noDevicesStatus);
            } else {
                statusMessage = getString(R.string.devicesFoundStatus);
            }
        }

        listContainer.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(statusMessage)) {
            statusContainer.setVisibility(View.VISIBLE);
            statusText.setText(statusMessage);
        } else {
            if (listContainer.getVisibility() != View.VISIBLE) {
                TransitionManager.beginDelayedTransition(listContainer,new Fade(Fade.IN).setDuration(300));
            }
            statusContainer.setVisibility(View.GONE);
        }

        // The debug panel describes the router's currently selected route and is shown only when
        // assertions are enabled.
        if (ContentApplication.assertionsEnabled()) {
            MediaRouter router = RouteUtil.getRouter();
            MediaRouter.RouteInfo currentRoute = router.getSelectedRoute();
            String debugMessage;
            debugMessage = "ROUTE: " + currentRoute.getName();
            debugMessage += ", isDefault=" + currentRoute.isDefault();
            debugMessage += ", isBluetooth=" + currentRoute.isBluetooth();
            debugMessage += ", connState=" + currentRoute.getConnectionState();
            debugMessage += ", isEnabled=" + currentRoute.isEnabled();
            debugMessage += ", isSelected=" + (TextUtils.equals(currentRoute.getId(), router.getSelectedRoute().getId()));
            debugMessage += "\n";
            debugMessage += "\n";

            debugText.setText(debugMessage);
            debugPanel.setVisibility(View.VISIBLE);
        } else {
            debugPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The device is saved first, because the dialog receives only its id; false is passed here,
     * while a row click on an unknown Cast type passes true.
     */
    private void openCastDeviceType(RouteDevice routeDevice) {
        RouteStore.saveDeviceSafely(this, routeDevice);
        CastVersionDialog dialog = CastVersionDialog.newInstance(routeDevice.getDeviceId(), false);
        dialog.show(getSupportFragmentManager(), "selectcastdevicetype");
    }


    /**
     * Used only in select mode. "ccv1" opens the Cast type dialog and "upnp-avtransport" opens
     * UPnP settings; every other type, including "ccv2", only shows a toast. The row's settings
     * button also accepts "ccv2".
     */
    private void handleRouteClick(RendererDevice device) {
        RouteDevice routeDevice = device.getInfo();

        String deviceType = routeDevice.getDeviceType();
        if (TextUtils.equals(deviceType,  "ccv1")) {
            openCastDeviceType(routeDevice);
        } else if (TextUtils.equals(deviceType,  "upnp-avtransport")) {
            openUpnpSettings(device);
        } else {
            Toast.makeText(this, R.string.deviceSettingsUnavailable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The device is saved before the local settings screen starts, and that screen is given no id.
     */
    private void openLocalSettings(RendererDevice device) {
        RouteStore.saveDeviceSafely(this, device.getInfo());
        LocalPlaybackDeviceSettingsActivity.start(this);
    }


    /**
     * Saves the device and applies the UPnP defaults before starting the settings screen with the
     * device id.
     */
    private void openUpnpSettings(RendererDevice device) {
        RouteDevice routeDevice = device.getInfo();
        RouteStore.saveDeviceSafely(this, routeDevice);
        saveUpnpRoute(device);
        UpnpPlaybackDeviceSettingsActivity.start(this, routeDevice.getDeviceId());
    }

    /* } */

    /* { ADAPTER CLASSES */

    private static final class RouteComparator implements Comparator<RendererDevice> {
        static final RouteComparator INSTANCE = new RouteComparator();

        /**
         * Devices whose ids are present sort ahead of those with missing ids; inside each group,
         * display names are compared with String.compareTo, which is case-sensitive, so "Zone"
         * sorts before "attic".
         */
        @Override
        public int compare(RendererDevice lhs, RendererDevice rhs) {
            if (lhs.isIdMissing() != rhs.isIdMissing()) { // One missing, one not
                return lhs.isIdMissing() ? 1 : -1; // Put missing at end
            } else { // Both missing or both not missing--compare titles
                return lhs.getInfo().getDisplayName().compareTo(rhs.getInfo().getDisplayName());
            }
        }
    }

    /**
     * An inner class, so it reads the activity's discoverers, selectMode and colors directly; the
     * resource id passed to super is 0 because getView inflates its own row layout.
     */
    private final class RouteAdapter extends ArrayAdapter<RendererDevice> implements AdapterView.OnItemClickListener {
        private final LayoutInflater inflater;

        RouteAdapter(Context context) {
            super(context, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Rebuilds the list from scratch: live devices from every source, then persisted devices
         * not seen live, then a sort. Example: live {A}, persisted {A, upnp B, local L} with UPnP
         * disabled gives only A, removes L from the store and skips B.
         */
        public void reloadRoutes() {
            if (DEBUG) ThreadUtils.isMainThread();

            clear();

            Map<String, RouteDevice> persistedRoutes = RouteStore.loadDeviceMap(getContext());

            // Add all currently available routes
            Set<String> availableIds = new HashSet<>();

            // No de-duplication happens between sources; if two sources report the same id, both
            // entries are added.
            for (RouteSource discoverer : discoverers) {
                for (RendererDevice device : (List<RendererDevice>) discoverer.getRoutes()) {
                    availableIds.add(device.getDeviceId());
                    add(device);
                }
            }

            boolean enableUpnp = RendererSettings.isUpnpOptionEnabled(getApplicationContext());

            // Back-fill persisted routes that are not currently available
            for (RouteDevice persistedDevice : persistedRoutes.values()) {
                if (!availableIds.contains(persistedDevice.getDeviceId())) {
                    // A persisted local-id device that no source reports is removed from the store
                    // for good, not just hidden.
                    if (RouteStore.isLocalId(persistedDevice.getDeviceId())) { // Clean up old automatic local route

                        if (DEBUG) Logger2.d(TAG, "Deleting old default route");

                        RouteStore.removeDevice(getContext(), persistedDevice.getDeviceId());
                        continue;
                    }

                    if (!enableUpnp && RouteStore.isUpnpId(persistedDevice.getDeviceId())) {
                        continue; // Drop UPnP route if not enabled
                    }

                    // Missing devices are wrapped so they can be listed; their name is replaced
                    // with a missing-device status, which getView then shows as the description
                    // line.
                    RendererDevice missingRouteWrapper = new HttpCapableCaps(persistedDevice);

                    String name = getString(R.string.missingDeviceStatus);

                    if (!isWifiEnabled()) {
                        name = getString(R.string.missingDeviceStatusRestricted);
                    }

                    missingRouteWrapper.setName(name);
                    add(missingRouteWrapper);
                }
            }

            sort(RouteComparator.INSTANCE);
            notifyDataSetChanged();
        }

        /**
         * Rows are recycled, so every branch below sets visibility, colors and listeners
         * explicitly; otherwise a reused view would keep the previous device's state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.output_device_item, parent, false);
            }

            final RendererDevice device = getItem(position);
            TextView titleView = (TextView) convertView.findViewById(R.id.deviceTitle);
            TextView descriptionView = (TextView) convertView.findViewById(R.id.deviceDescription);
            final RouteDevice routeDevice;

            if (device == null) {
                titleView.setText("Error: device == null");
                ContentApplication.assertFail();
                return convertView;
            }

            routeDevice = device.getInfo();
            titleView.setText(routeDevice.getDisplayName());
            if (ContentApplication.assertionsEnabled()) {
                titleView.append(", Id: " + routeDevice.getDeviceId());
            }

            String description = device.getName();
            // For the local device, the description becomes the output-route label followed by the
            // getName() text of the router's getBluetoothRoute() route, when that route exists.
            if (RouteStore.isLocalId(routeDevice.getDeviceId())) {
                MediaRouter router = RouteUtil.getRouter();
                MediaRouter.RouteInfo selectedRoute = router.getBluetoothRoute();
                if (selectedRoute != null) {
                    description = getString(R.string.outputRouteLabel) + ": " + selectedRoute.getName();
                }
            }

            if (TextUtils.isEmpty(description)) {
                descriptionView.setVisibility(View.GONE);
                descriptionView.setText("");
            } else {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(description);
            }

            // Matches isEnabled, so an unavailable device both looks disabled and ignores clicks.
            convertView.setEnabled(device.isAvailable());

            String savedRouteId = RouteStore.getWantedRouteId(getContext());
            // Example: with no saved wanted id, the local device's row is treated as selected;
            // once a wanted id is saved, only the row with exactly that id is.
            boolean isUserSelectedRoute = (savedRouteId != null && savedRouteId.equals(routeDevice.getDeviceId())) ||
                    (savedRouteId == null && RouteStore.isLocalId(device.getDeviceId()));
            ImageView routeIcon;
            ImageView removeButton;

            removeButton = (ImageView) convertView.findViewById(R.id.deviceRemoveIcon);
            routeIcon = (ImageView) convertView.findViewById(R.id.deviceRouteIcon);

            // The highlight is applied only outside select mode; in select mode every row uses the
            // default colors.
            if (isUserSelectedRoute && !selectMode) {
                // Highlight selected route for user
                convertView.setBackgroundColor(selectedBackgroundColor);
                titleView.setTextColor(useSelectedColors ? selectedTextColor : primaryTextColor);
                descriptionView.setTextColor(useSelectedColors ? selectedTextColor : secondaryTextColor);

                DrawableUtils.tintImageDrawable(routeIcon, useSelectedColors ? selectedTextColor : iconColor);
                DrawableUtils.tintImageDrawable(removeButton, useSelectedColors ? selectedTextColor : iconColor);
            } else {
                convertView.setBackgroundColor(defaultBackgroundColor);
                titleView.setTextColor(primaryTextColor);
                descriptionView.setTextColor(secondaryTextColor);

                DrawableUtils.tintImageDrawable(routeIcon, iconColor);
                DrawableUtils.tintImageDrawable(removeButton, iconColor);
            }

            ImageView iconView = (ImageView) convertView.findViewById(R.id.deviceIcon);

            // A device icon URI is loaded through Glide; otherwise RouteStore picks a drawable id,
            // and the tint is applied only when that id is one RouteStore knows.
            Uri iconUri = device.getIconUri();
            if (iconUri != null) {
                GlideHelper.loadUri(SelectOutputDeviceActivity.this, iconUri, iconView);
            } else {

                boolean useOrange = !isUserSelectedRoute && themeRes == StringIds.stringId;
                int id = RouteStore.getDeviceIcon(routeDevice, device.isPersistent(), useOrange);
                iconView.setImageResource(id);

                if (RouteStore.isKnownIcon(id)) {
                    DrawableUtils.tintImageDrawable(iconView, isUserSelectedRoute && useSelectedColors ? selectedTextColor : iconColor);
                }
            }

            View forgetButton = convertView.findViewById(R.id.deviceForgetButton);
            // Shown only for persistent devices whose id is missing; the listener is attached on
            // every row regardless.
            forgetButton.setVisibility(device.isPersistent() && device.isIdMissing() ? View.VISIBLE : View.GONE);
            forgetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wanted device is read before removal. If the forgotten device was the
                    // wanted one, the wanted route becomes the id of the router's getDefaultRoute() route.
                    RouteDevice incomingRoute = RouteStore.getWantedDevice(getContext());
                    RouteStore.removeDevice(getContext(), routeDevice.getDeviceId());
                    if (incomingRoute != null && incomingRoute.getDeviceId().equals(routeDevice.getDeviceId())) {
                        MediaRouter router = RouteUtil.getRouter();
                        RouteStore.setWantedRoute(getContext(), router.getDefaultRoute().getId());
                    }

                    // Reloads at once instead of through scheduleRefresh, which also clears any
                    // pending-refresh flag.
                    refreshRoutes();
                }
            });

            View settingsButton = convertView.findViewById(R.id.deviceSettingsButton);
            String deviceType = routeDevice.getDeviceType();
            // The settings button opens the Cast type dialog for "ccv1" or "ccv2", UPnP settings
            // for "upnp-avtransport", and local settings for "default"; any other type hides it.
            if (selectMode) { // Hide all of these since they don't apply in select mode
                settingsButton.setVisibility(View.GONE);
            } else if (TextUtils.equals(deviceType, "ccv1") || TextUtils.equals(deviceType, "ccv2")) {
                settingsButton.setVisibility(View.VISIBLE);
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCastDeviceType(routeDevice);
                    }
                });
            } else if (TextUtils.equals(deviceType, "upnp-avtransport")) {
                settingsButton.setVisibility(View.VISIBLE);
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUpnpSettings(device);
                    }
                });
            } else if (TextUtils.equals(deviceType, "default")) {
                settingsButton.setVisibility(View.VISIBLE);
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLocalSettings(device);
                    }
                });
            } else {
                settingsButton.setVisibility(View.GONE);
            }

            ImageView debugButton = (ImageView) convertView.findViewById(R.id.deviceDebugButton);
            TextView statusMessage = (TextView) convertView.findViewById(R.id.castStatusText);
            Button refreshButton = (Button) convertView.findViewById(R.id.castStatusButton);
            View statusTextContainer = convertView.findViewById(R.id.castStatusTextContainer);
            View statusButtonContainer = convertView.findViewById(R.id.castStatusButtonContainer);

            boolean isCast = RouteStore.isCastId(routeDevice.getDeviceId());
            boolean isCC3 = TextUtils.equals(routeDevice.getDeviceType(), "ccvunk");
            // The Cast status box is shown only on the wanted row, for a Cast id, on a
            // non-persistent device whose type is not "ccvunk".
            boolean showCastStatusBox = isUserSelectedRoute && isCast && !device.isPersistent() && !isCC3;
            if (showCastStatusBox) {

                if (DEBUG) {
                    debugButton.setVisibility(View.VISIBLE);
                    debugButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CastStateDumper.showCastDetails(SelectOutputDeviceActivity.this);
                        }
                    });
                } else {
                    debugButton.setVisibility(View.GONE);
                }
                String status = getString(R.string.castIdleStatus);

                // When the Cast route is active, the button stops it after clearing the prepare
                // instance, and the status adds the queue length when a queue exists, for example
                // "<active>, <queue label>: 3".
                boolean isCastRouteActive = CastPrepareTask.isCastRouteActive(getContext());

                if (isCastRouteActive) {
                    refreshButton.setText(R.string.castStopButton);
                    refreshButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CastPrepareTask.clearInstance();
                            setCastActive(true, true);
                        }
                    });

                    status = getString(R.string.castActiveStatus);
                    com.google.android.gms.cast.framework.media.MediaQueue mediaQueue = CastHelper.getMediaQueue();
                    if (mediaQueue != null) {
                        status += ", " + getString(R.string.castQueueLabel) + ": " +
                                mediaQueue.getItemCount() +
                                "";
                    }
                } else {
                    // When the route is not active, the status reads preparing while the session
                    // is connecting or a prepare task runs, and idle otherwise; the button starts
                    // a prepare with a null argument.
                    CastSession session = CastHelper.getCurrentSession();
                    if (session != null && (session.isConnecting() || CastPrepareTask.isPrepareRunning())) {
                        status = getString(R.string.castPreparingStatus);
                    }

                    refreshButton.setText(R.string.castStartButton);
                    refreshButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CastPrepareTask.prepare(null);
                        }
                    });
                }
                statusMessage.setText(status);
                statusTextContainer.setVisibility(View.VISIBLE);
                statusButtonContainer.setVisibility(View.VISIBLE);
            } else {
                // Resets the status box and debug button so a recycled view does not keep them
                // from a previous Cast row.
                debugButton.setVisibility(View.GONE);
                debugButton.setOnClickListener(null);
                statusTextContainer.setVisibility(View.GONE);
                statusButtonContainer.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position >= getCount()) {
                return false; // This is the "Empty" message
            }
            RendererDevice device = getItem(position);
            if (device == null) {
                ContentApplication.assertFail();
                return true;
            }
            return device.isAvailable();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RendererDevice device = getItem(position);
            if (device == null) {
                ContentApplication.assertFail();
                return;
            }

            if (!device.isAvailable()) {
                Toast.makeText(SelectOutputDeviceActivity.this, R.string.deviceUnavailable, Toast.LENGTH_LONG).show();
                return;
            }

            if (selectMode) {
                handleRouteClick(device);
            } else {
                String playerType = RouteStore.getRouteType(device.getDeviceId());
                AnalyticsTracker tracker = AnalyticsTracker.create(SelectOutputDeviceActivity.this);
                tracker.setCurrentScreen("Player_" + playerType);
                setPlayerType(tracker, playerType);
                RouteStore.saveDeviceSafely(SelectOutputDeviceActivity.this, device.getInfo());
                if (RouteStore.isUpnpId(device.getInfo().getDeviceId())) {
                    saveUpnpRoute(device);
                }

                ConditionDialogManager.getInstance().markPending(1);

                RouteDevice routeDevice = device.getInfo();
                if (TextUtils.equals(routeDevice.getDeviceType(), "ccvunk")) {
                    String deviceId = routeDevice.getDeviceId();
                    CastVersionDialog dialog = CastVersionDialog.newInstance(deviceId, true);
                    dialog.show(getSupportFragmentManager(), "selectcastdevicetype");
                } else {
                    // Passing true closes the activity after the route is chosen.
                    selectRoute(device, true);
                }
            }
        }
    }

    /**
     * Refreshes the device list when the Wi-Fi state changes.
     */
    private final class WifiStateReceiver extends BroadcastReceiver {
        /**
         * Handles either Wi-Fi action and ignores a null action; the extras are only logged, and
         * the work itself is the debounced refresh.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null && (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) ||
                    action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))) {
                if (DEBUG) Logger2.i(TAG, "onReceive(): intent=" + intent);

                Bundle extras = intent.getExtras();
                if (extras != null) {
                    if (DEBUG) Logger2.i(TAG, "  getExtras()=" + intent.getExtras());
                }

                scheduleRefresh();
            }
        }
    }


    /* } */
}
