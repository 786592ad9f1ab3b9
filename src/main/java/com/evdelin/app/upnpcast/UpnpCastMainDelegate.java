/*
 * Drives the main screen's media library browser. attach may bind the UPnP service and always
 * connects a MediaBrowserCompat to MusicService. Once connected, the session token becomes the
 * activity's MediaController. The upnpConnected, musicConnected and upnpBinding flags gate
 * tryStartPlayback, which calls onConnected2 only after the music service connects and while no
 * UPnP bind is still pending. detach undoes whichever connections are up. The remaining overrides
 * send app-bar items, header long-press, retry and station picks to settings screens, the playback
 * fragment or MediaViewer.
 */
package com.evdelin.app.upnpcast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.ContentApplication;
import app.Prefs;
import app.browse.MediaLibraryBrowser;
import app.ads.ConditionDialogManager;
import feedback.FeedbackBroadcastReceiver;
import app.upnp.LogSetup;
import app.media.Session;
import app.media3.MediaLibraryHelper;
import app.media3.NavigationDrawerBase;
import app.settings.MediaViewer;
import app.dialog.DialogHelper;
import app.upnp5.UpnpUtils;
import app.util.AnalyticsTracker;
import app.util.Logger2;
import app.util.PurchaseManager;
import app.cast2.VpnFirewallWarning;

import com.evdelin.medialibraryui.settings.MediaLibrarySettingsActivity;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.mediarenderer.ui.PlaybackFragmentBase;
import com.evdelin.upnp.medialibrary.settings.UpnpMediaLibrarySettingsActivity;

import org.fourthline.cling.android.AndroidUpnpService;

public class UpnpCastMainDelegate extends MediaLibraryBrowser {

    /**
     * Log tag for every Logger2 call in this class.
     */
    private static final String TAG2 = "b";
    private static final boolean debug = ContentApplication.assertionsEnabled();

    /**
     * Created and connected in attach, disconnected in detach; its session token feeds
     * connectController.
     */
    private MediaBrowserCompat mediaBrowser;

    // Loads cling upnp asynchronously
    private boolean upnpBinding = false;
    /**
     * Set by upnpConnection's callbacks and cleared in detach; detach only unbinds when this is
     * true.
     */
    private boolean upnpConnected;
    /**
     * Set by onConnected, cleared on suspension, failure and detach; tryStartPlayback does nothing
     * while it is false.
     */
    private boolean musicConnected;
    /**
     * Static, so it lasts for the process: attach applies the log preference until the first
     * onResume2 clears it.
     */
    private static boolean logCheckPending = true;
    /**
     * Static, so the UPnP device searches start at most once per process, even when the activity
     * is recreated.
     */
    private static boolean searchStarted;


    /**
     * Called from both connection paths, so either order of arrival works. Music connecting first
     * while a UPnP bind is pending returns here, and the later onServiceConnected call goes
     * through.
     */
    private void tryStartPlayback() {
            if (!musicConnected) {
                return;
            }
            // When UPnP is neither connected nor binding (bind not wanted or failed), playback
            // proceeds without it.
            if (!upnpConnected) {
                if (upnpBinding) {
                    return;
                }
            }
            onConnected2();
    }

