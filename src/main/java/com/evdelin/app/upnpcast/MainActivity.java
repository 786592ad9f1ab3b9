/*
 * Main launcher screen. On creation it checks Google Play services, builds the toolbar and layout,
 * and registers a navigation drawer and a library browser as lifecycle callbacks. It then sends
 * the launch intent, and any later one, through handleIncomingIntent, which turns shared content
 * into a playback-service start plus a PlaybackActivity launch. Menu selections go first to the
 * drawer, then to the registered callbacks, and only then to this class's own switch of app-bar
 * actions. onStart and onStop add and remove a sleep-timer listener that refreshes the stored
 * options menu. onResume recreates the screen when the theme no longer matches the current mode.
 */
package com.evdelin.app.upnpcast;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.browse.MediaLibraryBrowser;
import app.ContentApplication;
import app.dialog.DialogHelper;
import app.media3.BaseApplication;
import app.media3.NavigationDrawerBase;
import app.media3.SleepTimer;
import app.image.GlideHelper;
import app.lifecycle.CallbackActivity;
import mediaicons.MediaIcons;
import app.player.ClassicalGenres;
import app.mediaqueue.PlaybackManager;
import app.upnp7.CastStateDumper;
import app.settings.CastHelper;
import app.settings.CodecSupport;
import app.settings.SearchMenuHelper;
import app.settings.ShareIntentHandler;
import app.settings2.AppVersionUpdater;
import app.dialogs.SleepTimerDialog;
import app.util.CompletionListener;
import app.util.Logger2;
import app.util.PurchaseManager;
import app.util.SyncHolders;
import app.util.ThemeUtils;
import app.util.ThreadUtils;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.GoogleApiAvailability;
import com.evdelin.activity.HelpActivity;
import com.evdelin.activity.InAppPurchaseActivity;
import com.evdelin.mediarenderer.ui.DiagnosePlaybackActivity;
import com.evdelin.mediarenderer.ui.PlaybackActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends CallbackActivity {
    private static final String LOG_TAG = Logger2.tagFor(MainActivity.class);
    /**
     * Read once when the class loads; it gates only the lifecycle logging, while onCreate queries
     * assertionsEnabled again directly.
     */
    private static final boolean debugEnabled = ContentApplication.assertionsEnabled();
    /**
     * Set in onCreate and cleared in onDestroy, so every use in this class checks it for null
     * first.
     */
    MediaLibraryBrowser contentHelper;
    NavigationDrawerBase navigationDrawer;
    /**
     * Kept from onCreateOptionsMenu so the sleep-timer listener can update item visibility; it is
     * null before the menu exists and after onDestroy.
     */
    private Menu optionsMenu;
    /**
     * Starts true and is cleared either in onCreate, when the initial check passes, or in
     * onResume, when a later poll reports availability code 0.
     */
    private boolean playServicesPending = true;

    /**
     * A result of 0 means the services are usable. Any other code shows the library's error dialog
     * with request code 0, and cancelling that dialog finishes the calling activity. The false
     * return tells the caller that the check did not pass.
     */
    public static boolean checkPlayServices(final Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        if (result != 0) {
            Dialog errorDialog = availability.getErrorDialog(activity, result, 0);
            errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    activity.finish();
                }
            });

            errorDialog.show();
            return false;
        }
        return true;
    }

    @Override
    public boolean isNightThemeEnabled() {
        return true;
    }

    @Override
    protected void onThemeKeyChanged(String key) {
        if (contentHelper != null) contentHelper.onRefreshRequested();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();
        // Window features must be requested before super.onCreate and setContentView add content;
        // Android throws if they are requested afterwards.
        window.requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);


        if (debugEnabled) Logger2.info(LOG_TAG, "LIFECYCLE: Entering onCreate(): Intent.action=" + getIntent().getAction());

        // check for google play-services
        boolean isInitialized = false;
        // In assertion-enabled builds the installed services package is looked up first. The real
        // check runs only when its versionCode is above 1. If the package is missing, the
        // exception is printed and isInitialized stays true. For example, an installed versionCode
        // of 1 skips the check and leaves isInitialized true.
        if (ContentApplication.assertionsEnabled()) {
            isInitialized = true;
            try {
                if (debugEnabled) {
                    Logger2.info(LOG_TAG, "GooglePlayServices: required version=" + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
                }
                PackageInfo packageInfo = getPackageManager().getPackageInfo("com.google.android.gms", 0);
                int playServicesVersion = packageInfo.versionCode;
                if (debugEnabled) {
                    Logger2.info(LOG_TAG, "GooglePlayServices: installed version=" + playServicesVersion);
                }
                if (playServicesVersion > 1) {
                    isInitialized = checkPlayServices(this);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // Other builds always run the full check, which may show the error dialog.
            isInitialized = checkPlayServices(MainActivity.this);
        }

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The popup theme is set before the toolbar becomes the action bar, so overflow menus use
        // the current theme variant.
        toolbar.setPopupTheme(ThemeUtils.getThemeVariant(this));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("My Music");
        }

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.nav_drawer_layout_id);
        // Both callbacks must be added before attach so that both of them receive the saved state.
        addCallback(navigationDrawer = new UpnpCastNavigationListener(drawerLayout, toolbar));
        addCallback(contentHelper = new UpnpCastMainDelegate());
        getCallbacks().attach(this, savedInstanceState);

        // When the check fails, the flag stays pending and onResume polls again after the user
        // returns from the error dialog.
        if (isInitialized) {
            playServicesPending = false;
        }

        // This runs after the callbacks are attached, so the browser and drawer exist before any
        // playback screen is launched on top of them.
        handleIncomingIntent(getIntent());

        if (debugEnabled) Logger2.info(LOG_TAG, "LIFECYCLE: Leaving onCreate()");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.optionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.upnp_cast_main_app_bar_menu, menu);

        // larger screens show the "show-queue" item without an icon
        if (!getResources().getBoolean(R.bool.is_small_screen)) {
            // This local holds the show-queue item and hides the field of the same name within
            // this block.
            MenuItem optionsMenu = menu.findItem(R.id.upnp_cast_main_app_bar_menu_show_queue);
            optionsMenu.setIcon(null);
        }

        SearchMenuHelper.setupSearchMenuItem(this, menu, R.id.upnp_cast_main_app_bar_menu_search);
        // Group dividers are turned on after the search setup, so they apply to the fully built
        // menu.
        MenuCompat.setGroupDividerEnabled(menu, true);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (debugEnabled) Logger2.info(LOG_TAG, "LIFECYCLE: onDestroy()");
        // These are cleared after super.onDestroy, so any late theme or menu callback sees null
        // and does nothing.
        contentHelper = null;
        navigationDrawer = null;
        this.optionsMenu = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (debugEnabled) Logger2.info(LOG_TAG, "LIFECYCLE: onNewIntent(): action=" + intent.getAction());

        handleIncomingIntent(intent);
        // The intent is handled before setIntent, so the "already-processed" marker is already on
        // it when it becomes the current intent.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dispatch order: the drawer toggle takes priority, then the registered callbacks, and
        // only items neither of them consumes reach the switch below.
        if (navigationDrawer != null && navigationDrawer.onOptionsItemSelected(this, item)) return true;
        if (getCallbacks().onOptionsItemSelected(this, item)) return true;

        switch (item.getItemId()) {
            case R.id.upnp_cast_main_app_bar_crash:
                ClassicalGenres.postDelayedTask(1, false);
                return true;
            case R.id.upnp_cast_main_app_bar_codec_info:
                String codecs = CodecSupport.describeCodecs();
                DialogHelper.showCopyable(this, "Available Codecs", codecs);
                return true;
            case R.id.upnp_cast_main_app_bar_cast_info:
                CastStateDumper.showCastDetails(this);
                return true;
            case R.id.upnp_cast_main_app_bar_sleep_timer:
                SleepTimerDialog.show(this);
                return true;
            case R.id.upnp_cast_main_app_bar_reset_cc:
                CastHelper.removeQueueItems(CastHelper.getCurrentSession());
                return true;
            case R.id.upnp_cast_main_app_bar_menu_diagnose:
                startActivity(new Intent(this, DiagnosePlaybackActivity.class));
                return true;
            case R.id.upnp_cast_main_app_bar_menu_show_queue:
                MainActivity context = this;
                // No target view or transition name is passed, and the queue view is requested.
                BaseApplication.onActivityView(context, null, null, true);
                return true;
            case R.id.upnp_cast_main_app_bar_help:
                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                break;
            case R.id.upnp_cast_main_app_bar_upgrade_to_premium:
                PurchaseManager.showPurchaseScreen(this);
                return true;
            case R.id.upnp_cast_main_app_bar_menu_inapp_purchase:
                Intent purchase = new Intent(this, InAppPurchaseActivity.class);
                startActivity(purchase);
                return true;
            case R.id.upnp_cast_main_app_bar_timer_indicator:
                SleepTimerDialog.show(this);
                return true;
            case R.id.upnp_cast_main_app_bar_topup_queue:
                PlaybackManager manager = PlaybackManager.getInstance();
                manager.restorePlayback(getApplicationContext(), PlaybackManager.PlayStartMode.NONE, null);
                return true;
            case R.id.upnp_cast_main_app_bar_menu_clear_queue_without_save:
                manager = PlaybackManager.getInstance();
                manager.setFlags(false, false);
                return true;
            case R.id.upnp_cast_main_app_bar_clear_queue:
                manager = PlaybackManager.getInstance();
                manager.clearQueue();
                return true;
            case R.id.upnp_cast_main_app_bar_menu_restore_queue:
                manager = PlaybackManager.getInstance();
                manager.restoreQueues();
                return true;
            case R.id.upnp_cast_main_app_bar_menu_save_queue:
                manager = PlaybackManager.getInstance();
                manager.saveQueues();
                return true;
            case R.id.upnp_cast_main_app_bar_clear_image_cache:
                // The memory cache is cleared here on the main thread. Glide requires
                // clearDiskCache to run off the main thread, so that call goes to a new thread.
                Glide.get(this).clearMemory();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.get(MainActivity.this).clearDiskCache();
                    }
                }).start();
                return true;
        }

        // Ids not matched above, and the help item that leaves the switch with break, fall through
        // to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        // This re-polls the availability that onCreate found missing, for example after the user
        // installed or updated the services.
        if (this.playServicesPending) {
            GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
            if (instance != null && instance.isGooglePlayServicesAvailable(this) == 0) {
                this.playServicesPending = false;
            }
        }

        // Retrieve the current theme
        int currentTheme = this.getThemeForMode();
        // Check if the theme needs to change
        if (this.themeRes != currentTheme) {
            // The recreate is posted 100 ms later, and the runnable checks again whether the
            // activity is destroyed or finishing, since that can happen in the meantime. Clearing
            // the icon and Glide caches first makes images load again after recreate.
            ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed() && !isFinishing()) {
                        MediaIcons.clearCache();
                        GlideHelper.clearCache(ContentApplication.getAppContext());
                        recreate();
                    }
                }
            }, 100);
        }
    }

    /**
     * The error code is ignored; any completion only re-evaluates menu visibility, and only once a
     * menu has been created.
     */
    private CompletionListener sleepTimerListener = new CompletionListener() {
        @Override
        public void onComplete(int error) {
            if (optionsMenu != null) {
                MediaLibraryBrowser.updateMenuVisibility(optionsMenu);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        SleepTimer timer = SleepTimer.getInstance();
        // The listener is added in onStart and removed in onStop before super.onStop, so the
        // shared SleepTimer holds no reference to it while the activity is stopped.
        timer.addListener(sleepTimerListener);
        AppVersionUpdater.checkAppVersion(this);
    }

    @Override
    protected void onStop() {
        SleepTimer timer = SleepTimer.getInstance();
        timer.removeListener(sleepTimerListener);

        super.onStop();
    }

    /**
     * The method may run twice for the same Intent object, from onCreate and from onNewIntent. The
     * boolean extra written on the first pass makes the second pass return at once.
     */
    public void handleIncomingIntent(Intent intent) {
        // each intent is handled only once
        if (intent.getBooleanExtra("already-processed", false)) return;
        intent.putExtra("already-processed", true);

        // build a playback service intent from the incoming one, if possible
        SyncHolders.IntCounter resultTotalItems = new SyncHolders.IntCounter(0);
        // These act as out-parameters: buildPlayIntent fills in the number of items found and
        // whether the share was album-only.
        AtomicBoolean resultAlbumOnly = new AtomicBoolean(false);
        Intent playIntent = ShareIntentHandler.buildPlayIntent(this, intent, resultTotalItems, resultAlbumOnly);
        // A null result means the intent carried nothing playable, and nothing else happens.
        if (playIntent != null) {
            try {
                ContextCompat.startForegroundService(this, playIntent);
                // The queue is shown for more than one item or for an album. For example, 1 track
                // that is not album-only gives false, 5 tracks give true, and a single album-only
                // result gives true.
                boolean showQueue = (resultTotalItems.getValue() > 1) || resultAlbumOnly.get();
                final Intent playActivityIntent = new Intent(this, PlaybackActivity.class);
                playActivityIntent.putExtra("intent-key-show-queue", showQueue);
                startActivity(playActivityIntent);


            } catch (Exception e) {
                // Any failure from the service start or the activity launch is only logged, so the
                // user stays on this screen.
                Logger2.error(LOG_TAG, "MA[409]: " + e.toString());
            }
        }
    }
}
