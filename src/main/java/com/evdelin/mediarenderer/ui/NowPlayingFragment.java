/*
 * Runs the now-playing screen: it shows extra text for the current queue item (file info, a
 * related link, loudness text, resource and gain details), controls the volume of the selected
 * route or music stream with buttons, a slider and a short-lived overlay, and maps gestures on the
 * album art to track skips, a bounce, closing the screen or a full-screen image. Each metadata
 * update from the playback base class goes through onMetadataUpdated, which can start one
 * background metadata task whose result redraws the track info. Volume state lives in
 * currentVolume and maxVolume, where -1 means unknown. Broadcasts, onResume and a main-thread
 * Handler resync that state from the selected MediaRouter route or from AudioManager. Receivers
 * are registered in onStart and unregistered in onStop. onStart reapplies layout weights and
 * control visibility only when the preference change count has moved on.
 */
package com.evdelin.mediarenderer.ui;

import com.evdelin.app.upnpcast.R;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.media.MediaRouter;

import app.ContentApplication;
import audio.output.GainWriter;
import app.ads.AdManager;
import app.ads.ToastHelper;
import app.ads.VolumeBroadcaster;
import app.dialog.DialogHelper;
import app.dialogs.PlaylistPickerDialog;
import app.media3.BaseApplication;
import app.media3.MediaLibraryHelper;
import app.media3.MediaLibraryProvider;
import app.media3.PreferenceUtils;
import app.media.Item2;
import app.media.Playable;
import app.media.Session;
import app.media.TrackInfo;
import app.mediaqueue.PlaybackManager;
import app.model.QueueItem;
import app.player.Bookmarks;
import app.player.ClassicalGenres;
import app.player.RendererRegistry;
import app.upnp7.DeviceCaps;
import app.upnp7.RouteUtil;
import app.settings.EqualizerLauncher;
import app.settings.PreferenceCache;
import app.cast2.GaplessCastTask;
import app.util.AndroidUtils;
import app.util.DrawableUtils;
import app.util.IntStringCallback;
import app.util.Logger2;
import app.util.MenuHelper;
import util.OutputInfo;
import app.util.StringUtils;
import app.util.TimeUtils;

import com.evdelin.mediarenderer.service.MusicService;

import java.util.Collections;

/**
 * Uses titleView, subtitleView, albumArtView, started, getMediaController, refreshUi and updateUi
 * without declaring them, so they come from BasePlaybackFragment; this subclass adds the volume,
 * info and gesture handling on top.
 */
public class NowPlayingFragment extends BasePlaybackFragment {
    private static final String TAG = Logger2.getTag(NowPlayingFragment.class);
    /**
     * True only when ContentApplication reports assertions enabled; it gates the verbose logging
     * and makes the debug menu item visible.
     */
    private static final boolean DEBUG3 = ContentApplication.assertionsEnabled();

    private ImageView infoButton;
    private ImageButton volumeDownButton;
    private ImageButton volumeUpButton;
    private SeekBar volumeSeekBar;
    private TextView gainInfoView;
    private TextView titleView2;
    private TextView subtitleView2;
    private TextView relatedLinkView;
    private TextView volumeLabel;
    private View volumeOverlay;
    /**
     * At most one metadata task exists at a time; the field is null when none is running and is
     * cleared either by the task's own callback or by cancelMetadataTask.
     */
    private GaplessCastTask metadataTask;
    /**
     * Read once in onCreate from resource booleans, so both reflect the configuration the fragment
     * was created under and drive updateLayoutWeights.
     */
    private boolean wideLayout;
    private boolean showSidePanel;


    /**
     * Last PreferenceCache change count seen in onStart; starting at -1 means any non-negative
     * count rebuilds the UI on the first start.
     */
    private int lastSettingsVersion = -1;
    /**
     * Main-thread handler created in onCreate and set to null in onDestroy; message 1 re-reads the
     * volume and message 2 hides the overlay.
     */
    private Handler handler;
    /**
     * Recomputed from scratch on every metadata update before being used to decide whether
     * titleView2 is shown.
     */
    boolean showSubtitle = false;
    /**
     * Last known volume level, or -1 when unknown; the volume controls update it before the route
     * confirms, and refreshVolume later overwrites it with the real value.
     */
    private int currentVolume = -1;
    /**
     * Stored exactly as read from the route or stream, so it can stay negative even when the
     * seekbar falls back to a maximum of 100; adjustVolumeByDelta refuses to step while it is
     * negative.
     */
    private int maxVolume = -1;


    /**
     * Static, so the alternation between bounce styles in animateBounce is shared by every
     * instance of this fragment.
     */
    private static int bounceCount = 0;
    /**
     * Only created in onViewCreated when both the album art view and the activity exist; the art
     * view's touch listener is the only user.
     */
    private GestureDetectorCompat gestureDetector;

