/*
 * Application subclass that plugs this app's choices into BaseApplication. A static block sets the
 * version and name globals before any instance exists. onCreate publishes the instance before the
 * base setup runs, then initializeApp performs first-run defaults, theme and settings setup,
 * registry and schema wiring, and a background verification task. Most overrides only return fixed
 * classes, arrays or strings, or start a specific activity. buildDiagnostics gathers base,
 * network, renderer, settings, media-server and queue state into one text report, and turns any
 * failure into text.
 */
package com.evdelin.app.upnpcast;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.preference.PreferenceManager;

import app.ads.AdManager;
import app.settings3.AnimationSettings;
import app.renderer.ChromecastSettingsFragment;
import app.ContentApplication;
import app.database.DatabaseHelper;
import android.util.Log;
import feedback.FeedbackBroadcastReceiver;
import app.media3.BaseApplication;
import app.media3.MediaLibraryHelper;
import app.media3.WidgetProviderBase;
import privilor.MediaLibrarySchema;
import app.media2.LocalMediaItem;
import app.media.DeviceRecord;
import app.media.Listing;
import app.media.MediaSource;
import app.media.Session;
import app.media.TrackInfo;
import media.auto.MediaAutoItems;
import media.library.MediaStoreProvider;
import app.player.RendererRegistry;
import app.mediaqueue.PlaybackManager;
import app.model.QueueItem;
import app.upnp5.RendererState;
import app.upnp5.UpnpUtils;
import app.upnp7.DeviceCaps;
import app.upnp7.ResourceSelector;
import app.upnp7.RouteStore;
import app.settings.CastPreferences;
import app.settings.PreferenceCache;
import app.settings.RendererSettings;
import app.settings.SettingsHelper;
import settingsui.SettingsFragment;
import settingsui.SettingsCache;
import app.settings2.MediaRendererFactory;
import app.stations.StationsSource;
import app.upnp4.DescriptorSettings;
import app.upnp4.UpnpPrefs;
import app.httpserver.UpnpMediaService;
import app.httpserver.UpnpServiceConfiguration2;
import app.util.AnalyticsTracker;
import app.util.Config;
import app.util.Logger2;
import app.util.PurchaseManager;
import app.util.ThreadUtils;

import com.evdelin.app.upnpcast.httpserver.UpnpHttpServiceImpl;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.mediarenderer.ui.DiagnosePlaybackActivity;
import com.evdelin.mediarenderer.ui.MleDetailsActivity;
import com.evdelin.mediarenderer.ui.PlaybackActivity;
import com.evdelin.mediarenderer.ui.settings.SelectOutputDeviceActivity;
import com.evdelin.upnp.medialibrary.settings.BaseServerListFragment;
import com.evdelin.upnp.medialibrary.settings.UpnpMediaLibrarySettingsActivity;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.fourthline.cling.transport.impl.NetworkAddressFactoryImpl;

public class UpnpCastApplication extends BaseApplication {
    /**
     * The tag comes from BaseApplication, so this class's log lines appear under the base class's
     * name.
     */
    private static final String LOG_TAG = BaseApplication.class.getSimpleName();
    /**
     * Starts true and is overwritten in initializeApp with the flag returned by
     * CastPreferences.initializeDefaults. It is volatile, so other threads read the latest value.
     */
    public static volatile boolean setupComplete = true;

    static {
        // Static initialization runs when the class loads, before onCreate, so base-class code
        // already sees these values during startup.
        ContentApplication.version = "1.133";
        ContentApplication.versionCode = 1133;

        ContentApplication.appName = "Hi-Fi Cast";
    }

    @Override
    protected String[] getAllowedAppHashes() {
        // Each call builds a new array, so a caller that changes it does not affect later calls.
        String[] hashArray = new String[]{"63ACE032FF21D10A30E4EC7E76B9E749", "343B7B9B5C0386DF7CFCD83C3C8560BE"};
        return hashArray;
    }

    @Override
    protected String[] getAllowedStoreHashes() {
        String[] hashArray = new String[]{"115DDC64438B9CCED8D71F56F5262905", "927BF40FA33D91E1260174B312DA4FA8"};
        return hashArray;
    }

    @Override
    public void initialize() {
        MusicService.bindToUpnp(this);
    }

