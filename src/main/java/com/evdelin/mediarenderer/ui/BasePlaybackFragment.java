/*
 * Provides the shared now-playing screen for fragments that extend it: it binds the playback views
 * in onViewCreated, turns metadata and playback state from the MediaControllerCompat into titles,
 * artwork, button visibility and icons, and maps button taps onto transport controls. Playback
 * state arrives through onPlaybackStateUpdated, is cached, and drives both the play/pause icon and
 * a once-a-second progress tick that extrapolates the position while the fragment is resumed and
 * playing. Artwork is reloaded through Glide only when the art URIs or the art mode preference
 * change. Subclasses adjust the layout through usesCompactLayout, hidesSkipButtons and
 * onArtLoadFinished, and the views must be bound in onViewCreated before any update can reach
 * them.
 */
package com.evdelin.mediarenderer.ui;

import com.evdelin.app.upnpcast.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.ads.ToastHelper;
import app.ContentApplication;
import app.cast3.PlaybackLocks;
import app.image.BlurTransformation;
import app.image.GlideHelper;
import app.media.Listing;
import app.media.TrackInfo;
import app.media3.MediaLibraryHelper;
import app.media3.MediaLibraryProvider;
import app.mediaqueue.PlaybackManager;
import app.player.PlaybackStates;
import app.player.RendererRegistry;
import app.settings.PreferenceCache;
import app.stations.StationsSource;
import app.upnp7.Renderer;
import app.util.AndroidUtils;
import app.util.DrawableUtils;
import app.util.Logger2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.evdelin.mediarenderer.service.MusicService;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.DataSource;
import mediaicons.MediaIcons;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class BasePlaybackFragment extends PlaybackFragmentBase {
  private static final String logTag = Logger2.getTag(BasePlaybackFragment.class);
  private static final boolean debugEnabled = ContentApplication.assertionsEnabled();

  /**
   * Picked in onViewCreated: compact or full drawables depending on whether the compact layout is
   * in use; shown by onPlaybackStateUpdated.
   */
  private Drawable playingIcon;
  private Drawable pausedIcon;

  TextView titleView;
  TextView subtitleView;
  ImageView albumArtView;
  ImageView backgroundArtView;
  private ImageView blurredArtView;
  private View optionsView;

  private ImageButton playPauseButton;
  private View loadingView;
  private ImageView previousButton;
  private ImageView nextButton;
  private ImageButton shuffleButton;
  private ImageButton repeatButton;
  private ImageButton shareButton;
  private ImageButton favoriteButton;
  /**
   * Cached result of the last library lookup in updateFavoriteButton; the favorite click handler
   * uses it to choose between removing and adding.
   */
  private boolean favorited;
  private ImageButton rewindButton;
  private ImageButton fastForwardButton;

  private View debugPanel;
  private TextView debugText;
  private Button debugButton;

  SeekBar seekBar;
  private TextView elapsedTimeView;
  private TextView remainingTimeView;

  /**
   * Single thread that only times the progress ticks; the actual view work is posted to
   * mainHandler, since views may only be touched on the main thread.
   */
  private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
  private final Runnable progressUpdater = BasePlaybackFragment.this::updateProgress;
  private final Handler mainHandler = new Handler();
  /**
   * Handle of the running tick, kept so that stopProgressUpdates can cancel it; it is not cleared
   * after cancelling, so a second cancel is harmless.
   */
  private ScheduledFuture progressTask;

  /**
   * Gate for startProgressUpdates: true only between onResume and onPause, so playback state that
   * arrives in the background does not start ticks.
   */
  private boolean resumed = false;

  /**
   * Last non-null state from onPlaybackStateUpdated; both updateProgress and getPlaybackPosition
   * extrapolate from it.
   */
  private PlaybackStateCompat lastPlaybackState2;

  /**
   * Compared by isAlbumArtChanged against the next metadata. A lastArtMode of -1 never matches a
   * real mode, so the first metadata, and the first one after a null, always reloads the art.
   */
  Uri lastThumbnailUri = null;
  Uri lastBackgroundUri = null;
  int lastArtMode = -1;

  /**
   * Tints the shuffle button from PlaybackManager.isRepeating() with no extra tint resource, then
   * lets refreshContent update the repeat button icon; onResume calls this so both reflect state
   * that changed while the fragment was paused.
   */
  private void updateShuffleState() {
    PlaybackManager pm = PlaybackManager.getInstance();
    if (shuffleButton != null) {
      setButtonState(shuffleButton, pm.isRepeating(), 0);
    }
    refreshContent();
  }

  /**
   * Does nothing without a seek bar or while paused. Cancelling first keeps at most one tick
   * scheduled, and the shutdown check matters because onDestroy shuts the scheduler down and
   * scheduling on it afterwards would be rejected. The first tick comes after 100 ms and the rest
   * every 1000 ms.
   */
  private void startProgressUpdates() {
    if (seekBar != null && resumed) {
      stopProgressUpdates();
      if (!scheduler.isShutdown()) {
        progressTask = scheduler.scheduleAtFixedRate(new Runnable() {
          @Override
          public void run() {
            mainHandler.post(progressUpdater);
          }
        }, 100, 1000, TimeUnit.MILLISECONDS);
      }
    }
  }

  /**
   * Used on resume to restart ticks only when the controller already reports PLAYING or BUFFERING;
   * with no controller or no state, nothing starts.
   */
  private void startProgressIfPlaying() {
    int state;
    PlaybackStateCompat stateObject = (getMediaController() == null) ? null : getMediaController().getPlaybackState();
    if (stateObject != null && ((state = stateObject.getState()) == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING)) {
      startProgressUpdates();
    }
  }

  /**
   * cancel(false) lets a tick that is already running finish, but no further ticks are posted.
   */
  private void stopProgressUpdates() {
    if (progressTask != null) {
      progressTask.cancel(false);
    }
  }

  /**
   * With null metadata the art views are hidden as INVISIBLE, not GONE, and a view already GONE is
   * left GONE, because GONE marks a view the layout has turned off. Setting lastArtMode to -1
   * forces the next metadata to reload.
   */
  private void updateAlbumArt(MediaMetadataCompat metadata) {
    Activity activity = getAppCompatActivity();
    if (activity == null || activity.isDestroyed()) {
      return;
    }
    if (metadata == null) {
      if (albumArtView != null && albumArtView.getVisibility() != View.GONE) {
        albumArtView.setVisibility(View.INVISIBLE);
      }
      if (backgroundArtView != null && backgroundArtView.getVisibility() != View.GONE) {
        backgroundArtView.setVisibility(View.INVISIBLE);
      }
      lastArtMode = -1;
    } else {
      // Neither art view exists in this layout, so there is nothing to load and the last-art
      // fields stay as they were.
      if (albumArtView == null && backgroundArtView == null) {
        return;
      }

      final Uri backgroundUri = MediaLibraryHelper.getAlbumArtUri(metadata, true);
      final Uri thumbnailUri = MediaLibraryHelper.getAlbumArtUri(metadata, false);
      int artModeSetting = PreferenceCache.getOutputMode(activity);
      // The output mode preference takes part in the comparison, so changing the mode alone
      // reloads the art even when both URIs are the same.
      boolean changed = isAlbumArtChanged(artModeSetting, thumbnailUri, backgroundUri);

      if (changed) {
        loadArtInto(albumArtView, thumbnailUri);
        loadArtInto(backgroundArtView, backgroundUri);

        if (blurredArtView != null) {
          // Mode 3 and low-RAM devices get no background artwork.
          if (artModeSetting != 3 && !AndroidUtils.isLowRamDevice(activity)) {
            BlurTransformation blurTransformation = null;
            // Mode 2 shows the background artwork blurred.
            if (artModeSetting == 2) {
              try {
                // The blur radius is 24. If creating the transformation throws, the error and its
                // cause are logged and blurTransformation stays null, and that null is what gets
                // passed to the GlideHelper call below.
                blurTransformation = BlurTransformation.create(activity, 24.0F);
              } catch (Exception er) {
                Logger2.error(logTag, "Error PFIB (634): " + er.toString());
                Throwable t = er.getCause();
                if (t != null) {
                  Logger2.error(logTag, "   cause: " + t.toString());
                }
              }
            }
            if (backgroundUri != null) {
              // Use full artwork.
              GlideHelper.loadUriWithOptionsAndTransform(activity, backgroundUri, blurredArtView, DiskCacheStrategy.ALL, blurTransformation);
            } else {
              // Instead, use icon if no artwork available.
              GlideHelper.loadResourceWithTransform(activity, R.drawable.default_artwork, blurredArtView, blurTransformation);
            }
            blurredArtView.setVisibility(View.VISIBLE);
          } else {
            blurredArtView.setVisibility(View.GONE);
          }
        }
        // The last-art fields are recorded only after loading starts, so a skipped reload (no
        // change) leaves them untouched.
        lastArtMode = artModeSetting;
        lastThumbnailUri = thumbnailUri;
        lastBackgroundUri = backgroundUri;
      } else {
        if (debugEnabled) {
          Logger2.info(logTag, "albumArt update not required");
        }
      }
    }
  }

  /**
   * The radio and bookmark flags are read as longs from metadata; MediaMetadataCompat.getLong
   * returns 0 for a missing key, so missing flags count as false. A radio station swaps queue
   * controls (shuffle, repeat, next, previous) for share and favorite.
   */
  private void updateControlVisibility(MediaMetadataCompat metadata) {
    boolean isRadioStream = metadata != null && metadata.getLong("_CM_IS_RADIO_STATION_") > 0;
    boolean radioActionEnabled = isRadioStream;

    if (shuffleButton != null) {
      shuffleButton.setVisibility(radioActionEnabled ? View.GONE : View.VISIBLE);
    }
    if (repeatButton != null) {
      repeatButton.setVisibility(radioActionEnabled ? View.GONE : View.VISIBLE);
    }
    if (nextButton != null) {
      nextButton.setVisibility(radioActionEnabled ? View.GONE : View.VISIBLE);
    }
    if (previousButton != null) {
      previousButton.setVisibility(radioActionEnabled ? View.GONE : View.VISIBLE);
    }
    if (shareButton != null) {
      shareButton.setVisibility(radioActionEnabled ? View.VISIBLE : View.GONE);
    }
    if (favoriteButton != null) {
      favoriteButton.setVisibility(radioActionEnabled ? View.VISIBLE : View.GONE);
    }

    if (radioActionEnabled) {
      // Called after the favorite button is made visible, because updateFavoriteButton returns
      // early while the button is not VISIBLE.
      updateFavoriteButton();
    }

    // The bookmarkable flag is applied after the radio flag, so it can hide the queue controls
    // again even for a radio stream, and it is the only case where rewind and fast-forward are
    // shown.
    boolean bookmarkActionEnabled = (metadata != null && metadata.getLong("_CM_IS_BOOKMARKABLE_") > 0);
    if (bookmarkActionEnabled) {
      if (shuffleButton != null) {
        shuffleButton.setVisibility(View.GONE);
      }
      if (repeatButton != null) {
        repeatButton.setVisibility(View.GONE);
      }
      if (nextButton != null) {
        nextButton.setVisibility(View.GONE);
      }
      if (previousButton != null) {
        previousButton.setVisibility(View.GONE);
      }
      if (rewindButton != null) {
        rewindButton.setVisibility(View.VISIBLE);
      }
      if (fastForwardButton != null) {
        fastForwardButton.setVisibility(View.VISIBLE);
      }
    } else {
      if (rewindButton != null) {
        rewindButton.setVisibility(View.GONE);
      }
      if (fastForwardButton != null) {
        fastForwardButton.setVisibility(View.GONE);
      }
    }

    // The options button follows the notification preference, not the metadata.
    if (optionsView != null) {
      Context context = app.ContentApplication.getAppContext();
      optionsView.setVisibility(PreferenceCache.isNotificationEnabled(context) ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Runs only in assertion-enabled builds and only when the debug panel, text and button were
   * bound in onViewCreated (they are looked up only in that mode). It gathers controller state,
   * PlaybackLocks, the current Renderer and MusicService debug text into one block.
   */
  private void updateDebugInfo() {
    if (!debugEnabled) {
      return;
    }
    if (debugText == null || debugPanel == null) {
      return;
    }
    if (debugButton == null) {
      return;
    }
    // Hidden because the panel is shown permanently once this runs.
    debugButton.setVisibility(View.GONE);

    Logger2.info(logTag, "Updating debug info: (FRAG=" + this + ")");
    debugText.setVisibility(View.VISIBLE);
    debugPanel.setVisibility(View.VISIBLE);

    FragmentActivity activity = getActivity();
    if (activity == null) {
      return;
    }

    StringBuilder result = new StringBuilder();

    MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(activity);
    if (mediaController != null) {
      PlaybackStateCompat state = mediaController.getPlaybackState();
      result.append("playbackState=").append(PlaybackStates.stateNameOf(state)).append("\n");
    }

    PlaybackLocks playbackLocks = PlaybackLocks.getInstance();
    if (playbackLocks != null) {
      result.append(playbackLocks.describe()).append("\n");
    }

    Renderer playback = Renderer.getCurrent();
    if (playback != null) {
      result.append("playbackDebugInfo=").append(playback.getDebugInfo());
    } else {
      result.append("Playback.getInstance() disabled. Cannot show debug info.");
    }

    result.append("\n").append(MusicService.getDebugInfo());

    debugText.setText(result.toString());
  }

  /**
   * Both times are passed as milliseconds and shown as whole seconds. Example: max 200000 and
   * current 65000 give remaining 135000, shown as "01:05" elapsed and "02:15" remaining. A current
   * value past max clamps remaining to 0, and with no known duration (max <= 0) the labels keep
   * their old text.
   */
  private void updateTimeLabels(int maxMillis, int currentMillis) {
    TextView elapsedTime = this.elapsedTimeView;
    TextView remainingTime = this.remainingTimeView;

    if (elapsedTime == null || remainingTime == null) {
      return;
    }

    if (maxMillis <= 0) {
      // No known duration.
      return;
    }

    int remainingMillis = maxMillis - currentMillis;
    if (remainingMillis < 0) {
      remainingMillis = 0;
    }

    elapsedTime.setText(DateUtils.formatElapsedTime(currentMillis / 1000));
    remainingTime.setText(DateUtils.formatElapsedTime(remainingMillis / 1000));
  }

  /**
   * The position now, in ms, from the last playback state as updateProgress works it out; -1 with
   * no state.
   */
  protected long getPlaybackPosition() {
    // No playback state has been received yet.
    if (lastPlaybackState2 == null) {
      return -1;
    }
    long position = lastPlaybackState2.getPosition();
    // Only PLAYING advances the position; in any other state the reported position is returned as
    // is. The elapsed time is kept in long arithmetic here.
    if (lastPlaybackState2.getState() == PlaybackStateCompat.STATE_PLAYING) {
      position += (long) ((SystemClock.elapsedRealtime() - lastPlaybackState2.getLastPositionUpdateTime()) * lastPlaybackState2.getPlaybackSpeed());
    }
    return position;
  }

  /**
   * Called from each tick, from onPlaybackStateUpdated, and indirectly through the time labels. It
   * extrapolates the position from lastPlaybackState2 and reads the duration from the state
   * extras, because PlaybackStateCompat itself carries no duration.
   */
  private void updateProgress() {
    if (seekBar == null) {
      return;
    }

    long currentPosition = -1;
    long maxPosition = -1;
    if (lastPlaybackState2 != null) {
      currentPosition = lastPlaybackState2.getPosition();
      if (lastPlaybackState2.getState() == PlaybackStateCompat.STATE_PLAYING) {
        // Calculate the elapsed currentPosition based
        // on the last update time (there may have been an update between now and then).
        int timeDelta = (int) (SystemClock.elapsedRealtime() - lastPlaybackState2.getLastPositionUpdateTime());
        currentPosition += (((long) timeDelta) * lastPlaybackState2.getPlaybackSpeed());
      } else {
        if (debugEnabled) {
          Logger2.info(logTag, "  state != PLAYING");
        }
      }

      Bundle playbackStateExtras = lastPlaybackState2.getExtras();
      if (playbackStateExtras != null) {
        // A missing extras bundle or duration key leaves maxPosition at -1, which is then treated
        // as an unknown duration.
        maxPosition = playbackStateExtras.getLong("MS.PLAYBACK_STATE_EXTRAS_DURATION", -1);
      }

    } else {
      if (debugEnabled) {
        Logger2.info(logTag, "  mLastPlaybackState == null");
      }
      currentPosition = -1;
    }

    // An unknown duration becomes max 0, and progress is not set then; a seek bar with max 0 also
    // blocks seeking in onStopTrackingTouch, which requires a max greater than 1.
    if (maxPosition <= 0) {
      maxPosition = 0;
    }

    seekBar.setMax((int) maxPosition);
    if (maxPosition > 0) {
      seekBar.setProgress((int) currentPosition);
    }

    // The longs are narrowed to int for the SeekBar API, so positions and durations are handled in
    // milliseconds that fit in an int.
    updateTimeLabels((int) maxPosition, (int) currentPosition);
  }

  /**
   * Each path except the one with no activity ends in onArtLoadFinished, either right away or from
   * the Glide listener, so a subclass gets one callback per view per reload. A view that is GONE,
   * for example album art hidden in compact portrait layout, is skipped rather than made visible.
   */
  private void loadArtInto(ImageView imageView, Uri uri) {
    if (imageView == null) {
      onArtLoadFinished();
      return;
    }

    if (imageView.getVisibility() == View.GONE) {
      onArtLoadFinished();
      return;
    }

    final FragmentActivity context = getActivity();
    if (context == null) {
      return;
    }
    imageView.setVisibility(View.VISIBLE);
    if (uri == null) {
      // Without a URI the default icon is shown and the view still counts as loaded.
      imageView.setImageDrawable(MediaIcons.getDefaultIcon(context));
      onArtLoadFinished();
    } else {
      // The default icon is the placeholder during the load, and all disk caching is on, so
      // repeated tracks do not fetch the artwork again.
      final RequestBuilder<Drawable> request = Glide.with(context).load(uri).placeholder(MediaIcons.getDefaultIcon(context));
      RequestBuilder<Drawable> cachedRequest = request.diskCacheStrategy(DiskCacheStrategy.ALL);
      cachedRequest.listener(new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
          onArtLoadFinished();
          // Returning false lets Glide go on to set its error or placeholder drawable into the
          // view; the listener only observes the result.
          return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
          onArtLoadFinished();
          return false;
        }
      }).into(imageView);
    }
  }

  /**
   * Hook for subclasses, called once for each art view that loadArtInto handles except when the
   * activity is gone; empty here.
   */
  protected void onArtLoadFinished() {

  }

  /**
   * Compares the URIs with null-awareness: two nulls count as equal, one null and one URI count as
   * a change, and two URIs are compared with equals. Example: same mode, thumbnail unchanged,
   * background from a URI to null gives true.
   */
  private boolean isAlbumArtChanged(int artModeSetting, Uri thumbnailUri, Uri backgdUri) {
    if (lastArtMode != artModeSetting) {
      return true;
    }
    if (thumbnailUri != null) {
      if (!thumbnailUri.equals(lastThumbnailUri)) {
        return true;
      }
    } else {
      if (lastThumbnailUri != null) {
        return true;
      }
    }
    if (backgdUri != null) {
      if (!backgdUri.equals(lastBackgroundUri)) {
        return true;
      }
    } else {
      if (lastBackgroundUri != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tints the button for the new state with no tint resource, then shows the matching message as a
   * short toast.
   */
  private void setToggleButton(ImageButton button, boolean newState, String onMessage, String offMessage) {
    setButtonState(button, newState, 0);
    final String notifyMessage = newState ? onMessage : offMessage;
    Toast.makeText(getActivity(), notifyMessage, Toast.LENGTH_SHORT).show();
  }

  /**
   * Hides any shown feedback first, then needs a live activity and a controller, silently doing
   * nothing otherwise.
   */
  private void onPlayPauseClicked() {
    hideFeedback();

    Context context = getActivity();
    if (context == null) {
      return;
    }
    MediaControllerCompat mediaController = getMediaController();
    if (mediaController == null) {
      return;
    }
    PlaybackStateCompat state = mediaController.getPlaybackState();
    boolean updateState = false;
    int stateId;

    PlaybackManager pm = PlaybackManager.getInstance();
    int queueSize = pm.getQueueSize();
    // With an empty queue, stop is always sent. The empty-queue toast appears only when the state
    // was already stopped, paused or in error, so a tap that actually stops something gives no
    // toast.
    if (queueSize <= 0) {
      mediaController.getTransportControls().stop();
      if (state != null && ((stateId = state.getState()) == PlaybackStateCompat.STATE_STOPPED || stateId == PlaybackStateCompat.STATE_PAUSED ||
       stateId == PlaybackStateCompat.STATE_ERROR)) {
        String msg = getString(R.string.pfra_toast_empty_playback_queue);
        Context appContext = context.getApplicationContext();
        Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
      }
      return;
    }

    if (state != null) {
      MediaControllerCompat.TransportControls transportControls = mediaController.getTransportControls();
      stateId = state.getState();
      // BUFFERING counts as playing, so a tap during buffering pauses; ERROR is retried with play
      // just like PAUSED and STOPPED.
      if (stateId == PlaybackStateCompat.STATE_PLAYING || stateId == PlaybackStateCompat.STATE_BUFFERING) {
        transportControls.pause();
        stopProgressUpdates();
        updateState = true;
      } else if (stateId == PlaybackStateCompat.STATE_PAUSED || stateId == PlaybackStateCompat.STATE_STOPPED) {
        transportControls.play();
        startProgressUpdates();
        updateState = true;
      } else if (stateId == PlaybackStateCompat.STATE_ERROR) {
        transportControls.play();
        startProgressUpdates();
        updateState = true;
      } else {
        if (debugEnabled) {
          Logger2.debug(logTag, "onClick with state ", state.getState());
        }
      }
      // The button is swapped for the loading indicator until the next state update;
      // onPlaybackStateUpdated restores the button for any state other than BUFFERING.
      if (updateState) {
        playPauseButton.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * The toggle state shown comes from the boolean that startDefaultPlayback returns, and
   * setToggleButton tints and toasts to match.
   */
  private void onShuffleClicked(ImageButton button) {
    boolean newState = startDefaultPlayback();
    setToggleButton(button, newState, getString(R.string.pfra_toast_set_repeat_all), getString(R.string.pfra_toast_set_repeat_one));
  }

  /**
   * A long press always sends stop when a controller and transport controls exist; the hint toast
   * is skipped if the activity is finishing or destroyed by then.
   */
  private void onPlayPauseLongClicked() {
    hideFeedback();
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }
    MediaControllerCompat mediaController = getMediaController();
    if (mediaController == null) {
      return;
    }
    MediaControllerCompat.TransportControls transportControls = mediaController.getTransportControls();
    if (transportControls == null) {
      return;
    }
    transportControls.stop();

    if (activity.isFinishing() || activity.isDestroyed()) {
      return;
    }

    Toast.makeText(activity, R.string.pfra_toast_select_to_add, Toast.LENGTH_SHORT).show();
  }

  /**
   * Returns early without a current collection, without the button, or while the button is not
   * VISIBLE, leaving favorited unchanged. Otherwise it asks the provider for the collection's
   * parent whether the collection is already saved, and tints the button with favorite_icon to
   * match.
   */
  private void updateFavoriteButton() {
    PlaybackManager pm = PlaybackManager.getInstance();
    Listing collection = pm.getCurrentCollection();
    if (collection == null) {
      return;
    }
    if (favoriteButton == null) {
      return;
    }
    if (favoriteButton.getVisibility() != View.VISIBLE) {
      return;
    }
    MediaLibraryProvider library = RendererRegistry.getRenderer(collection.getParent());
    favorited = library.containsItem(collection);
    setButtonState(favoriteButton, favorited, R.drawable.favorite_icon);
  }

  /**
   * The tint color is chosen by the enabled flag; tintId is passed through to DrawableUtils, and 0
   * is used for buttons that have no tint resource of their own.
   */
  void setButtonState(ImageButton button, boolean enabled, int tintId) {
    DrawableUtils.tintImageView(button, enabled ? R.color.enabledTint : R.color.disabledTint, tintId);
  }

  /**
   * Overridden by subclasses; the compact layout applies only when the resources also report
   * compactLayoutSupported.
   */
  public boolean usesCompactLayout(){
    return false;
  }

  /**
   * When true, onViewCreated hides the containers of the shuffle and repeat buttons.
   */
  public boolean hidesSkipButtons(){
    return false;
  }

  @Override
  protected void onFeedbackReceived(FragmentActivity activity) {
    // Refreshes the favorite tint before confirming, so the button matches the new library
    // contents.
    updateFavoriteButton();
    Toast.makeText(activity, activity.getString(R.string.toast_track_added_to_favorites), Toast.LENGTH_SHORT).show();
  }

  protected void updateTitles(MediaDescriptionCompat metadata) {
    Activity activity = getAppCompatActivity();
    if (activity == null || activity.isDestroyed()) {
      return;
    }

    // With no description the title shows "..." and the subtitle keeps its old text.
    if (metadata == null) {
      if (titleView != null) {
        titleView.setText("...");
      }
    } else {
      if (titleView != null) {
        titleView.setText(metadata.getTitle());
      }
      if (subtitleView != null) {
        subtitleView.setText(metadata.getSubtitle());
      }
    }
  }

  @Override
  public void onDestroyView() {
    // Only the title, subtitle and album art references are dropped here; the update methods
    // null-check these views, so late callbacks after the view is gone do nothing to them.
    super.onDestroyView();

    if (debugEnabled) {
      Logger2.info(logTag, "onDestroyView");
    }

    titleView = null;
    subtitleView = null;
    albumArtView = null;
  }

  @Override
  protected void refreshUi() {
    // Pulls the current metadata and state from the controller and sends them through the same
    // handlers the controller callbacks use, so a refresh and a live update cannot disagree.
    MediaControllerCompat mediaController = getMediaController();
    if (getActivity() != null && mediaController != null) {
      if(debugEnabled) {
        Logger2.info(logTag, "Refreshing UI from mediaController");
      }

      if(debugEnabled) {
        Logger2.info(logTag, "  mc.metadata=" + mediaController.getMetadata());
      }

      onMetadataUpdated(mediaController.getMetadata());
      onPlaybackStateUpdated(mediaController.getPlaybackState());
    } else {
      // In assertion-enabled builds, a refresh with no activity or no controller is treated as a
      // call-order error.
      if (ContentApplication.assertionsEnabled()) {
        throw new IllegalStateException();
      }
    }
  }

  @Override
  protected void refreshContent() {
    updateButtonIcon(repeatButton);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // After shutdown, startProgressUpdates sees isShutdown() and schedules nothing, so ticks
    // cannot start on a destroyed fragment.
    scheduler.shutdown();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Cleared before stopping so that a state update arriving during pause cannot restart the
    // ticks.
    resumed = false;
    stopProgressUpdates();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Must be set before startProgressIfPlaying, which needs resumed to be true to schedule
    // anything.
    resumed = true;

    startProgressIfPlaying();
    updateShuffleState();

    if (ContentApplication.assertionsEnabled()) {
      updateDebugInfo();
    }
  }

  @Override
  protected void onMetadataUpdated(MediaMetadataCompat metadata) {
    updateTitles(metadata == null ? null : metadata.getDescription());

    PlaybackManager pm = PlaybackManager.getInstance();
    // The play button is enabled only when nothing is loading and the queue is empty; in every
    // other case it is disabled.
    if (!pm.isLoading() && pm.getQueueSize() <= 0) {
      setPlayButtonEnabled(true);
    } else {
      setPlayButtonEnabled(false);
    }

    // Visibility is set before the art update, so the art checks see the final GONE or VISIBLE
    // state of the views.
    updateControlVisibility(metadata);
    updateAlbumArt(metadata);

    if (ContentApplication.assertionsEnabled()) {
      updateDebugInfo();
    }
  }

  @Override
  protected void onPlaybackStateUpdated(PlaybackStateCompat state) {
    if (ContentApplication.assertionsEnabled()) {
      updateDebugInfo();
    }
    // A null state changes nothing, including lastPlaybackState2, so the progress keeps
    // extrapolating from the previous state.
    if (state == null) {
      return;
    }
    // Stored before updateProgress, which reads this field rather than the parameter.
    this.lastPlaybackState2 = state;

    if (seekBar != null) {
      updateProgress();
    }

    int stateId = state.getState();
    boolean isTransitional = false;
    Drawable iconToUse = null;
    switch (stateId) {
      case PlaybackStateCompat.STATE_PLAYING:
        iconToUse = playingIcon;
        // Ticks run only while PLAYING; BUFFERING, PAUSED, NONE and STOPPED cancel them, so the
        // seek bar stands still while the position is not advancing.
        startProgressUpdates();
        break;
      case PlaybackStateCompat.STATE_BUFFERING:
        iconToUse = playingIcon;
        isTransitional = true;
        stopProgressUpdates();
        break;
      case PlaybackStateCompat.STATE_ERROR:
        CharSequence errorMessage = state.getErrorMessage();
        if (errorMessage != null) {
          // An error with a message is shown only when PlaybackStates.isNotFastForwarding accepts
          // the error code. The device position comes from a long in the state extras, or -1 when
          // absent, and an error without a message is always shown with a fixed text.
          if (PlaybackStates.isNotFastForwarding(state.getErrorCode())) {
            long devicePosition = -1;
            Bundle extras = state.getExtras();
            if (extras != null) {
              devicePosition = extras.getLong("MS.PLAYBACK_STATE_EXTRAS_QUEUEAUDIOTRACKID", -1);
            }
            showFeedback(state.getErrorMessage().toString(), state.getErrorCode(), devicePosition);
          }
        } else {
          showFeedback("Playback error", state.getErrorCode(), -1);
        }
        iconToUse = pausedIcon;
        break;
      case PlaybackStateCompat.STATE_PAUSED:
        iconToUse = pausedIcon;
        stopProgressUpdates();
        break;
      case PlaybackStateCompat.STATE_NONE:
      case PlaybackStateCompat.STATE_STOPPED:
        iconToUse = pausedIcon;
        stopProgressUpdates();
        break;
      case PlaybackStateCompat.STATE_FAST_FORWARDING:
      case PlaybackStateCompat.STATE_REWINDING:
      case PlaybackStateCompat.STATE_CONNECTING:
      case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
      case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
      case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
        // These states leave iconToUse null, so the button keeps its current drawable but is still
        // made visible with the loading indicator hidden.
        if (debugEnabled) {
          Logger2.debug(logTag, "Unhandled state ", state.getState());
        }
        break;
      default:
        if (debugEnabled) {
          Logger2.debug(logTag, "Unhandled state [2]", state.getState());
        }
        break;
    }

    // BUFFERING is the only transitional case: the loading indicator replaces the button until a
    // later state clears it.
    if (isTransitional) {
      if (playPauseButton != null) {
        playPauseButton.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
      }
    } else {
      if (playPauseButton != null) {
        if (iconToUse != null) {
          playPauseButton.setImageDrawable(iconToUse);
        }
        playPauseButton.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onViewCreated(View rootView, Bundle savedInstanceState) {
    super.onViewCreated(rootView, savedInstanceState);
    if (debugEnabled) {
      Logger2.info(logTag, "onViewCreated");
    }

    // Without an activity no views are bound, and every later update finds null views and does
    // nothing.
    Context context = getActivity();
    if (context == null) {
      return;
    }

    // Initial set up.
    titleView = (TextView) rootView.findViewById(R.id.titleText);
    subtitleView = (TextView) rootView.findViewById(R.id.subtitleText);
    albumArtView = (ImageView) rootView.findViewById(R.id.albumArt);
    backgroundArtView = (ImageView) rootView.findViewById(R.id.backgroundArt);
    blurredArtView = (ImageView) rootView.findViewById(R.id.blurredArt);
    loadingView = (View) rootView.findViewById(R.id.loadingIndicator);
    playPauseButton = (ImageButton) rootView.findViewById(R.id.playPauseButton);
    previousButton = (ImageView) rootView.findViewById(R.id.previousButton);
    nextButton = (ImageView) rootView.findViewById(R.id.nextButton);
    rewindButton = (ImageButton) rootView.findViewById(R.id.rewindButton);
    fastForwardButton = (ImageButton) rootView.findViewById(R.id.fastForwardButton);
    shuffleButton = (ImageButton) rootView.findViewById(R.id.shuffleButton);
    repeatButton = (ImageButton) rootView.findViewById(R.id.repeatButton);
    shareButton = (ImageButton) rootView.findViewById(R.id.shareButton);
    favoriteButton = (ImageButton) rootView.findViewById(R.id.favoriteButton);

    Resources resources = getResources();
    // Compact layout drops previous and next together with their parent containers and uses the
    // compact icons. In portrait the album art becomes GONE, which makes updateAlbumArt and
    // loadArtInto leave it alone from then on.
    if (resources.getBoolean(R.bool.compactLayoutSupported) && usesCompactLayout()) {
      if (previousButton != null) {
        previousButton.setVisibility(View.GONE);
        ((View) previousButton.getParent()).setVisibility(View.GONE);
      }
      if (nextButton != null) {
        nextButton.setVisibility(View.GONE);
        ((View) nextButton.getParent()).setVisibility(View.GONE);
      }
      playingIcon = ContextCompat.getDrawable(getActivity(), R.drawable.playing_state_icon_compact);
      pausedIcon = ContextCompat.getDrawable(getActivity(), R.drawable.paused_state_icon_compact);
      if (albumArtView != null && resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        albumArtView.setVisibility(View.GONE);
      }
    } else {
      playingIcon = ContextCompat.getDrawable(getActivity(), R.drawable.playing_state_icon);
      pausedIcon = ContextCompat.getDrawable(getActivity(), R.drawable.paused_state_icon);
    }

    if (hidesSkipButtons()) {
      if (shuffleButton != null) {
        ((View) shuffleButton.getParent()).setVisibility(View.GONE);
      }
      if (repeatButton != null) {
        ((View) repeatButton.getParent()).setVisibility(View.GONE);
      }
    }

    ImageButton stopButton = (ImageButton) rootView.findViewById(R.id.stopButton);
    optionsView = rootView.findViewById(R.id.optionsButton);

    // Debug views are bound only in assertion-enabled builds, so in other builds updateDebugInfo
    // finds them null and returns.
    if (ContentApplication.assertionsEnabled()) {
      debugPanel = rootView.findViewById(R.id.debugPanel);
      debugText = (TextView) rootView.findViewById(R.id.debugText);
      debugButton = (Button) rootView.findViewById(R.id.debugButton);
    }

    // Set up click-listeners.
    if (playPauseButton != null) {
      playPauseButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onPlayPauseClicked();
        }
      });
      playPauseButton.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          onPlayPauseLongClicked();
          return true;
        }
      });
    }

    // Taps and long presses on the loading indicator do the same as on the play/pause button, so
    // the user can still pause or stop while it is shown.
    if (loadingView != null) {
      loadingView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onPlayPauseClicked();
        }
      });
      loadingView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          onPlayPauseLongClicked();
          return true;
        }
      });
    }

    // Previous, next and stop each clear feedback and need both an activity and a controller
    // before sending their single transport command.
    if (previousButton != null) {
      previousButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          hideFeedback();
          Context context = getActivity();
          if (context == null) {
            return;
          }
          MediaControllerCompat mediaController = getMediaController();
          if (mediaController == null) {
            return;
          }
          mediaController.getTransportControls().skipToPrevious();
        }
      });
    }
    if (nextButton != null) {
      nextButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          hideFeedback();
          Context context = getActivity();
          if (context == null) {
            return;
          }
          MediaControllerCompat mediaController = getMediaController();
          if (mediaController == null) {
            return;
          }
          mediaController.getTransportControls().skipToNext();
        }
      });
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          hideFeedback();
          Context context = getActivity();
          if (context == null) {
            return;
          }
          MediaControllerCompat mediaController = getMediaController();
          if (mediaController == null) {
            return;
          }
          mediaController.getTransportControls().stop();
        }
      });
    }

    // Shuffle and repeat act only while attached to an activity and only when the clicked view is
    // an ImageButton.
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (getActivity() == null) {
            return;
          }
          if (!(v instanceof ImageButton)) {
            return;
          }
          onShuffleClicked((ImageButton) v);
        }
      });
    }

    if (repeatButton != null) {
      repeatButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (getActivity() == null) {
            return;
          }
          if (!(v instanceof ImageButton)) {
            return;
          }
          toggleRepeatMode();
        }
      });
    }

    if (shareButton != null) {
      shareButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Share text is built only when the current collection's parent is a station record; it
          // uses the station message when StationsSource recognises the collection as a station,
          // and the track message otherwise. With no text, a generic share intent is used.
          TrackInfo collection = PlaybackManager.getInstance().getCurrentCollection();
          String shareText = null;
          if (collection != null) {
            Context context = view.getContext();

            String onlineString = null;
            if (collection.getParent().isStationRecord()) {
              onlineString = context.getString(R.string.online);
            }
            if (onlineString != null) {
              if (StationsSource.isStation(collection)) {
                shareText = view.getContext().getString(R.string.track_share_station, collection.getTitle(), onlineString);
              } else {
                shareText = view.getContext().getString(R.string.track_share, collection.getTitle());
              }
            }
          }
          Intent intent;
          if (shareText != null) {
            intent = AndroidUtils.createShareIntentWithText(shareText);
          } else {
            intent = AndroidUtils.createShareIntent();
          }
          requireActivity().startActivity(intent);
        }
      });
    }

    if (favoriteButton != null) {
      favoriteButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          PlaybackManager pm = PlaybackManager.getInstance();
          Listing collection = pm.getCurrentCollection();
          Context context = getActivity();
          if (collection == null || context == null) {
            return;
          }
          MediaLibraryProvider library = RendererRegistry.getRenderer(collection.getParent());
          // Which action runs depends on the cached favorited flag from the last
          // updateFavoriteButton call. Only the add path toasts and re-reads the library state
          // here.
          if (favorited) {
            library.removeItem(getActivity(), collection);
          } else {
            library.addToDefaultPlaylist(collection);
            Toast.makeText(context, context.getString(R.string.toast_added_to_favorites), Toast.LENGTH_SHORT).show();
            updateFavoriteButton();
          }
        }
      });
    }

    if (rewindButton != null) {
      rewindButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (seekBar != null) {
            MediaControllerCompat mediaController = getMediaController();
            if (mediaController != null) {
              MediaControllerCompat.TransportControls transportControls = mediaController.getTransportControls();
              if (transportControls != null) {
                // Rewind steps back 30 s from the seek bar's current progress, clamped at 0.
                // Example: progress 20000 gives -10000, so it seeks to 0.
                int newPosition = seekBar.getProgress() - 30000;
                if (newPosition < 0) {
                  newPosition = 0;
                }
                transportControls.seekTo(newPosition);
              }
            }
          }
        }
      });
    }
    if (fastForwardButton != null) {
      fastForwardButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (seekBar != null) {
            MediaControllerCompat mediaController = getMediaController();
            if (mediaController != null) {
              MediaControllerCompat.TransportControls transportControls = mediaController.getTransportControls();
              if (transportControls != null) {
                // Fast-forward steps ahead 30 s, clamped to the seek bar max. Example: progress
                // 180000 with max 200000 gives 210000, so it seeks to 200000.
                int newPosition = seekBar.getProgress() + 30000;
                if (newPosition > seekBar.getMax()) {
                  newPosition = seekBar.getMax();
                }
                transportControls.seekTo(newPosition);
              }
            }
          }
        }
      });
    }

    // The seek bar is bound after the button listeners; this works because the rewind and
    // fast-forward handlers read seekBar only when clicked.
    seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
    elapsedTimeView = (TextView) rootView.findViewById(R.id.elapsedTime);
    remainingTimeView = (TextView) rootView.findViewById(R.id.remainingTime);
    if (seekBar != null) {
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Moves the time labels with the progress, whether the change comes from a drag or from
          // updateProgress.
          int maxValue = seekBar.getMax();
          updateTimeLabels(maxValue, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          // Ticks are stopped during a drag so that updateProgress does not pull the thumb back
          // under the user's finger.
          stopProgressUpdates();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          MediaControllerCompat mediaController = getMediaController();
          if (mediaController == null || mediaController.getTransportControls() == null) {
            // Missing controls are an assertion failure in debug builds; the ticks stay stopped in
            // that case.
            ContentApplication.assertFail();
            return;
          }

          // Seeking needs a known duration: updateProgress sets max to 0 when there is none, so
          // such drags are dropped. Transcoded tracks refuse seeking with a toast instead of
          // sending seekTo.
          if (seekBar.getMax() > 1 && seekBar.getMax() != 0) {
            // Do not seek if it's transcoded audio.
            MediaMetadataCompat metadataCompat = mediaController.getMetadata();
            if (metadataCompat != null && metadataCompat.getLong("_CM_IS_XCODING_") > 0) {
              FragmentActivity activity = AndroidUtils.getActivityFromFragment(BasePlaybackFragment.this);
              if (activity != null) {
                ToastHelper.showResource(activity, R.string.toast_cannot_seek_transcoded_track);
              }
            } else {
              mediaController.getTransportControls().seekTo(seekBar.getProgress());
            }
          }
          // Ticks restart after every drag, but startProgressUpdates still requires the fragment
          // to be resumed.
          startProgressUpdates();
        }
      });
    }
  }

  /**
   * Current seek bar progress in milliseconds, or 0 when the layout has no seek bar.
   */
  int getProgressValue() {
    if (seekBar == null) {
      return 0;
    }
    return seekBar.getProgress();
  }

}