    /**
     * Registered on the activity in onStart for power connect/disconnect and the global
     * volume-changed action; it is public and must be unregistered in onStop.
     */
    public BroadcastReceiver globalVolumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (VolumeBroadcaster.volumeChangedAction.equals(intent.getAction())) {
                if (DEBUG3) Logger2.info(TAG, "Received global volume change broadcast");
                refreshVolume();
            }
            else
            {
                // Only power connect/disconnect can reach this branch, given the filter built in
                // onStart; being plugged in is one input to the keep-screen-on decision.
                updateKeepScreenOn();
            }

        }
    };

    /**
     * Registered through LocalBroadcastManager in onStart, so it only sees in-process broadcasts
     * about queue track changes and volume changes.
     */
    private BroadcastReceiver localVolumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Determine intent type
            if ("mediaqueue.model.QueueAudioTrack.CHANGED".equals(intent.getAction())) {
                // A new queue track needs a full redraw from the base class rather than only a
                // volume refresh.
                refreshUi();
            } else if (VolumeBroadcaster.volumeChangeAction.equals(intent.getAction())) {
                // Missing extras default to -1; updateVolumeInfo treats a negative level or a
                // maximum below 1 as "read from the route", so a bare broadcast still yields a
                // refresh.
                int vol = intent.getIntExtra(VolumeBroadcaster.volumeExtraKey, -1);
                int volMax = intent.getIntExtra(VolumeBroadcaster.maxVolumeExtraKey, -1);
                if (DEBUG3) Logger2.info(TAG, "Received local volume change broadcast: vol=" + vol + ", volMax=" + volMax);
                updateVolumeInfo(vol, volMax);
            }
        }
    };

    /**
     * The button appears only when a resume bookmark exists for the track; its click handler then
     * shows that stored position in a toast.
     */
    private void updateInfoButton(TrackInfo trackInfo) {
        infoButton.setVisibility(Bookmarks.canResume(ContentApplication.getAppContext(), trackInfo) ?
                View.VISIBLE : View.GONE);
    }

    private void updateLayoutWeights() {
        // Sets the layout weight of the artwork view (and, on wide layouts, of the panels
        // around it) from the artwork size preference.

        final View containerView = getView();
        if (containerView == null)
            return;

        final Context context = getActivity();
        if (context == null)
            return;

        // Looked up on every call rather than cached, because the view hierarchy can be recreated
        // while the fragment lives.
        ImageView artworkView = (ImageView)getView().findViewById(R.id.artwork);

        // Value 1 is resolved below into 3, 4 or 5; values 2 to 5 map to fixed weights; any other
        // value leaves the inflated weight untouched.
        int transcodeMode = PreferenceCache.getTranscodeMode(context);

        if (transcodeMode == 1) {
            // Automatic: the size depends on layout and on how much else there is to show
            if (showSidePanel && !wideLayout)
            {
                // Score adds up how much other content the side panel must hold; with loudness on
                // (2) and override mode 2 (2) the score is 4, which selects mode 3 and a smaller
                // artwork.
                int neededScore = 0;
                {
                    final boolean hasLoudness = PreferenceCache.isLoudnessEnabled(context) || PreferenceCache.isNormalizeEnabled(context);
                    neededScore += (hasLoudness ? 2 : 0);
                }

                {
                    final int modeOverride = PreferenceCache.getOverrideMode(context);

                    if (modeOverride == 3)
                        neededScore += 3;
                    else if (modeOverride == 2)
                        neededScore += 2;
                }

                {
                    // Resampler icon?
                    final boolean hasResampler = (PreferenceCache.getResampleMode(context) != 1);
                    neededScore += (hasResampler ? 1 : 0);
                }

                {
                    final boolean extraInfo = OutputInfo.hasExtraInfo();
                    neededScore += (extraInfo ? 3 : 0);
                }

                // Below 3 the artwork gets the middle size (mode 4); at 3 or more it gets the
                // smaller size (mode 3). Example: only a resampler icon gives 1, so mode 4.
                transcodeMode = ((neededScore < 3) ? 4 : 3);
            }
            else
            {
                // Automatic mode with no side panel, or on a wide layout, always takes the largest
                // artwork weight.
                transcodeMode = 5;
            }
        }

        float artworkWeight;

        // Weights are on a 0 to 90 scale and rescaled below; the default of -1 marks "leave the
        // layout alone".
        switch (transcodeMode) {
            case 2:
                artworkWeight = 0;
                break;
            case 3:
                artworkWeight = 30;
                break;
            case 4:
                artworkWeight = 60;
                break;
            case 5:
                artworkWeight = 90;
                break;
            default:
                artworkWeight = -1;
        }

        // Tests against -0.5 rather than comparing the float to -1, so only the sentinel skips the
        // update.
        if (artworkWeight > -0.5f) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) artworkView.getLayoutParams();

            if (wideLayout) {
                // Despite its name, resId holds the integer resource value, not an id; with a
                // value of 60, mode 5 gives 90 * 60 / 90 = 60 and mode 3 gives 20.
                int resId = context.getResources().getInteger(R.integer.artworkWeight);
                artworkWeight = artworkWeight * resId / 90f;

                View panel2 = (FrameLayout)containerView.findViewById(R.id.artworkSpacerStart);
                View panel3 = (FrameLayout)containerView.findViewById(R.id.artworkSpacerEnd);

                if (panel2 != null && panel3 != null) {
                    // Only when the artwork weight is 0 do the two spacers get weight 10 each and
                    // share the row; in every other mode they collapse to 0.
                    float panelWeight = (transcodeMode == 2) ? 10 : 0;

                    ((LinearLayout.LayoutParams) panel2.getLayoutParams()).weight = panelWeight;
                    ((LinearLayout.LayoutParams) panel3.getLayoutParams()).weight = panelWeight;
                }
            } else {
                // Narrow layouts use a fixed scale of 30/90: 90 becomes 30, 60 becomes 20 and 30
                // becomes 10.
                artworkWeight = artworkWeight * 30 / 90f;
            }

            // The weight is written straight into the artwork's existing LinearLayout params; this
            // cast requires that the artwork's parent is a LinearLayout.
            layoutParams.weight = artworkWeight;
        }
    }


    @Override
    protected int getFeedbackContainerId() {
        return R.id.layoutRoot;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Resources res = getResources();
        wideLayout = res.getBoolean(R.bool.wideLayout);
        showSidePanel = res.getBoolean(R.bool.sidePanel);
        setHasOptionsMenu(true);

        // Bound to the main looper so delayed volume refreshes and overlay hiding touch views on
        // the UI thread; unknown message codes are ignored.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        refreshVolume();
                        break;
                    case 2:
                        hideVolumeOverlay();
                        break;
                    default:
                        break;
                }

            }
        };
    }

    @Override
    protected int getMenuResId() {
        return R.menu.now_playing;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The debug item is only turned visible here, so it stays as the menu resource defines it
        // unless assertions are enabled.
        if (DEBUG3) menu.findItem(R.id.menuDebug).setVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View result = inflater.inflate(R.layout.now_playing, container, false);
        gainInfoView = (TextView)result.findViewById(R.id.trackInfoText);
        titleView2 = (TextView)result.findViewById(R.id.fileInfoText);
        subtitleView2 = (TextView)result.findViewById(R.id.extraInfoText);
        relatedLinkView = (TextView)result.findViewById(R.id.resourceLink);

        // The link view is optional in the layout; when present, its click reads the Playable that
        // onMetadataUpdated stored in its tag.
        if (relatedLinkView != null) {
            relatedLinkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openResourceLink(v);
                }
            });
        }

        final Configuration config = getResources().getConfiguration();
        if (DEBUG3) Logger2.info(TAG, "config.screenHeightDp=" + config.screenHeightDp);

        volumeDownButton = (ImageButton) result.findViewById(R.id.volumeDown);
        setButtonState(volumeDownButton, false, R.drawable.volume_down);
        volumeDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One step down through the route; adjustVolumeByDelta keeps its own estimate of
                // the level and the overlay in step.
                adjustVolumeByDelta(getActivity(), -1);
            }
        });
        volumeUpButton = (ImageButton) result.findViewById(R.id.volumeUp);
        setButtonState(volumeUpButton, false, R.drawable.volume_up);
        volumeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustVolumeByDelta(getActivity(), 1);
            }
        });
        volumeSeekBar = (SeekBar) result.findViewById(R.id.volumeSeekBar);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded; updateVolumeInfo and adjustVolumeByDelta call
                // setProgress themselves, and forwarding those calls would send their values back
                // to the route as new requests.
                if (fromUser) {
                    setVolumeFromSlider(getActivity(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        volumeLabel = (TextView)result.findViewById(R.id.volumeLabel);
        volumeOverlay = (View) result.findViewById(R.id.volumeOverlay);
        // The overlay starts hidden and is shown only by showVolumeOverlay when a known level
        // changes.
        volumeOverlay.setVisibility(View.GONE);

        infoButton = (ImageView) result.findViewById(R.id.infoButton);
        DrawableUtils.tintImageView(infoButton, R.color.iconTint, R.drawable.info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = NowPlayingFragment.this.getAppCompatActivity();
                if (context == null) return;

                TrackInfo trackInfo = PlaybackManager.getInstance().getCurrentCollection();
                if (trackInfo == null) return;

                // The stored position is divided by 1000 before formatting, so a stored value of
                // 95000 is formatted as 95.
                Toast.makeText(
                        context,
                        NowPlayingFragment.this.getString(R.string.resumePosition) + ": " + TimeUtils.formatDuration(Bookmarks.loadPosition(context.getApplicationContext(), trackInfo)/1000),
                        Toast.LENGTH_LONG).show();

            }
        });

        // A banner ad is added only when AdManager returns a view and the layout has an ad
        // container; otherwise the screen has no ad.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            final com.google.android.gms.ads.AdView adView = AdManager.createBannerAd(activity);
            if (adView != null) {
                final LinearLayout adContainer = (LinearLayout) result.findViewById(R.id.adContainer);
                if (adContainer != null) {
                    adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                            // Adding a view that already has a parent throws, so the view is only
                            // inserted, at index 0, the first time an ad loads.
                            if (adView.getParent() == null) {
                                adContainer.addView(adView, 0, params);
                            }

                            // Removing the listener after the first load means later ad refreshes
                            // do not try to insert the view again.
                            adView.setAdListener(null);
                        }

                    });
                    final com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                    // loadAd failures are logged and swallowed, so a problem with the ad cannot
                    // stop the view from being returned.
                    try {
                        adView.loadAd(adRequest);
                    }
                    catch (Exception ex)
                    {
                        Logger2.error(TAG, "Ad error: " + ex.toString());
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After this, scheduleOverlayHide posts nothing new because it checks for a null handler.
        handler = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuDetails) {
            openQueueDetails();
            return true;
        }
        // Stores the current playback position as a resume bookmark and updates the info button at
        // once, so it appears without waiting for new metadata.
        if (item.getItemId() == R.id.menuStoreBookmark) {
            Context context = getActivity();
            if (context != null)
            {
                TrackInfo trackInfo = PlaybackManager.getInstance().getCurrentCollection();
                if (trackInfo != null)
                {
                    Bookmarks.storePlaying(context.getApplicationContext(), trackInfo, getPlaybackPosition());
                    updateInfoButton(trackInfo);
                }
            }
            return true;
        } else if (item.getItemId() == R.id.menuClearBookmark) {
            Context context = getActivity();
            if (context != null)
            {
                TrackInfo trackInfo = PlaybackManager.getInstance().getCurrentCollection();
                if (trackInfo != null)
                {
                    Bookmarks.storeStopped(context.getApplicationContext(), trackInfo);
                    updateInfoButton(trackInfo);
                }
            }
            return true;
        } else if (item.getItemId() == R.id.menuAddToPlaylist) {
            final TrackInfo trackInfo = PlaybackManager.getInstance().getCurrentCollection();
            if (trackInfo != null)
            {
                // Present a playlist picker dialog
                showAddToPlaylist(trackInfo);
            }
        } else if (item.getItemId() == R.id.menuEqualizer) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                EqualizerLauncher.openEqualizer(activity);
            }
        } else if (item.getItemId() == R.id.menuShowAlbum || item.getItemId() == R.id.menuShowArtist) {
            // Show in library

            Context context = getActivity();
            final TrackInfo trackInfo = PlaybackManager.getInstance().getCurrentCollection();
            if (context == null || trackInfo == null) {
                return true;
            }

            // Album uses category 2 with trackInfo.getPlayCount() as the id; artist uses category
            // 4 with trackInfo.getSizeBytes(); onPrepareOptionsMenu only shows these items when
            // the value is not -1.
            int category;
            long id;

            if (item.getItemId() == R.id.menuShowAlbum) {
                category = 2;
                id = trackInfo.getPlayCount();
            } else {
                category = 4;
                id = trackInfo.getSizeBytes();
            }

            // The target activity class comes from the application at runtime instead of being
            // named here.
            Class targetClass = BaseApplication.getInstance2().getServiceClass();

            Intent activityIntent = new Intent(context, targetClass);
            activityIntent.setAction("com.evdelin.mymusiclayer.ACTION_VIEW_ENTITY_BY_ID");
            activityIntent.putExtra("com.evdelin.mymusiclayer.INTENT_EXTRA_ENTITY_TYPE", category);
            activityIntent.putExtra("com.evdelin.mymusiclayer.INTENT_EXTRA_ENTITY_ID", id);
            // CLEAR_TOP reuses an existing instance of the target activity in the task instead of
            // stacking a new copy.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(activityIntent);

            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final TrackInfo trackInfo = PlaybackManager.getInstance().getCurrentCollection();
        if (trackInfo != null && getContext() != null) {
            final MediaLibraryProvider renderer = RendererRegistry.getRenderer(trackInfo.getParent());
            // canResume is forced false when bookmarks are disabled, so both bookmark items stay
            // hidden then.
            boolean showBookmarks = Bookmarks.isEnabled(getContext());
            boolean canResume = showBookmarks && Bookmarks.canResume(getContext(), trackInfo);
            {
                MenuItem menuItem = menu.findItem(R.id.menuStoreBookmark);
                // Store is offered only when no resume point exists yet and the track can be
                // played; Clear is its complement while bookmarks are on.
                if (menuItem != null)
                    menuItem.setVisible(showBookmarks && !canResume && Bookmarks.isPlayable(trackInfo));
            }

            {
                MenuItem menuItem = menu.findItem(R.id.menuClearBookmark);
                if (menuItem != null)
                    menuItem.setVisible(showBookmarks && canResume);
            }

            {
                MenuItem menuItem = menu.findItem(R.id.menuAddToPlaylist);
                if (menuItem != null)
                    menuItem.setVisible(renderer.isSelectable(trackInfo));
            }

            // -1 is the "no album id" sentinel; without an id, a local favourite source gets the
            // alternate album option instead. Items are only turned visible here, never hidden.
            if (trackInfo.getPlayCount() != -1L) {
                MenuHelper.setMenuItemVisible(menu, R.id.menuShowAlbum, true);
            } else if (renderer.getSource().isLocal() && PreferenceUtils.isAlbumFavorite(getContext(), renderer.getSource())) {
                MenuHelper.setMenuItemVisible(menu, R.id.menuAlbumOption, true);
            }

            if (trackInfo.getSizeBytes() != -1L) {
                MenuHelper.setMenuItemVisible(menu, R.id.menuShowArtist, true);
            } else if (renderer.getSource().isLocal() && PreferenceUtils.isArtistFavorite(getContext(), renderer.getSource())) {
                MenuHelper.setMenuItemVisible(menu, R.id.menuArtistOption, true);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (DEBUG3) Logger2.info(TAG, "onResume()");
        // Re-reads the volume on resume so any change made while the screen was away is shown.
        refreshVolume();
    }

    private void refreshVolume() {
        // Passing -1 for both values forces updateVolumeInfo to query the selected route.
        updateVolumeInfo(-1, -1);
    }

    /**
     * Reconciles a level and maximum (from a broadcast or the route) with currentVolume,
     * maxVolume, the overlay and the seekbar; a call with (5, 0) still queries the route because a
     * maximum below 1 counts as unusable.
     */
    private void updateVolumeInfo(int volumeLevel, int volMax) {
        if (DEBUG3) Logger2.info(TAG, "upateVolumeInfo: vol=" + volumeLevel + ", max=" + volMax);

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Without usable values, read them from the selected route
        if (volumeLevel < 0 || volMax < 1) {
            if (DEBUG3) Logger2.info(TAG, "  getting vol info from route");

            final MediaRouter mediaRouter = RouteUtil.getRouter();
            if (mediaRouter != null) {
                final MediaRouter.RouteInfo routeInfo = mediaRouter.getSelectedRoute();

                // Default and Bluetooth routes play locally, so their level comes from the music
                // stream rather than from the route object.
                if (routeInfo.isDefault() || routeInfo.isBluetooth())
                {
                    // Local route: use the music stream volume
                    final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        volMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    }
                }
                else
                {
                    // A remote route reports its level only while connected; the maximum is read
                    // in either case so the seekbar range stays right.
                    if (routeInfo.getConnectionState() == MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED) {
                        volumeLevel = routeInfo.getVolume();
                        if (DEBUG3) Logger2.info(TAG, "    connected=true");
                    } else {
                        if (DEBUG3) Logger2.info(TAG, "    connected=false");
                        volumeLevel = -1;
                    }

                    volMax = routeInfo.getVolumeMax();
                }
            }
            if (DEBUG3) Logger2.info(TAG, "    vol=" + volumeLevel + ", max=" + volMax);
        }

        // The overlay is only attempted on a real change; passing the old value lets
        // showVolumeOverlay suppress it when the previous level was unknown, such as on the first
        // refresh.
        if (currentVolume != volumeLevel) {
            showVolumeOverlay(activity, volumeLevel, currentVolume);
        }

        // Both fields are saved before the seekbar fallback below, so maxVolume can hold a
        // negative value while the seekbar uses 100.
        currentVolume = volumeLevel;
        maxVolume = volMax;

        if (volumeSeekBar != null) {
            // setMax is only called when the maximum actually differs, which avoids needless
            // seekbar updates on repeated refreshes.
            if (volumeSeekBar.getMax() != volMax) {
                if (volMax < 0) {
                    ContentApplication.assertFail();
                    volMax = 100;
                }
                if (DEBUG3) Logger2.info(TAG, "  changing seekbar.max from " + volumeSeekBar.getMax() + " to " + volMax);
                volumeSeekBar.setMax(volMax);
            }

            // An unknown level (-1) is shown as 0 on the seekbar; a level of 7 is shown as 7.
            int progress = Math.max(volumeLevel, 0);
            if (volumeSeekBar.getProgress() != progress) {
                if (DEBUG3) Logger2.info(TAG, "  changing seekbar.progress from " + volumeSeekBar.getProgress() + " to " + progress);
                volumeSeekBar.setProgress(volumeLevel >= 0 ? progress : 0);
            }
        }
    }


    /**
     * Used in onViewCreated for the title and subtitle views: a tap opens the queue item details,
     * and a null view is skipped.
     */
    private void bindTapToOpen(View view)
    {
        if (view != null)
        {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openQueueDetails();
                }
            });
        }
    }


    @Override
    protected void onMetadataUpdated(MediaMetadataCompat metadata) {
        super.onMetadataUpdated(metadata);

        // The queue's current song, not the metadata argument, decides which track's details are
        // shown and fetched.
        final QueueItem currentItem = PlaybackManager.getInstance().getCurrentSong();
        TrackInfo trackInfo = null;
        if (currentItem != null)
        {
            trackInfo = currentItem.getPlaybackSource();
            fetchFullMetadata(trackInfo);
        }

        showSubtitle = false;
        String fileInfo = null;

        final Context context = getActivity();
        if (context != null) {

            // Check if the conditions are there for showing file info
            int bitDepthMode = PreferenceCache.getBitDepthMode(context);

            if (trackInfo != null) {
                if (bitDepthMode == 2) {
                    showSubtitle = true;
                } else if (bitDepthMode == 3) {
                    showSubtitle = false;
                } else if (bitDepthMode == 1) {
                    final String genre = trackInfo.getAlbumName();
                    showSubtitle = ClassicalGenres.isClassical(genre);
                }
            }
        }

        if (trackInfo != null) {
            fileInfo = trackInfo.getSubtitle();
        }

        // If subtitle enabled and metadata exists
        if (showSubtitle && !TextUtils.isEmpty(fileInfo)) {
            // If truly different...
            if (!TextUtils.equals(subtitleView == null ? "" : subtitleView.getText(), fileInfo)) {
                titleView2.setText(fileInfo);
                titleView2.setVisibility(View.VISIBLE);
            } else {
                titleView2.setVisibility(View.GONE);
            }
        } else {
            titleView2.setVisibility(View.GONE);
        }

        CharSequence description = null;
        if (relatedLinkView != null) {
            // Only the first listener is used; it is cast to Playable and kept in the view tag so
            // openResourceLink can open it later.
            if (trackInfo != null && trackInfo.getListeners() != null && trackInfo.getListeners().size() > 0) {
                Playable link = (Playable) trackInfo.getListeners().get(0);
                relatedLinkView.setTag(R.id.tagResource, link);
                relatedLinkView.setText(link.getTitle());
                relatedLinkView.setVisibility(View.VISIBLE);
            } else {
                relatedLinkView.setVisibility(View.GONE);
            }
        }

        // --------------------------------------------------------------------
        // Show loudness
        final boolean showLoudness = (trackInfo == null) ? false : PreferenceCache.isLoudnessEnabled(ContentApplication.getAppContext());
        final boolean showNorm = (trackInfo == null) ? false : PreferenceCache.isNormalizeEnabled(ContentApplication.getAppContext());

        // Both flags are false without a track, which guards the trackInfo calls below against
        // null.
        if (showLoudness || showNorm) {
            String genre = showLoudness ? trackInfo.getComment() : "";
            String album = showNorm ? trackInfo.getArtistName() : "";

            // Joins the comment and artist-name parts with " - ": "A" and "B" give "A - B", a lone
            // "B" gives "B", and two empty parts give nothing.
            final StringBuilder sb = new StringBuilder((genre == null) ? "" : genre);
            if (!StringUtils.isNullOrEmpty(album)) {
                if (sb.length() > 0) {
                    sb.append(" - ");
                }
                sb.append(album);
            }

            if (sb.length() > 0) {
                description = sb.toString();
                subtitleView2.setText(description);
            }
        }
        // Visibility follows the text built in this call; when none was built, the old text is
        // left in place but hidden.
        subtitleView2.setVisibility((description == null || description.length() <= 0) ? View.GONE : View.VISIBLE);

        // Runs after the subtitle and loudness views are updated, and redraws the resource and
        // gain info from the current item.
        updateTrackInfo(currentItem, metadata);

        // --------------------------------------------------------------------
        // Info button
        if (currentItem != null) {
            // Checked against the current item's source so the info button follows the bookmark
            // state of the track now playing.
            updateInfoButton(currentItem.getPlaybackSource());
        }
    }

    /**
     * Builds a multi-line text for gainInfoView from the resource description, a gapless marker
     * and the gain settings; returns early without a current resource or activity, leaving the
     * previous text in place.
     */
    private void updateTrackInfo(QueueItem currentItem, MediaMetadataCompat metadata) {
        if (currentItem == null) {
            return;
        }
        final AppCompatActivity context = getAppCompatActivity();
        if (context == null) {
            return;
        }

        final Session songSource = currentItem.getPlaybackSource();
        final Item2 resource = songSource.getCurrent();
        if (resource == null) {
            return;
        }

        DeviceCaps deviceCaps = MusicService.getDeviceCaps();
        // With device capabilities known, the session picks the resource it actually plays for
        // that restriction state; otherwise the current resource is used.
        Item2 activeResource = (deviceCaps == null) ? null : songSource.getActive(deviceCaps.isRestricted());
        if (activeResource == null) {
            activeResource = resource;
        }

        // Reference comparison: a distinct active object means a fallback resource is playing and
        // both are shown.
        final boolean hasFallback = (resource != activeResource);

        StringBuffer trackInfo = null;
        final int resampleMode = PreferenceCache.getResampleMode(context);

        // Resample mode 1 shows no resource text, mode 2 shows the getUrl2 values and any other
        // mode shows getAlbum; with a fallback the text reads "active >> current".
        if (resampleMode == 1) {
            trackInfo = new StringBuffer();
        } else if (resampleMode == 2) {
            trackInfo = new StringBuffer(activeResource.getUrl2());
            if (hasFallback) {
                trackInfo.append(" >> ");
                trackInfo.append(resource.getUrl2());
            }
        } else {
            trackInfo = new StringBuffer(activeResource.getAlbum());
            if (hasFallback) {
                trackInfo.append(" >> ");
                trackInfo.append(resource.getAlbum());
            }
        }

        // Maybe show "gapless"
        if (PreferenceCache.isAutoPlayEnabled(context)) {
            if (metadata == null) {
                final MediaControllerCompat controller = getMediaController();
                if (controller != null) {
                    metadata = controller.getMetadata();
                }
            }

            // MediaMetadataCompat.getLong returns 0 for a missing key, so tracks without the
            // gapless key are treated as not gapless.
            if (metadata != null && metadata.getLong("_CM_IS_GAPLESS_") != 0) {
                if (trackInfo.length() > 0) {
                    trackInfo.append("\n");
                }
                trackInfo.append("(Gapless)");
            }
        }

        // Gain and peak are added on their own line only when the queue item carries gain
        // settings.
        final GainWriter.GainSettings signalChainInfo = currentItem.getDataSource();
        if (signalChainInfo != null) {
            if (trackInfo.length() > 0) {
                trackInfo.append("\n");
            }
            trackInfo.append("Gain: ");
            trackInfo.append(signalChainInfo.describeGain());
            trackInfo.append(", Peak: ");
            trackInfo.append(signalChainInfo.describePeak());
        }

        // An empty result hides the view instead of leaving a blank line.
        if (trackInfo.length() == 0) {
            gainInfoView.setVisibility(View.GONE);
        } else {
            gainInfoView.setText(trackInfo.toString());
            gainInfoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The screen stays on only when the preference is enabled and the device is plugged in; it is
     * called on start and on every power broadcast, and onStop clears it.
     */
    private void updateKeepScreenOn() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        final boolean doAlive = PreferenceCache.isPrefEnabled(activity) && AndroidUtils.isPluggedIn(activity);

        if (DEBUG3) Logger2.info(TAG, "keepScreenOn=" + doAlive);

        AndroidUtils.setKeepScreenOn(activity, doAlive);
    }

    /**
     * Applies a slider position to the selected route. Decreases take effect at once, while
     * increases are capped per step by a preference.
     */
    private void setVolumeFromSlider(final FragmentActivity activity, int newVolume) {
        if (DEBUG3) Logger2.info(TAG, "setVolumeFromSeekBar: level=" + newVolume);
        if (activity == null) {
            return;
        }

        if (volumeSeekBar == null) {
            return;
        }

        // With no known level, the slider value is ignored: the route is set to 0 and a resync is
        // scheduled.
        if (currentVolume < 0) {
            // Set route volume to 0 from this unknown state
            if (RouteUtil.getRouter() != null) RouteUtil.getRouter().getSelectedRoute().requestSetVolume(0);
            scheduleOverlayHide();
            return;
        }

        // Get the device's volume manager.
        final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }

        final MediaRouter mediaRouter = RouteUtil.getRouter();
        if (mediaRouter == null) {
            return;
        }

        final MediaRouter.RouteInfo routeInfo = mediaRouter.getSelectedRoute();

        // The slider range must match the route's maximum; otherwise its positions would be on a
        // different scale, so the change is refused with a toast.
        if (routeInfo.getVolumeMax() != volumeSeekBar.getMax()) {
            ToastHelper.showTextFor(activity, "Internal error: max mismatch", Toast.LENGTH_LONG);
            return;
        }

        final int oldVolume = currentVolume;
        int normalizedNewVolume = newVolume;

        // Limit how far the volume may be raised in one step
        int delta = normalizedNewVolume - oldVolume;
        // The value from getMaxSampleRate acts as the largest upward step: from 10, a drag to 25
        // with a limit of 5 requests 15; a drag down to 3 is applied unchanged.
        final int maxDelta = PreferenceCache.getMaxSampleRate(activity);

        if (delta > maxDelta) {
            normalizedNewVolume = oldVolume + maxDelta;
        }

        routeInfo.requestSetVolume(normalizedNewVolume);
        showVolumeOverlay(activity, normalizedNewVolume, oldVolume);

        // currentVolume is updated before the route confirms; the refresh scheduled next reads the
        // real level back and moves the seekbar to match it.
        currentVolume = normalizedNewVolume;
        scheduleOverlayHide();
    }

    /**
     * Steps the route volume by delta through MediaRouter and keeps a local estimate of the level
     * for the overlay and seekbar until the scheduled refresh.
     */
    private void adjustVolumeByDelta(final FragmentActivity activity, int delta) {
        if (DEBUG3) Logger2.info(TAG, "setVolumeFromSeekBar: delta=" + delta);
        if (activity == null) {
            return;
        }

        if (currentVolume < 0) {
            // Set route volume to 0 from this unknown state
            if (RouteUtil.getRouter() != null) RouteUtil.getRouter().getSelectedRoute().requestSetVolume(0);
            scheduleOverlayHide();
            return;
        }

        // An unknown maximum leaves no range to check against, so it is handled like an unknown
        // level.
        if (maxVolume < 0) {
            // Set route volume to 0 from this unknown state
            if (RouteUtil.getRouter() != null) RouteUtil.getRouter().getSelectedRoute().requestSetVolume(0);
            scheduleOverlayHide();
            return;
        }

        // Get the device's volume manager.
        final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }

        final MediaRouter mediaRouter = RouteUtil.getRouter();
        if (mediaRouter == null) {
            return;
        }
        // The route request is sent before the local range check, so the route applies its own
        // limits whatever the estimate below says.
        mediaRouter.getSelectedRoute().requestUpdateVolume(delta);

        final int oldVolume = currentVolume;
        final int normalizedNewVolume = currentVolume + delta;

        // Example: at 10 of 10, +1 gives 11, which is out of range, so the overlay just repeats 10
        // and no refresh is scheduled.
        if (normalizedNewVolume >= 0 && normalizedNewVolume <= maxVolume) {
            showVolumeOverlay(activity, normalizedNewVolume, oldVolume);
            currentVolume = normalizedNewVolume;

            if (volumeSeekBar != null) {
                if (DEBUG3) Logger2.info(TAG, "  changing seekbar.progress: from " + volumeSeekBar.getProgress() + " to " + currentVolume);
                volumeSeekBar.setProgress(currentVolume);
            }

            scheduleOverlayHide();
        } else {
            showVolumeOverlay(activity, currentVolume, currentVolume);
        }
    }

    /**
     * Detaching the listener before cancel(false) means the callback cannot run later; the clear
     * also lets a new task start on the next start.
     */
    private void cancelMetadataTask() {
        if (metadataTask != null) {
            metadataTask.setListener(null);
            metadataTask.cancel(false);
            metadataTask = null;
        }
    }

    // Loads the complete resource metadata of the track in the background and refreshes
    // the track info once it is available.
    private void fetchFullMetadata(final TrackInfo trackInfo)
    {
        // Fetching only happens between onStart and onStop, since onStop cancels any running task.
        if (!started) {
            return;
        }
        if (trackInfo == null) {
            return;
        }
        // While a task is running, further requests are dropped, so a track change during a fetch
        // waits for the next metadata update.
        if (metadataTask == null) {
            metadataTask = new GaplessCastTask(true);
            metadataTask.setListener(new IntStringCallback() {
                @Override
                public void onResult(int resultCode, String resultText) {
                    metadataTask.setListener(null);
                    // Only result code 6 with an attached activity triggers a redraw; other
                    // results just clear the task.
                    if (resultCode == 6 && getAppCompatActivity() != null) {
                        final QueueItem item = PlaybackManager.getInstance().getCurrentSong();
                        if (item != null) {
                            if (DEBUG3) {
                                Item2 resource = item.getPlaybackSource().getCurrent();
                                if (resource != null) {
                                    Logger2.info(TAG, "Finished getting complete resource metadata for: " + trackInfo.getTitle() + ", result=" + resultCode + ", status=" + resource.getLoadState().name());
                                }
                            }
                            // Redraws the song current at completion, which may differ from the
                            // track that was fetched.
                            updateTrackInfo(item, null);
                        }
                    }

                    // Clearing the field lets the next metadata update start a new fetch.
                    metadataTask = null;
                }
            });

            if (DEBUG3) Logger2.info(TAG, "Firing task to get complete resource metadata for: " + trackInfo.getTitle());
            // Uses the shared thread pool, so this fetch does not wait behind other AsyncTasks on
            // the serial executor.
            metadataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, trackInfo);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Support volume adjustment overlay
        IntentFilter filter = new IntentFilter();
        filter.addAction("mediaqueue.model.QueueAudioTrack.CHANGED");
        filter.addAction(VolumeBroadcaster.volumeChangeAction);

        // Paired with the unregister in onStop; each start must register before a stop
        // unregisters, or Android throws for an unknown receiver.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(localVolumeReceiver, filter);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(Intent.ACTION_POWER_CONNECTED);
        filter2.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter2.addAction(VolumeBroadcaster.volumeChangedAction);

        final FragmentActivity ctx = getActivity();
        // The filter is copied into a new IntentFilter; the global receiver needs the activity
        // context, which getActivity must provide at this point.
        ctx.registerReceiver(globalVolumeReceiver, new IntentFilter(filter2));
        updateKeepScreenOn();

        final int newSettingsVersion = PreferenceCache.getChangeCount();

        // The layout and control rebuild runs only after preferences changed since the last start,
        // or on the first start.
        if (newSettingsVersion > lastSettingsVersion) {
            updateUi();
            updateControlsVisibility();
            updateLayoutWeights();
        }

        lastSettingsVersion = newSettingsVersion;
    }


    @Override
    public void onStop() {
        super.onStop();

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localVolumeReceiver);
        getActivity().unregisterReceiver(globalVolumeReceiver);

        final FragmentActivity ctx = getActivity();
        // Clears keep-screen-on on stop so the flag does not outlive the visible fragment.
        AndroidUtils.setKeepScreenOn(ctx, false);
        // Cancels any running metadata fetch so its callback does not redraw a stopped fragment.
        cancelMetadataTask();
    }

    private void updateControlsVisibility() {
        final View containerView = getView();
        if (containerView == null)
            return;

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        final int overrideMode = PreferenceCache.getOverrideMode(activity);

        // The volume strip is hidden when the override mode is off; the seekbar is only
        // visible in mode 3.
        boolean showPinnedVolume = (overrideMode != 1);

        ViewGroup volumeStrip = (ViewGroup)containerView.findViewById(R.id.volumeStrip);

        if (showPinnedVolume) {
            volumeDownButton.setVisibility(View.VISIBLE);
            volumeUpButton.setVisibility(View.VISIBLE);

            // INVISIBLE rather than GONE keeps the seekbar's space, so the buttons keep their
            // positions in mode 2.
            volumeSeekBar.setVisibility((overrideMode == 3) ? View.VISIBLE : View.INVISIBLE);
        }

        // In mode 1 the buttons keep their old visibility; hiding the whole strip is what removes
        // them.
        volumeStrip.setVisibility((showPinnedVolume == false) ? View.GONE : View.VISIBLE);
    }

    private void showAddToPlaylist(final TrackInfo trackInfo) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        final FragmentManager fm = activity.getSupportFragmentManager();
        final PlaylistPickerDialog dialog = new PlaylistPickerDialog();
        // The dialog gets the track both as its source and as a one-item list to add.
        dialog.setSource(trackInfo, Collections.singletonList(trackInfo), true);
        dialog.show(fm, "add-to-playlist-dialog");
    }

    /**
     * Despite its name, this posts message 1, which re-reads the real volume after 2 seconds;
     * removing pending copies first means rapid presses push the resync back instead of queueing
     * several.
     */
    private void scheduleOverlayHide() {
        if (handler == null) {
            return;
        }
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 2000);
    }

    /**
     * Posted as message 2 by showVolumeOverlay and runs on the main looper.
     */
    private void hideVolumeOverlay() {
        volumeOverlay.setVisibility(View.GONE);
    }

    /**
     * Shows the level in the overlay only when PreferenceCache.isCrossfadeEnabled is true and both
     * the new and previous levels are known.
     */
    private void showVolumeOverlay(final FragmentActivity activity, int vol, int prvVol) {
        if (!PreferenceCache.isCrossfadeEnabled(activity)) {
            return;
        }

        if (prvVol < 0 || vol < 0) {
            return;
        }

        volumeOverlay.setVisibility(View.VISIBLE);

        String level = activity.getString(R.string.volume);
        level += ": " + vol;
        volumeLabel.setText(level);

        // Pending hide messages are cleared first, so each new level restarts the countdown; hides
        // are then posted at 1 and 2 seconds.
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 1000);
        handler.sendEmptyMessageDelayed(2, 2000);
    }


    @Override
    protected int getExtraViewId() {
        return R.id.extraView;
    }

    @Override
    protected void onArtLoadFinished() {
        // Only a PlaybackActivity host is told that the art finished loading; other hosts are
        // ignored.
        if (!(getActivity() instanceof PlaybackActivity)) {
            return;
        }
        ((PlaybackActivity) getActivity()).onFragmentLoadComplete(this);
    }

    @Override
    public void onViewCreated(View view2, Bundle savedInstanceState) {
        super.onViewCreated(view2, savedInstanceState);

        // Title and subtitle views come from the base class; a tap on either opens the details of
        // the current queue item.
        bindTapToOpen(titleView);
        bindTapToOpen(subtitleView);

        if (albumArtView != null && getActivity() != null) {
            gestureDetector = new GestureDetectorCompat(getActivity(), new GestureFlingListener());

            albumArtView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // All touches on the album art go to the detector; its return value decides
                    // whether the art view consumes the event.
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }
    }

    /**
     * Turns album-art gestures into actions: a confirmed single tap opens the full-screen image
     * and long, mostly straight flings pick one of four swipe actions.
     */
    class GestureFlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down makes the view keep receiving the gesture; without it, later
            // events, and with them flings and taps, would not arrive.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            handleTap();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (DEBUG3) Logger2.info("Gestures", "--------------------------------------------------------------");
            if (DEBUG3) Logger2.info("Gestures", "onFling: " + e1.toString() + e2.toString());
            if (DEBUG3) Logger2.info("Gestures", "onFling: Vx=" + velocityX + ", Vy=" + velocityY);

            // Direction comes from the start and end positions, not from the velocities, which are
            // only logged.
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();

            float absDistanceX = Math.abs(distanceX);
            float absDistanceY = Math.abs(distanceY);

            if (absDistanceX > absDistanceY) {
                // A purely horizontal fling has absDistanceY of 0, so the float ratio is Infinity
                // and passes the ratio test.
                float ratioX = absDistanceX / absDistanceY;
                // Needs more than 100 px and over twice as much horizontal as vertical: dx = -180,
                // dy = 40 gives ratio 4.5 and a left swipe; dx = 150, dy = 100 gives 1.5 and is
                // ignored.
                if (absDistanceX > 100 && ((ratioX > 2.0f))) {
                    if (distanceX > 0) {
                        handleSwipeRight();
                    } else {
                        handleSwipeImageLeft();
                    }
                } else {
                    Logger2.info("Gestures", "Ignoring: absDistanceX=" + absDistanceX + ", ratio=" + ratioX);
                }
            } else {
                // When both distances are 0 the ratio is NaN, which fails the comparison, so the
                // fling is ignored.
                final float ratioY = absDistanceY / absDistanceX;
                if (absDistanceY > 100 && (ratioY > 2.0f)) {
                    if (distanceY > 0) {
                        handleSwipeDown();
                    } else {
                        handleSwipeUp();
                    }
                } else {
                    Logger2.info("Gestures", "Ignoring: absDistanceY=" + absDistanceY + ", ratio=" + ratioY);
                }
            }

            // The fling counts as handled even when it is ignored.
            return true;
        }
    }

    /**
     * An upward swipe only animates the artwork and does not change playback.
     */
    private void handleSwipeUp() {
        if (DEBUG3) Logger2.info("Gestures", "onSwipeUp");
        if (getActivity() == null) {
            return;
        }

        final View view = albumArtView;
        if (view != null) {
            animateBounce(view);
        }
    }

    private void handleSwipeDown() {
        if (DEBUG3) Logger2.info("Gestures", "onSwipeDown");
        final AppCompatActivity a = getAppCompatActivity();
        if (a != null) {
            // A downward swipe closes the activity, running any exit transition first.
            androidx.core.app.ActivityCompat.finishAfterTransition(a);
        }
    }

    /**
     * A left swipe skips to the next track once the slide-out animation ends.
     */
    private void handleSwipeImageLeft() {
        if (DEBUG3) Logger2.info("Gestures", "onSwipeImageLeft");
        if (getActivity() == null) {
            return;
        }

        final View view = albumArtView;
        if (view != null) {
            animateSwipeLeft(view);
        }
    }

    /**
     * A right swipe skips to the previous track once the slide-out animation ends.
     */
    private void handleSwipeRight() {
        if (DEBUG3) Logger2.info("Gestures", "onSwipeRight");
        if (getActivity() == null) {
            return;
        }
        final View view = albumArtView;
        if (view != null) {
            animateSwipeRight(view);
        }
    }

    private void handleTap() {
        if (DEBUG3) Logger2.info("Gestures", "onTap");
        // Opens a full-screen image
        transitionToArtwork();
    }

    /**
     * Needs an activity, the art view, a media controller and current metadata; when any is
     * missing, or the metadata has no art URL, nothing happens.
     */
    private void transitionToArtwork() {
        final AppCompatActivity activity = getAppCompatActivity();
        if (activity == null) {
            return;
        }
        if (albumArtView == null) {
            return;
        }

        final MediaControllerCompat controller = getMediaController();
        if (controller == null) {
            return;
        }

        final MediaMetadataCompat metadata = controller.getMetadata();
        if (metadata == null) {
            return;
        }

        String artUrl = MediaLibraryHelper.getAlbumArtUrl(metadata, true);
        if (artUrl != null) {
            BaseApplication app = BaseApplication.getInstance2();
            // The art view and the name "playback_transition_image" are passed along so the
            // full-screen image can animate from the artwork's position.
            app.openFullScreenImage(activity, artUrl, albumArtView, "playback_transition_image");
        }
    }

    /**
     * Throws the view up by 1.1 times the artwork width over 300 ms, holds it for a 900 ms start
     * delay, then lets it drop back over 600 ms.
     */
    private void animateBounce(final View view) {
        ObjectAnimator animateUp = ObjectAnimator.ofFloat(view, "translationY", -1.1f * albumArtView.getWidth());
        animateUp.setInterpolator(new DecelerateInterpolator(1));
        animateUp.setDuration(300);

        ObjectAnimator animateDown = ObjectAnimator.ofFloat(view, "translationY", 0);
        // The counter increments after the test: the first bounce sees 0 and uses
        // BounceInterpolator, the second sees 1 and uses OvershootInterpolator, and so on.
        animateDown.setInterpolator((bounceCount++ % 2 == 1) ? (new OvershootInterpolator(2)) : new BounceInterpolator());
        animateDown.setStartDelay(900);
        animateDown.setDuration(600);

        // Run animator with AnimatorSet
        AnimatorSet animatorSet = new AnimatorSet();
        // before() makes the drop start after the rise ends, and the drop then waits its own start
        // delay.
        animatorSet.play(animateUp).before(animateDown);
        animatorSet.start();
    }

    /**
     * Slides the view out to the left while fading it, calls the transport controls and
     * brings the view back in from the right.
     */
    private void animateSwipeLeft(final View view) {
        final float translateFarLeft = -albumArtView.getWidth();
        final float translateFarRight = albumArtView.getWidth();

        final ObjectAnimator animateAway = ObjectAnimator.ofFloat(view, "translationX", translateFarLeft);
        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1.f, 0.f);

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animateAway).with(fadeOut);
        animatorSet.setDuration(300);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator animation) {
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {

                // Skipping happens only after the slide-out ends, so the track change lines up
                // with the artwork leaving the screen.
                final MediaControllerCompat controller = getMediaController();
                if (controller != null) {
                    MediaControllerCompat.TransportControls controls = controller.getTransportControls();
                    if (controls != null) {
                        controls.skipToNext();
                    }
                }

                // setX places the view on the right edge, so the return animation to translationX
                // 0 slides it in from the opposite side.
                view.setX(translateFarRight);
                view.setAlpha(1.0f);

                // Fade back in
                ObjectAnimator animateBack = ObjectAnimator.ofFloat(view, "translationX", 0);
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0.f, 1.0f);

                AnimatorSet animatorSetBack = new AnimatorSet();
                animatorSetBack.setDuration(300);
                animatorSetBack.play(animateBack).with(fadeIn);
                animatorSetBack.start();
            }

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animation) {
            }
        });

        animatorSet.start();
    }

    /**
     * Mirror of animateSwipeLeft: it slides out to the right, skips to the previous track and
     * comes back in from the left.
     */
    private void animateSwipeRight(final View view) {
        final float translateFarLeft = -albumArtView.getWidth();
        final float translateFarRight = albumArtView.getWidth();

        final ObjectAnimator animateAway = ObjectAnimator.ofFloat(view, "translationX", translateFarRight);
        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1.f, 0.f);

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animateAway).with(fadeOut);
        animatorSet.setDuration(300);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator animation) {
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                final MediaControllerCompat controller = getMediaController();
                if (controller != null) {
                    MediaControllerCompat.TransportControls controls = controller.getTransportControls();
                    if (controls != null) {
                        controls.skipToPrevious();
                    }
                }

                // Parked off to the left and fully transparent; the fade-in below animates alpha
                // from 0 in any case.
                view.setX(translateFarLeft);
                view.setAlpha(0.0f);

                // Fade back in
                ObjectAnimator animateBack = ObjectAnimator.ofFloat(view, "translationX", 0);
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0.f, 1.0f);

                AnimatorSet animatorSetBack = new AnimatorSet();
                animatorSetBack.setDuration(300);
                animatorSetBack.play(animateBack).with(fadeIn);
                animatorSetBack.start();
            }

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animation) {
            }
        });
        animatorSet.start();
    }

    /**
     * Opens the details screen for the current queue item, or shows a short toast when the queue
     * has no current song.
     */
    private void openQueueDetails() {
        final AppCompatActivity activity = getAppCompatActivity();
        if (activity == null) {
            return;
        }

        final QueueItem currentItem = PlaybackManager.getInstance().getCurrentSong();

        if (currentItem != null) {
            MleDetailsActivity.startWithItem(activity, currentItem);
        } else {
            Toast.makeText(activity, "Playback queue empty", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the Playable stored in the view's tag with any app that can view its artwork URI; a
     * missing or wrong tag fails the assertion and returns.
     */
    public void openResourceLink (View view)
    {
        final Object object = view.getTag(R.id.tagResource);
        if (!(object instanceof Playable))
        {
            ContentApplication.assertFail();
            return;
        }

        final Playable resource = (Playable)object;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(resource.getArtwork().getUri());

        // resolveActivity checks first that some installed app handles the VIEW intent, since
        // startActivity would throw otherwise.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivity(intent);
        }
        else
        {
            // Without a handler, a message dialog shows the resource instead of opening it.
            DialogHelper.showMessageWithTitle(getContext(), "Sorry Dude", "Could not find an app on your device to view the resource.\nURL =  " + resource.getArtwork());
        }
    }

 }