    @Override
    protected String[] getAllowedDeviceIds() {
        // As with the hash lists, each call returns a new array of fixed string entries.
        return new String[]{
                "23dcd12572d4d7d4",
                "e66b865c11f6faf",
                "6af04eae290dcdfc",
                "971aac65352b111f",
                "cbdf5cd9dfbfb990",
                "e67f9a65eefe5963",
                "9002f3413f8cc991",
                "85937ac978af80eb",
                "7727fb21e646ab24",
                "3c035f6980fdf9f9",
                "9cfa59dfcf166343",
                "1de763d1f2052648",
                "dc68d96382571406",
                "769c8022c09f134b",
                "cee5e03900722e5b",
                "597a79e14845fc8a",
                "06feb4f275004012",
                "19124c0ae83ae316",
                "3d2af766c41034dc",
                "e536005f2242b505",

        };
    }

    /**
     * There are three outcomes. A null binder sends user feedback asking for a restart. A binder
     * of the wrong type hits assertFail and stops. Otherwise the service's error status is
     * forwarded as feedback, but only when it is non-null.
     */
    @Override
    protected void onBinderAttached(IBinder binder) {
        if (binder == null) {
            String message = "Local server does not appear to be running. Restart app.";
            FeedbackBroadcastReceiver.sendDefault(this, getClass().getSimpleName(), message);
            return;
        }

        if (!(binder instanceof UpnpMediaService.LocalBinder)) {
            ContentApplication.assertFail();
            return;
        }

        UpnpMediaService.LocalBinder upnpBinder = (UpnpMediaService.LocalBinder) binder;
        String error = upnpBinder.getService().getErrorStatus();
        if (error != null) {
            FeedbackBroadcastReceiver.sendDefault(this, getClass().getSimpleName(), error);
        }
    }

    @Override
    public void restart(Context context) {
        ExitActivity.exit(context);
    }

    @Override
    protected Class getDefaultActivityClass() {
        return UpnpHttpServiceImpl.class;
    }

    @Override
    protected Class getSettingsActivityClass() {
        return UpnpUtils.getUpnpServiceClass();
    }

    @Override
    public WidgetProviderBase createWidgetProvider(Application application) {
        return UpnpCastControllerAppWidgetProvider.getInstance();
    }

