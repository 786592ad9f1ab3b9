/*
 * Hosts the media library settings screen. It shows either a four-tab ViewPager of server lists
 * or, when launched with shared text that parses to a device lookup, a single configure or
 * auto-configure fragment in a separate container. It binds the UPnP service on create. On
 * connection it stores the service, starts discovery or a device ping in the background, sends a
 * local broadcast and hands the service to any configure fragment; disconnection reverses these
 * steps. Fragments call onDeviceSelected and finishWithDevice, and the latter saves the chosen
 * server as the selected device, then either shows auto-configure or closes the activity. The
 * service and its DeviceDiscoveryRunner are read and written through synchronized accessors.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.ads.ConditionDialogManager;
import app.ContentApplication;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.upnp4.AutoConfigureFragment;
import app.upnp4.DescriptorSettings;
import app.upnp4.DeviceDiscoveryRunner;
import app.upnp4.MediaLibrarySettingsFragment;
import app.lifecycle.ThemedActivity;
import app.media2.DeviceLookup;
import app.media3.BaseApplication;
import app.media3.MediaLibraryHelper;
import app.media3.MediaLibraryProvider;
import app.media.DeviceRecord;
import app.media.MediaSource;
import app.player.RendererRegistry;
import app.upnp5.UpnpUtils;
import app.util.AnalyticsTracker;
import app.util.Logger2;
import app.util.ThreadUtils;

import com.evdelin.medialibrary.mediastoreprovider.ui.MediaStoreProviderSettingsActivity;
import com.google.android.material.tabs.TabLayout;

import upnpsettings.R;
import app.upnp.UpnpServiceActivity;

import org.fourthline.cling.android.AndroidUpnpService;

public class UpnpMediaLibrarySettingsActivity extends UpnpServiceActivity {
    private static final String LOG_TAG = Logger2.makeTag(UpnpMediaLibrarySettingsActivity.class);

    /**
     * Only the value "autoconf" selects the auto-configure fragment; any other or missing value
     * selects the configure fragment.
     */
    public static final String FRAGMENT_TYPE_EXTRA = UpnpMediaLibrarySettingsActivity.class.getName() + "fragtype";

    private TabLayout tabLayout;

    private ViewPager viewPager;

    /**
     * A new runner is created on each non-null setUpnpService; on null the runner is asked to stop
     * and then dropped.
     */
    private DeviceDiscoveryRunner libraryManager;

    private AndroidUpnpService upnpService;

    private SettingsPagerAdapter pagerAdapter;

    /**
     * The container is visible only while the pager is hidden, and the reverse holds as well.
     */
    private int fragmentContainerId;

    /**
     * When connected, the service is handed out first, and then the application is initialized if
     * it is a BaseApplication.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            onServiceBound((AndroidUpnpService) service);

            Application application = getApplication();
            if (application instanceof BaseApplication) {
                ((BaseApplication) application).initialize();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            onServiceUnbound();
        }
    };

    private class SettingsPagerAdapter extends FragmentPagerAdapter {

        public SettingsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The count must match the cases in getPageTitle and getItem; other positions hit
         * assertFail and fall back to a placeholder.
         */
        public int getCount() {
            return 4;
        }

        public CharSequence getPageTitle(int position) {
            Context context = ContentApplication.getAppContext();
            switch (position) {
                case 0:
                    return context.getString(R.string.tab_upnp_servers);
                case 1:
                    return context.getString(R.string.tab_media_library_settings);
                case 2:
                    return context.getString(R.string.tab_default_servers);
                case 3:
                    return context.getString(R.string.tab_storage_servers);
            }
            ContentApplication.assertFail();
            return "?";
        }

        /**
         * FragmentPagerAdapter asks for an item only when no fragment exists yet for that
         * position, so each case builds a fresh instance.
         */
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new UpnpServerListFragment();
                case 1:
                    return new UpnpMediaLibrarySettingsFragment();
                case 2:
                    return new DefaultServerListFragment();
                case 3:
                    return new StorageServerListFragment();
            }
            ContentApplication.assertFail();
            return new UpnpMediaLibrarySettingsFragment();
        }
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upnp_media_library_settings);

        fragmentContainerId = R.id.fragment_container;

        this.tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        this.viewPager = (ViewPager) findViewById(R.id.view_pager);

        tabLayout.setupWithViewPager(viewPager);

        pagerAdapter = new SettingsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        Toolbar currentToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(currentToolbar);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);

        DeviceLookup deviceLookup = null;

        // Empty or unparsable shared text leaves deviceLookup null, and the tab pager is shown
        // instead.
        if (!TextUtils.isEmpty(sharedText)) {
            deviceLookup = DeviceLookup.parse(sharedText);
        }
        if (deviceLookup != null) {
            String fragmentType = getIntent().getStringExtra(FRAGMENT_TYPE_EXTRA);

            if (!TextUtils.isEmpty(fragmentType) && fragmentType.equals("autoconf")) {
                showAutoConfigureFragment(deviceLookup);
            } else {
                showConfigureFragment(deviceLookup);
            }
        } else {
            showViewPager();
        }

        // A bind is made on every create; onDestroy unbinds only while a service is still held.
        bindUpnpService();
    }

    /**
     * An existing fragment with this tag, for example one restored after recreation, is reused
     * rather than duplicated. A back-stack entry is added only when the container already holds a
     * fragment, so back or Up returns to it.
     */
    private void showAutoConfigureFragment(DeviceRecord deviceLookup) {
        viewPager.setVisibility(View.GONE);
        findViewById(fragmentContainerId).setVisibility(View.VISIBLE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        AutoConfigureFragment autoConfigureFragment = (AutoConfigureFragment) fragmentManager
                .findFragmentByTag("auto-configure-device-fragment-tag");
        if (autoConfigureFragment == null) {
            autoConfigureFragment = AutoConfigureFragment.newInstance(deviceLookup);
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.replace(fragmentContainerId, autoConfigureFragment,
                    "auto-configure-device-fragment-tag");
            if (fragmentManager.findFragmentById(fragmentContainerId) != null) {
                trans.addToBackStack(null);
            }
            trans.commit();
        }
    }

    /**
     * Either creates the configure fragment or re-targets the existing one at the new device. When
     * the service is already bound it is passed on now; otherwise onServiceBound does it later.
     */
    private void showConfigureFragment(DeviceRecord deviceLookup) {
        viewPager.setVisibility(View.GONE);
        findViewById(fragmentContainerId).setVisibility(View.VISIBLE);

        MediaLibrarySettingsFragment configureFragment = findConfigureFragment();
        if (configureFragment == null) {
            configureFragment = new MediaLibrarySettingsFragment();
            configureFragment.setDeviceId(deviceLookup);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.replace(fragmentContainerId, configureFragment,
                    "configure-device-fragment-tag");
            if (findSelectFragment() != null) {
                trans.addToBackStack(null);
            }
            trans.commit();
        } else {
            configureFragment.setDeviceId(deviceLookup);
        }

        AndroidUpnpService service = getUpnpService();
        if (service != null) {
            configureFragment.setUpnpService(service);
        }
    }

    private void showViewPager() {
        viewPager.setVisibility(View.VISIBLE);
        findViewById(fragmentContainerId).setVisibility(View.GONE);
    }

    private MediaLibrarySettingsFragment findConfigureFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return (MediaLibrarySettingsFragment) fragmentManager
                .findFragmentByTag("configure-device-fragment-tag");
    }

    private UpnpMediaLibrarySettingsFragment findSelectFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return (UpnpMediaLibrarySettingsFragment) fragmentManager
                .findFragmentByTag("select-device-fragment-tag");
    }

    // ********************************************************
    // Inits
    //
    // ********************************************************

    private void onServiceBound(AndroidUpnpService service) {
        // Stored first so the background runnable's getUpnpService call sees it.
        setUpnpService(service);
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                Context context = ContentApplication.getAppContext();

                if (context == null) {
                    return;
                }

                // With UPnP enabled the bound service runs discovery; otherwise devices are only
                // pinged, using the context.
                if (DescriptorSettings.isUpnpEnabledForApp()) {
                    AndroidUpnpService upnpService = getUpnpService();
                    if (upnpService != null) {
                        UpnpUtils.discoverAll(upnpService);
                    }
                } else {
                    UpnpUtils.pingAllDevices(context);
                }
            }
        });

        Intent intent;
        // Local broadcast telling listeners in this process that the service is available;
        // onServiceUnbound sends the counterpart action.
        intent = new Intent("usdf_sik");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        MediaLibrarySettingsFragment fragment = (MediaLibrarySettingsFragment)
                getSupportFragmentManager().findFragmentByTag("configure-device-fragment-tag");
        if (fragment != null) {
            fragment.setUpnpService(service);
        }
    }

    private void onServiceUnbound() {
        Intent intent = new Intent("usdf_dik");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // The configure fragment clears its service state before the activity drops its own
        // reference.
        MediaLibrarySettingsFragment fragment =
                (MediaLibrarySettingsFragment) getSupportFragmentManager()
                        .findFragmentByTag("configure-device-fragment-tag");
        if (fragment != null) {
            fragment.clearUpnpServiceState();
        }
        setUpnpService(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the service disconnected earlier, onServiceUnbound already set it to null, and this
        // branch is skipped.
        if (getUpnpService() != null) {
            unbindService(serviceConnection);
        }
        setUpnpService(null);
        pagerAdapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up first undoes a fragment added with addToBackStack, and closes the activity
                // only when none remain.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                } else {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public AndroidUpnpService getService() {
        return getUpnpService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsTracker.create(this).logMessage("SelectMediaLibrary");
    }

    public void bindUpnpService() {
        Intent i = new Intent(this, UpnpUtils.getUpnpServiceClass());
        if (!bindService(i, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Logger2.error(LOG_TAG, "Failed to bind to upnp service");
        }
    }

    public synchronized DeviceDiscoveryRunner getLibraryManager() {
        return libraryManager;
    }

    public synchronized AndroidUpnpService getUpnpService() {
        return upnpService;
    }

    public void onDeviceSelected(DeviceRecord device) {
        // MediaStore devices have their own settings activity; all others open the configure
        // fragment here.
        if (device.isMediaStore()) {
            Intent intent = new Intent(this, MediaStoreProviderSettingsActivity.class);
            startActivity(intent);
        } else {
            showConfigureFragment(device);
        }
    }

    /**
     * Analytics run on a background thread. A saved record for the same root item is updated in
     * place (timestamp, name, description); otherwise the new server is saved with a fresh
     * timestamp. The server then becomes the selected and current device.
     */
    public void finishWithDevice(BaseServerListFragment.ServerItem serverItem) {
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                Context context = getApplicationContext();
                if (context == null) {
                    return;
                }
                AnalyticsTracker tracker = AnalyticsTracker.create(context);
                {
                    BaseServerListFragment.putServerType(tracker, serverItem.getServer().getRootItem().getType());
                    tracker.logEvent(serverItem.getServerTypeName());
                }
            }
        });

        MediaSource renderer = serverItem.getServer();
        boolean isUpnp = renderer.getRootItem().matchesType("UPNP");
        MediaSource existingSource = MediaLibraryHelper.getDevice(this,
                renderer.getRootItem());
        if (existingSource == null) {
            renderer.setLastUpdated(System.currentTimeMillis());
            MediaLibraryHelper.saveDevice(this, renderer);
        } else {
            existingSource.setLastUpdated(System.currentTimeMillis());
            existingSource.setName(renderer.getName());
            existingSource.setDescription(renderer.getDescription());
            MediaLibraryHelper.saveDevice(this, existingSource);
        }

        MediaLibraryHelper.saveSelectedDevice(this, renderer.getRootItem());
        RendererRegistry.setCurrentDevice(renderer.getRootItem());
        ConditionDialogManager.getInstance().markPending(1);

        // An available UPnP server that is not visible opens auto-configure and keeps the activity
        // open. A visible one whose provider is disabled gets a refresh on a new thread before the
        // activity closes.
        if (isUpnp && serverItem.isAvailable()) {
            if (!renderer.isVisible()) {
                showAutoConfigureFragment(renderer.getRootItem());
                return;
            } else {
                final MediaLibraryProvider provider = RendererRegistry.getRenderer(renderer.getRootItem());
                if (!provider.isEnabled()) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            provider.onRefresh();
                        }
                    });
                    thread.start();
                }
            }
        }
        // Every path except the auto-configure one reaches this and closes with a fade.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void setActionBarTitle(int title) {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setTitle(title);
    }

    /**
     * Passing null stops and discards the discovery runner, so the activity's later
     * getLibraryManager calls return null.
     */
    public synchronized void setUpnpService(AndroidUpnpService upnpService) {
        this.upnpService = upnpService;
        if (upnpService != null) {
            libraryManager = new DeviceDiscoveryRunner(upnpService);
        } else {
            if (this.libraryManager != null) {
                libraryManager.requestStop();
            }
            libraryManager = null;
        }
    }

}