    private boolean shuffleAllFromFragment(AppCompatActivity activity) {
        // Called when user taps "Shuffle All" in the app bar
        Fragment fragment = activity
                .getSupportFragmentManager()
                .findFragmentById(R.id.upnp_cast_activity_main_playback_fragment_holder);

        // Returns false when the holder has no PlaybackFragmentBase, so the menu item is reported
        // as unhandled.
        if (fragment instanceof PlaybackFragmentBase) {
            ((PlaybackFragmentBase) fragment).startPlaybackOfLibrary(activity);
            return true;
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // MARK:         MediaBrowser
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void attach(AppCompatActivity activity, Bundle savedInstanceState) {
        super.attach(activity, savedInstanceState);

        if (debug) {
            Logger2.info(TAG2, "LIFECYCLE: onCreate()");
        }

        // Applies the stored log setting only until the first resume of this process clears the
        // flag.
        if (logCheckPending) {
            LogSetup.applyPreference(activity);
        }

        upnpBinding = shouldBindUpnp();
        if (upnpBinding) {
            // bindService call is asynchronous.
            Intent upnpIntent = new Intent(activity, UpnpUtils.getUpnpServiceClass());
            // BIND_AUTO_CREATE starts the service if needed; the result arrives later through
            // upnpConnection.
            boolean success = activity.bindService(upnpIntent, upnpConnection, Context.BIND_AUTO_CREATE);

            if (!success) {
                Logger2.error(TAG2, "Failed to bind to Upnp service");
                // Clearing the flag before tryStartPlayback lets playback start without UPnP
                // instead of waiting for a connection that will never arrive.
                upnpBinding = false;
                FeedbackBroadcastReceiver.sendDefault(activity, "musicservice", "Internal error (54632). Restart app.");
                tryStartPlayback();

            } else {
                if (debug) {
                    Logger2.info(TAG2, "Bind to Upnp service succeeded");
                }
            }
        }


        // connect is asynchronous; mediaConnectionCallback later reports success, suspension or
        // failure.
        mediaBrowser = new MediaBrowserCompat(
                activity, new ComponentName(activity, MusicService.class), mediaConnectionCallback, null);
        mediaBrowser.connect();

        ConditionDialogManager conditionDialogManager = ConditionDialogManager.getInstance();
        conditionDialogManager.register(new VpnFirewallWarning());


    }

    @Override
    public void onHeaderLongClick(AppCompatActivity activity) {
        // Premium users get the general library settings; others get the UPnP library settings.
        if (Prefs.isPremiumEnabled(activity)) {
            activity.startActivity(new Intent(activity, MediaLibrarySettingsActivity.class));
        } else {
            activity.startActivity(new Intent(activity, UpnpMediaLibrarySettingsActivity.class));
        }
    }

    @Override
    public boolean onOptionsItemSelected(AppCompatActivity activity, MenuItem item) {
        // The base class gets the first chance at the item.
        if (super.onOptionsItemSelected(activity, item)) {
            return true;
        }

        if (item.getItemId() == R.id.upnp_cast_main_app_bar_shuffle_all) {
            return shuffleAllFromFragment(activity);

        } else if (item.getItemId() == R.id.mml_debug) {
            // Shows the debug state in a copyable dialog, but still returns false.
            DialogHelper.showCopyable(activity, "DBG", getDebugState(activity));

        }
        return false;
    }

    @Override
    public void onRetry() {
        // The delegate can outlive its activity, so a null activity means there is nothing to
        // launch from.
        Context context = getActivity();
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, UpnpMediaLibrarySettingsActivity.class);
        // The selected device's text is passed as EXTRA_TEXT to the settings screen.
        intent.putExtra(android.content.Intent.EXTRA_TEXT, MediaLibraryHelper.getSelectedDevice(context).toString());
        context.startActivity(intent);
    }

    @Override
    public void detach(AppCompatActivity activity) {
        super.detach(activity);

        if (debug) {
            Logger2.info(TAG2, "LIFECYCLE: onDestroy()");
        }

        // Unbinding only after a successful connection; the flags are reset either way so a later
        // attach starts clean.
        if (upnpConnection != null && upnpConnected) {
            if (debug) {
                Logger2.info(TAG2, "  unbinding upnp service");
            }

            activity.unbindService(upnpConnection);
        }
        upnpConnected = false;

        if (mediaConnectionCallback != null && musicConnected) {
            if (debug) {
                Logger2.info(TAG2, "  unbinding music service (disconnect mediaBrowser)");
            }

            // Disconnecting releases the MusicService binding that connect made.
            mediaBrowser.disconnect();
        }
        musicConnected = false;
    }

    @Override
    public void onResume2(AppCompatActivity activity) {
        super.onResume2(activity);

        if (debug) {
            Logger2.info(TAG2, "LIFECYCLE: onResume()");
        }

        if (logCheckPending) {
            logCheckPending = false;

            // A handler still present at the first resume means logging was left on from an
            // earlier run, and the user is told so.
            boolean dialogDismissed = LogSetup.getHandler() != null;
            if (dialogDismissed) {
                DialogHelper.showMessage(activity, "Chromecast logging still active after app restart. You might want to turn it off.");
            }
        }

        // Runs on every resume, along with the screen log below.
        PurchaseManager.scheduleRefresh();
        AnalyticsTracker.create(activity).logScreen("MediaBrowser");
    }

    @Override
    protected void setBackButtonVisible(AppCompatActivity activity, boolean visible) {
        // Only a MainActivity host has a navigation drawer; for other hosts the call does nothing.
        if (activity instanceof MainActivity) {
            NavigationDrawerBase navigationDrawer = ((MainActivity) activity).navigationDrawer;
            if (navigationDrawer != null) {
                navigationDrawer.setBackButtonVisible(activity, visible);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // MARK:         MediaLibraryBrowser
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onStationSelected(Session playSession) {
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Playback of the chosen session is handed to MediaViewer with the current activity.
        MediaViewer.playMedia(activity, playSession);
    }

    private boolean shouldBindUpnp() {
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // MARK:        Service Connections
    ///////////////////////////////////////////////////////////////////////////////////////////

    private MediaBrowserCompat.ConnectionCallback mediaConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {

                // Keeps an existing controller when its token matches the new session token;
                // otherwise it installs a fresh one. A failure is shown to the user as an internal
                // error, not thrown.
                private void connectController(MediaSessionCompat.Token token, FragmentActivity activity) {

                    // Find the media controller attached to this activity
                    MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(activity);

                    // If it exists, make sure it is the right one
                    if (controllerCompat != null && controllerCompat.getSessionToken().equals(token)) {
                        // nothing to do
                        if (debug) {
                            Logger2.info(TAG2, "Hmmm. activity.supportMediaController already set");
                        }

                    } else {
                        // insert new media controller into this activity
                        try {
                            MediaControllerCompat mediaController = new MediaControllerCompat(activity, token);

                            if (debug) {
                                Logger2.info(TAG2, "Setting activity.supportMediaController");
                            }
                            MediaControllerCompat.setMediaController(activity, mediaController);

                        } catch (Exception e) {
                            Logger2.error(TAG2, "Failed to init media controller");
                            ContentApplication.setUserLevel("Internal error [MA:705]. App restart may be required", 1002);
                        }
                    }
                }

                ///////////////////////////////////////////////////////////////////////////////////////////
                // MARK:         ConnectionCallback
                ///////////////////////////////////////////////////////////////////////////////////////////

                @Override
                public void onConnected() {
                    if (debug) {
                        Logger2.info(TAG2, "LIFECYCLE: onConnected() - music service");
                    }
                    // Set before the activity check so that a later UPnP connection can still
                    // start playback through tryStartPlayback.
                    musicConnected = true;

                    AppCompatActivity activity = getActivity();
                    if (activity != null) {
                        // The controller must be installed before tryStartPlayback, so code run
                        // from onConnected2 can find it on the activity.
                        connectController(mediaBrowser.getSessionToken(), activity);
                        tryStartPlayback();
                    }
                }

                @Override
                public void onConnectionSuspended() {
                    if (debug) {
                        Logger2.info(TAG2, "LIFECYCLE: onConnectionSuspended() - music service");
                    }
                    // Suspension blocks tryStartPlayback until onConnected fires again.
                    musicConnected = false;
                }

                @Override
                public void onConnectionFailed() {
                    if (debug) {
                        Logger2.info(TAG2, "LIFECYCLE: onConnectionFailed() - music service");
                    }
                    musicConnected = false;
                }

            };

    private ServiceConnection upnpConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (debug) {
                Logger2.info(TAG2, "LIFECYCLE: onServiceConnected() - upnp");
            }
            upnpConnected = true;

            // The binder from the UPnP service is its AndroidUpnpService interface.
            AndroidUpnpService upnpService = (AndroidUpnpService) service;

            // Scan for devices
            if (!searchStarted && upnpService != null) {
                UpnpUtils.searchContentDirectory(upnpService);
                UpnpUtils.searchAvTransport(upnpService);
                if (debug) {
                    Logger2.info(TAG2, "  initiated search for upnp devices");
                }
                searchStarted = true;
            }

            // If the music service is already connected, playback can start now.
            tryStartPlayback();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (debug) {
                Logger2.info(TAG2, "LIFECYCLE: onServiceDisconnected() - upnp");
            }

            // Clearing the flag keeps detach from unbinding a connection that the system has
            // dropped.
            upnpConnected = false;
        }

    };

}