    @Override
    public void onActivityStarted(AppCompatActivity activity) {
        Intent intent = new Intent(activity, DiagnosePlaybackActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onPlaybackRequested(AppCompatActivity activity, Listing item) {
        MleDetailsActivity.startWithEntity(activity, item);
    }

    @Override
    public void onViewAttached(AppCompatActivity activity, View targetView, String transitionName, boolean showQueueView) {
        // Scene transition choice. With animation off, the view and name are cleared, which leads
        // to a plain activity-scene transition. With animation on, a target view, no queue
        // request, a transcode mode other than 2 and a non-empty name, the artwork is animated as
        // a shared element. A missing name with a view present hits assertFail and then starts the
        // activity without options.
        boolean allowTransition = AnimationSettings.isAnimateToNowPlaying(activity);

        ActivityOptionsCompat options;
        if (!allowTransition) {
            targetView = null;
            transitionName = null;
        }
        if (targetView != null && !showQueueView && PreferenceCache.getTranscodeMode(activity) != 2) {
            if (!TextUtils.isEmpty(transitionName)) {
                // add image transition
                options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, targetView, transitionName);
            } else {
                ContentApplication.assertFail();
                options = null;
            }
        } else {
            options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        }

        final Intent dcat = new Intent(activity, PlaybackActivity.class);
        dcat.putExtra("intent-key-show-queue", showQueueView);
        // Options are null only in the empty-name case, and then the activity starts without any
        // transition bundle.
        if (options != null) {
            activity.startActivity(dcat, options.toBundle());
        } else {
            activity.startActivity(dcat);
        }
    }

    @Override
    public void onContextReady(Context context) {
        final Intent di = new Intent(context, UpnpMediaLibrarySettingsActivity.class);
        context.startActivity(di);
    }

    @Override
    public void onContextConfigured(Context context, int serverType) {
        SelectOutputDeviceActivity.start(context, serverType);
    }

    @Override
    public void onActivityPaused(AppCompatActivity activity) {
        final Intent di = new Intent(activity, UpnpCastSettingsActivity.class);
        activity.startActivity(di);
    }

    @Override
    public String getBuildVariant() {
        StringBuilder summary = new StringBuilder();

        // Each section is written as "key=value" followed by a newline.
        summary.append("UseVpnInterface=");
        summary.append(DescriptorSettings.isAutoScanEnabled(ContentApplication.getAppContext()));
        summary.append("\n");

        summary.append("Usable Network Interfaces=");
        try {
            // If building the factory or walking interfaces or addresses throws, the exception
            // message replaces the rest of the sections. The report is then cut off after whatever
            // was already appended.
            NetworkAddressFactoryImpl factory = new UpnpServiceConfiguration2.AndroidNetworkAddressFactory(0);
            Iterator<NetworkInterface> it = factory.getNetworkInterfaces();
            while (it.hasNext()) {
                NetworkInterface nic = it.next();
                summary.append(nic.getName()).append(";");
            }
            summary.append("\n");

            summary.append("Usable Bind Addresses=");
            Iterator<InetAddress> vit = factory.getBindAddresses();
            while (vit.hasNext()) {
                InetAddress addr = vit.next();
                summary.append(addr.toString()).append(";");
            }
            summary.append("\n");
            summary.append("MspHostPort=");
            summary.append(MediaStoreProvider.getProxyUrl());
            summary.append("\n");
        } catch (Exception e) {
            summary.append(e.getMessage());
        }

        return summary.toString();
    }

    @Override
    public String getActivityName(Activity activity) {
        if (activity instanceof PlaybackActivity) {
            // Only PlaybackActivity gets a string; every other activity gets null.
            return "ca-app-pub-0000000000000000/0000000001";
        } else {
            return null;
        }
    }

    @Override
    public Class getServiceClass() {
        return MainActivity.class;
    }

    @Override
    public String getProductId() {
        return "ca-app-pub-0000000000000000/0000000002";
    }

    @Override
    public long getStartupTime() {
        return CastPreferences.getGaplessMaxBitrate();
    }

    @Override
    public boolean isEnabled() {
        return MusicService.isInternetRadioWanted();
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_app_smallicon;
    }

    @Override
    public void onPlaybackChanged(Session session, boolean isNewSession) {
        // The log line is written before the device lookup, so it appears even when no selection
        // takes place.
        Logger2.info(LOG_TAG, "calling selectPreferredResource(): item=" + session.getTitle());
        DeviceCaps target = MusicService.getDeviceCaps();
        // Without device capabilities from MusicService, no preferred resource is chosen for the
        // session.
        if (target != null) {
            ResourceSelector selector = new ResourceSelector();
            selector.selectPreferredResource3(session, target, isNewSession);
        }
    }

    @Override
    public void openFullScreenImage(androidx.fragment.app.FragmentActivity fragment, String url, View targetView, String transitionName) {
        // A null activity returns early and never reaches the base implementation.
        if (fragment == null) return;

        // When the fullscreen animation is off, a null view and name are passed to the base
        // implementation instead of the caller's values.
        boolean allowTransition = AnimationSettings.isAnimateToFullscreen(fragment);
        if (!allowTransition) {
            targetView = null;
            transitionName = null;
        }

        super.openFullScreenImage(fragment, url, targetView, transitionName);
    }

    @Override
    public void onCreate() {
        // The static instance is published before super.onCreate, so base-class startup code can
        // reach this object through ContentApplication.instance.
        ContentApplication.instance = this;
        super.onCreate();

        initializeApp();
    }

    public void initializeApp() {
        PurchaseManager.requestPurchaseUpdate();

        // Test builds pick a random theme on each launch. The remainder of nextInt by 3 lies
        // between -2 and 2, and Math.abs maps it to 0 to 2. For example, nextInt -7 gives -7 % 3 =
        // -1, abs gives 1, and the theme is "black". Taking the remainder before abs also avoids
        // the Integer.MIN_VALUE case.
        if (ContentApplication.isTestBuild()) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Random rand = new Random();
            int randomValue = rand.nextInt();
            randomValue = Math.abs(randomValue % 3);
            String theme;
            if (randomValue == 0) {
                theme = "dark";
            } else if (randomValue == 1) {
                theme = "black";
            } else {
                theme = "light";
            }
            // Two separate editors are each applied on their own, so the two writes are
            // independent asynchronous commits.
            sharedPrefs.edit().putString("pref_theme_key", theme).apply();
            sharedPrefs.edit().putBoolean("wifi-check-enabled", false).apply();
        }

        Config.init(this);

        // The returned flag (named isFirstRun here) decides the branch below, the setupComplete
        // value, the settings-to-tracker sync and the ad suppression state.
        boolean isFirstRun = CastPreferences.initializeDefaults(getApplicationContext());
        setupComplete = isFirstRun;
        if (!isFirstRun) {
            if (ContentApplication.versionCode < 1120) {
                SettingsHelper.ensureRulesAsync(getApplicationContext());
            }
        } else {
            // The first-run path sets the dark theme and disables MCP mode before the rules setup
            // starts.
            applyDarkTheme();

            RendererSettings.disableMcpMode(getApplicationContext());

            // initialize settings
            SettingsHelper.ensureRulesAsync(getApplicationContext());
        }

        // The registry receives the context first, the database schema is set next, and then the
        // registry is initialized with the renderer factory.
        RendererRegistry.setContext(getApplicationContext());
        DatabaseHelper.setSchema(new MediaLibrarySchema());
        RendererRegistry.init(getApplicationContext(), new MediaRendererFactory());

        // The launcher component always points at MainActivity, whatever the flags say.
        ContentApplication.launcherComponent = new ComponentName(getApplicationContext(), MainActivity.class);

        if (isFirstRun) {
            syncSettingsToConfig();
        }

        // Ads are marked suppressed using the same flag that chose the branch above.
        AdManager.markSuppressed(isFirstRun);

        // The base class's verification task runs on a background thread, so the main thread does
        // not wait for it.
        ThreadUtils.executeBackground(BaseApplication.getInstance2().getVerificationTask());
    }

    @Override
    public String buildDiagnostics(AppCompatActivity optionalContext) {
        // Any exception from the report becomes text with its stack trace, so callers always
        // receive a non-null string.
        String message = "";
        try {
            message = this.buildDiagnosticReport(optionalContext);
        } catch (Exception e) {
            message = "Error getting system info: " + e.toString() + "\n" + Log.getStackTraceString(e);
        }
        return message;
    }

    private String buildDiagnosticReport(AppCompatActivity context) {
        StringBuilder brief = new StringBuilder();
        // The base diagnostics come first, then the network summary from getBuildVariant, then
        // renderer, settings, route, media-server and queue sections.
        brief.append(super.buildDiagnostics(context));
        brief.append(this.getBuildVariant());
        brief.append("\n");
        brief.append(RendererSettings.describeUpnp(this));
        brief.append("\n");
        brief.append(RendererState.describe());
        brief.append("\n");
        // Per-renderer details are added only when the wanted route id is recognised as a UPNP id;
        // the id is fetched again for the call itself.
        if (RouteStore.isUpnpId(RouteStore.getWantedRouteId(context))) {
            brief.append(RendererSettings.describe(this, RouteStore.getWantedRouteId(context)));
        }
        brief.append("\n");
        brief.append(SettingsHelper.describeSettings(context));
        brief.append("\n");
        brief.append(CastPreferences.getDebugInfo(context));
        brief.append("\n");
        brief.append(RouteStore.describeDevices(context));
        brief.append("Player=");
        brief.append(MusicService.getPlaybackTypeName());
        brief.append("\n");
        brief.append("\n");
        brief.append(this.buildMediaServerReport());
        brief.append("UPNP=");
        brief.append(UpnpPrefs.isGlobalKeepEnabled(context));
        brief.append(", ");
        brief.append("SCST=");
        brief.append(StationsSource.getStatus(context));
        brief.append("\n");
        brief.append("\n");
        brief.append(SettingsCache.getSettingsSummary(context));
        brief.append("\n");
        brief.append("\n");
        brief.append(MediaAutoItems.getDebugInfo());
        brief.append("\n");
        // Queue flags, count and current position come from the shared PlaybackManager singleton
        // at the moment the report is built.
        PlaybackManager pm = PlaybackManager.getInstance();
        brief.append("Queue\n");
        brief.append("  shuffle=");
        brief.append(pm.isRepeating());
        brief.append(", ");
        brief.append("  repeat=");
        brief.append(pm.getRepeatMode());
        brief.append(", ");
        brief.append("  iNFTU=");
        brief.append(pm.isEmpty());
        brief.append(", ");
        brief.append("  full=");
        brief.append(pm.isLoading());
        brief.append(", ");
        brief.append("  count=");
        brief.append(pm.getSongCount());
        brief.append(", ");
        brief.append("  selected=");
        brief.append(pm.getCurrentPosition());
        brief.append("\n");
        QueueItem cursor = pm.getCurrentSong();
        // With no current song, a fixed "SelectedTrack: null" line replaces the track sections.
        if (cursor != null) {
            TrackInfo base = cursor.getPlaybackSource();
            brief.append("\nSelected Track\n");
            brief.append(LocalMediaItem.describe(base));
            brief.append("\n");
            brief.append(base.getDetail());
            // The next track is described only for streaming items, and only when getSongAt
            // returns an item for the position after the current one.
            if (cursor.isStreaming()) {
                QueueItem nextSong = pm.getSongAt(pm.getCurrentPosition() + 1);
                if (nextSong != null) {
                    TrackInfo nextTrack = nextSong.getPlaybackSource();
                    brief.append("\nNext Track\n");
                    brief.append(LocalMediaItem.describe(nextTrack));
                }
            }
        } else {
            brief.append("\nSelectedTrack: null\n");
        }
        return brief.toString();
    }

    /**
     * Writes one line per known media source, using its key. UPNP roots also get their keep-mode
     * index and keep flag, and the source whose root equals the selected device gets a
     * "(selected)" suffix.
     */
    private String buildMediaServerReport() {
        StringBuilder summary = new StringBuilder();
        summary.append("Media Servers\n");
        DeviceRecord selected = MediaLibraryHelper.getSelectedDevice(ContentApplication.getAppContext());
        // The device map is iterated through a raw cast, so each value is cast to MediaSource by
        // hand.
        for (Map.Entry row : (Set<Map.Entry>) MediaLibraryHelper.getDevices(ContentApplication.getAppContext()).entrySet()) {
            MediaSource mediaSource = (MediaSource) row.getValue();
            summary.append(mediaSource.getKey());
            if (mediaSource.getRootItem().isUpnp()) {
                summary.append(" atSort=");
                summary.append(UpnpPrefs.getKeepModeIndex(ContentApplication.getAppContext(), mediaSource.getRootItem()));
                summary.append(", frcSrch=");
                summary.append(UpnpPrefs.isKeepEnabled(ContentApplication.getAppContext(), mediaSource.getRootItem()));
            }
            if (selected.equals(((MediaSource) row.getValue()).getRootItem())) {
                summary.append(" (selected)");
            }
            summary.append("\n");
        }

        return summary.toString();
    }

    @Override
    public Class getAppClass() {
        return MainActivity.class;
    }

    /**
     * Pushes the current layout, gapless mode, renderer type and media-server type into a new
     * analytics tracker. A null gapless value becomes "[DEFAULT]", and a null route id becomes
     * "DEFAULT" before the route type is looked up.
     */
    private void syncSettingsToConfig() {
        AnalyticsTracker tracker = AnalyticsTracker.create(this);
        SettingsFragment.saveBrowserTabs(tracker, SettingsCache.getLayoutType(this));
        String gaplessType = CastPreferences.getGaplessValue(this);
        if (gaplessType == null) gaplessType = "[DEFAULT]";
        ChromecastSettingsFragment.saveGaplessMode(tracker, gaplessType);
        String wantedRouteId = RouteStore.getWantedRouteId(this);
        if (wantedRouteId == null) wantedRouteId = "DEFAULT";
        String rendererType = RouteStore.getRouteType(wantedRouteId);
        SelectOutputDeviceActivity.setPlayerType(tracker, rendererType);
        DeviceRecord source = MediaLibraryHelper.getSelectedDevice(this);
        String dbValue = source.getType();
        BaseServerListFragment.putServerType(tracker, dbValue);
    }

    /**
     * Writes the dark entry value under the theme key in default preferences. It then tags the
     * tracker's "experiment3" parameter with "theme_" plus that same value.
     */
    private void applyDarkTheme() {
        String darkValue = getString(R.string.pref_theme_entryvalue__dark);
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString(getString(R.string.pref_theme_key), darkValue)
                .apply();
        AnalyticsTracker mTracker = AnalyticsTracker.create(this);
        mTracker.setTrackingParam("experiment3", "theme_" + darkValue);
    }
}
