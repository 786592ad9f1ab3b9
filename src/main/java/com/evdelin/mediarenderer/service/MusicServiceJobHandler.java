/*
 * Runs queue preparation, Last.fm now-playing and scrobble updates, and a recurring idle check on
 * one background HandlerThread, each driven by a message that the package-level methods post.
 * requestPrepareItems posts ID_PREPARE_ITEMS and cancelPrepareItems posts ID_CANCEL_TASK. A
 * pending cancel is never handled as work: the batch loop polls for it with hasMessages and stops
 * the running preparation. Scrobbles are delayed messages that cancelScrobble2 can withdraw, and
 * lastScrobbledId, touched only on the handler thread, stops the same item being scrobbled twice
 * in a row. quit stops the looper once messages already due have been handled.
 */
package com.evdelin.mediarenderer.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import app.ContentApplication;
import app.ads.AdManager;
import app.http.NetworkUtils2;
import app.media.Listing;
import app.media.TrackInfo;
import app.mediaqueue.PlaybackManager;
import app.model.Entry;
import app.model.QueueItem;
import app.player.LastFm;
import app.upnp7.CastPlayback;
import app.upnp7.DeviceCaps;
import app.upnp7.Renderer;
import app.util.Logger2;
import app.util.PurchaseManager;
import app.util.ThreadUtils;

import com.evdelin.medialibrary.util.LastfmWorkManagerUtil;

class MusicServiceJobHandler extends Handler {
  private static final String TAG = "b";
  private static final boolean DEBUG = ContentApplication.assertionsEnabled();

  private static final int ID_PREPARE_ITEMS = 1;
  private static final int ID_CANCEL_TASK = 2;
  private static final int ID_LASTFM_NOW_PLAYING = 3;
  private static final int ID_LASTFM_SCROBBLE = 4;
  private static final int ID_IDLE_CHECK = 5;

  private MusicService service;
  /**
   * -1 means nothing has been scrobbled yet; every later value comes from a QueueItem id.
   */
  private long lastScrobbledId = -1;

  /**
   * Starts a dedicated thread at priority 1 and binds the handler to its looper. If no looper is
   * available it quits the thread and returns null, so callers must check the result before
   * posting.
   */
  static MusicServiceJobHandler create(MusicService service) {
    HandlerThread thread = new HandlerThread("MusicServiceJobThread", 1);
    thread.start();
    Looper looper = thread.getLooper();
    if (looper != null) {
      return new MusicServiceJobHandler(thread.getLooper(), service);
    }
    thread.quit();
    return null;
  }

  private MusicServiceJobHandler(Looper looper, MusicService service) {
    super(looper);
    this.service = service;
  }

  /**
   * Asks the service to pick a preferred resource for each queue item after the selected one, in
   * batches of at most 20. The device queue is reset after every completed batch. It returns early
   * when there is no renderer or no device caps.
   */
  private void handlePrepareItems() {
    if (DEBUG) {
      Logger2.i(TAG, "Entering handlePrepareItemsMessage()");
    }

    Renderer playback = service.getPlayback();
    if (playback == null) {
      if (DEBUG) {
        Logger2.i(TAG, "  handlePrepareItemsMessage() : playback == null");
      }
      return;
    }

    DeviceCaps devCaps = playback.getDeviceCaps();
    if (devCaps == null) {
      if (DEBUG) {
        Logger2.i(TAG, "  handlePrepareItemsMessage() : devCaps == null");
      }
      return;
    }

    PlaybackManager manager = PlaybackManager.getInstance();
    int selectedIndex = manager.getCurrentPosition();
    // With no selection, nothing is prepared, but the device queue is still reset. Cast renderers
    // get a second reset 15 seconds later, on whatever renderer is current at that time.
    if (selectedIndex < 0) {
      if (DEBUG) {
        Logger2.i(TAG, "  handlePrepareItemsMessage() : iSelectedItem < 0");
      }

      if (service.isPlaybackSupported()) {
        if (DEBUG) {
          Logger2.d(TAG, "  handlePrepareItemsMessage() : updating device queue");
        }
        playback.reset();

        if (playback instanceof CastPlayback) {
          // Cast playback gets its queue updated once more after a delay.
          ThreadUtils.scheduleDelayed(
              new Runnable() {
                @Override
                public void run() {
                  try {
                    Renderer playback = service.getPlayback();
                    if (playback instanceof CastPlayback) {
                      playback.reset();
                    }
                  } catch (Exception e) {
                    Logger2.logException(TAG, e, "handlePrepareItemsMessage()[2]: " + e);
                    ContentApplication
                        .trackErrorEvent(null, "handlePrepareItemsMessage()", e.toString());
                  }
                }
              },
              15000);
        }
      }
      return;
    }
    boolean streamingEnabled = service.isProxyProcessingEnabled();

    int playbackQueueCapacity = playback.getState();
    // Example: a selected index of 5, a state of 10 and getSongCount() of 100 give min(99,
    // 15) = 15, so items 6..15 are prepared.
    int lastIndexToPrepare = Math
        .min(manager.getSongCount() - 1, playbackQueueCapacity + selectedIndex);

    ThreadUtils.sleepQuietly(500);

    int iThisPass = 0;
    // Example: first index 6 and last index 50 give the batches 6..25, 26..45 and 46..50; a last
    // index of 15 gives the single batch 6..15.
    for (int firstIndexToPrepare = selectedIndex + 1; firstIndexToPrepare <= lastIndexToPrepare;
         firstIndexToPrepare += 20) {
      int lastIndexToPrepare_Max_Facebook = Math
          .min(lastIndexToPrepare, firstIndexToPrepare + 20 - 1);
      boolean b = prepareBatchOfItems2(
          playback,
          devCaps,
          streamingEnabled,
          selectedIndex,
          firstIndexToPrepare,
          lastIndexToPrepare_Max_Facebook, manager);
      // False means the selection changed or a cancel is pending, so later batches and the final
      // reset are both skipped.
      if (!b) {
        return;
      }
      iThisPass += 1;
    }
    // No batch runs when the selected item is the last one or the state value is 0 or less, so the
    // device queue is reset here instead.
    if (iThisPass == 0) {
      if (service.isPlaybackSupported()) {
        playback.reset();
      }
    }

    if (DEBUG) {
      Logger2.i(TAG, "Leaving handlePrepareItemsMessage()");
    }
  }

  /**
   * msg.obj is the boxed item id that scheduleScrobble stored. The scrobble is dropped if the id
   * was the last one scrobbled, if the item has left the queue, or if another song is now current;
   * a track skipped before its scrobble point is therefore never sent. Any failure, including a
   * bad obj, is logged and swallowed.
   */
  private void handleLastfmScrobble2(Message msg) {
    try {
      if (DEBUG) {
        Logger2.i(TAG, "handleLastfmScrobble()");
      }
      Long itemId = (Long) msg.obj;

      if (lastScrobbledId == itemId.longValue()) {
        if (DEBUG) {
          Logger2.i(TAG, "... not scrobbling: last scrobbled track is the same as this one");
        }
        return;
      }

      QueueItem queueItem = PlaybackManager.getInstance().getSongByMediaId(itemId);
      if (queueItem == null) {
        if (DEBUG) {
          Logger2.i(TAG, "... not scrobbling: nothing selected in queue");
        }
        return;
      }

      Entry entry = PlaybackManager.getInstance().getCurrentSong();
      if (entry == null || (entry.getId() != queueItem.getId())) {
        if (DEBUG) {
          Logger2.i(TAG, "... not scrobbling: different song now playing");
        }
        return;
      }

      // The id is recorded before enqueueing, so a repeat message for this id is ignored even if
      // the enqueue throws.
      lastScrobbledId = queueItem.getId();
      LastfmWorkManagerUtil.enqueueScrobble(
          ContentApplication.getAppContext(),
          queueItem.getPlaybackSource());

    } catch (Exception e) {
      Logger2.logError(TAG, "lastfm scrobble failed: " + e.toString());
    }
  }

  /**
   * Looks up the item by id and sends it as now playing, but only while the network is connected.
   * A CallException from the Last.fm library shows a login error; any other exception is only
   * logged.
   */
  private void handleLastfmUpdatePlayingNow2(Message msg) {
    try {
      if (DEBUG) {
        Logger2.i(TAG, "handleLastfmUpdatePlayingNow()");
      }
      Long itemId = (Long) msg.obj;
      QueueItem queueItem = PlaybackManager.getInstance().getSongByMediaId(itemId);
      if (queueItem == null) {
        return;
      }

      if (!NetworkUtils2.isConnected(service)) {
        if (DEBUG) {
          Logger2.i(TAG, "... not updating now playing: network not available");
        }
        return;
      }

      LastFm.updateNowPlaying(service.getApplication(), queueItem.getPlaybackSource());
    } catch (de.umass.lastfm.CallException e) {
      LastFm.showLoginError();
    } catch (Exception e) {
      Logger2.logError("lastfm playing now failed: " + e.toString());
    }
  }

  /**
   * Catches everything so that a failed preparation is logged and reported and never propagates
   * out of handleMessage on the job thread.
   */
  private void handlePrepareItemsSafely() {
    try {
      handlePrepareItems();
    } catch (Exception e) {
      Logger2.logException(TAG, e, "handlePrepareItemsMessage(): " + e);
      ContentApplication.trackErrorEvent(null, "handlePrepareItemsMessage()", e.toString());
    }
  }

  /**
   * Handles ID_IDLE_CHECK. It stops without rescheduling unless a downloaded, seekable track is
   * current and the purchase flow is disabled. While the expiry time is positive it posts itself
   * again; otherwise it disconnects the renderer and opens the purchase screen, on the main
   * thread.
   */
  private void handleIdleTimeout() {
    if (!isTrackScrobblable()) {
      return;
    }

    if (isDeviceBusy()) {
      return;
    }

    if (PurchaseManager.getExpiryTime() > 0) {
      // Check again in 10 minutes.
      long dueTime = SystemClock.uptimeMillis() + 10 * 60 * 1000;
      if (DEBUG) {
        // Check again after 1 minute in debug mode
        dueTime = SystemClock.uptimeMillis() + 60 * 1000;
      }

      sendMessageAtTime(Message.obtain(this, ID_IDLE_CHECK), dueTime);
    } else {
      ThreadUtils.postToMain(new Runnable() {
        @Override
        public void run() {
          Renderer playback = service.getPlayback();
          if (playback != null) {
            playback.disconnect();
          }

          PurchaseManager.showPurchaseScreen(service);
        }
      });
    }
  }

  /**
   * True only when a renderer exists, reports itself seekable and has a current track whose
   * playback source is downloaded.
   */
  private boolean isTrackScrobblable() {
    Renderer playback = service.getPlayback();
    if (playback == null) {
      return false;
    }

    if (!playback.isSeekable()) {
      return false;
    }

    QueueItem currentItem = playback.getCurrentTrack();
    if (currentItem == null) {
      return false;
    }
    TrackInfo current = currentItem.getPlaybackSource();
    return current.isDownloaded();
  }

  /**
   * True exactly when the purchase flow is enabled.
   */
  private boolean isDeviceBusy() {
    if (PurchaseManager.isPurchaseFlowEnabled()) {
      return true;
    }
    return false;
  }

  /**
   * Prepares the items from firstIndexToPrepare to lastIndexToPrepare, pausing 250 ms after each
   * one. Before each item and again after the loop, it returns false if the queue position has
   * moved away from selectedIndex or a cancel message is pending. Otherwise it resets the device
   * queue when playback is supported and returns true.
   */
  private boolean prepareBatchOfItems2(
      Renderer playback,
      DeviceCaps devCaps,
      boolean streamingEnabled,
      int selectedIndex,
      int firstIndexToPrepare,
      int lastIndexToPrepare, PlaybackManager m) {

    if (DEBUG) {
      Logger2.i(TAG,
          "  prepareBatchOfItems(): startIdx=" + firstIndexToPrepare + ", endIdx="
          + lastIndexToPrepare);
    }

    for (int index = firstIndexToPrepare; index <= lastIndexToPrepare; index++) {
      QueueItem item = m.getSongAt(index);
      // break rather than return: a missing item ends the batch, but the items already prepared
      // are still pushed to the device.
      if (item == null) {
        break;
      }

      if (selectedIndex != m.getCurrentPosition()) {
        if (DEBUG) {
          Logger2.i(TAG, "  prepareBatchOfItems() : selected item index changed - stop selecting "
                            + "playable resources");
        }
        return false;
      }

      if (hasMessages(ID_CANCEL_TASK)) {
        if (DEBUG) {
          Logger2.i(TAG,
              "  prepareBatchOfItems() : operation cancelled - stop selecting playable resources");
        }
        return false;
      }

      service.selectPreferredResource(item, devCaps, streamingEnabled);
      ThreadUtils.sleepQuietly(250);
    }

    if (selectedIndex != m.getCurrentPosition()) {
      if (DEBUG) {
        Logger2.i(TAG, "  prepareBatchOfItems() : selected item index changed - stop selecting playable resources");
      }
      return false;
    }

    if (hasMessages(ID_CANCEL_TASK)) {
      if (DEBUG) {
        Logger2.i(TAG, "  prepareBatchOfItems() : operation cancelled - returning without "
                           + "updating device queue");
      }
      return false;
    }

    if (service.isPlaybackSupported()) {
      if (DEBUG) {
        Logger2.i(TAG, "  prepareBatchOfItems() : updating device queue");
      }
      playback.reset();
    }

    return true;
  }

  /**
   * handleMessage has no case for this message. Its presence in the queue is what
   * prepareBatchOfItems2 polls for, and the next ID_PREPARE_ITEMS removes it before it starts.
   */
  void cancelPrepareItems() {
    sendEmptyMessage(ID_CANCEL_TASK);
  }

  /**
   * Only withdraws scrobbles that have not fired yet; lastScrobbledId is left as it is.
   */
  void cancelScrobble2() {
    Logger2.i(TAG, "cancelScrobble()");
    removeMessages(ID_LASTFM_SCROBBLE);
  }

  @Override
  public void handleMessage(Message msg) {

    // ID_CANCEL_TASK has no case, so if it reaches dispatch on its own it is consumed with no
    // effect.
    switch (msg.what) {
      case ID_PREPARE_ITEMS:
        // Drop pending cancel requests so this run is not aborted by them.
        removeMessages(ID_CANCEL_TASK);
        handlePrepareItemsSafely();
        break;

      case ID_IDLE_CHECK:
        handleIdleTimeout();
        break;

      case ID_LASTFM_NOW_PLAYING:
        handleLastfmUpdatePlayingNow2(msg);
        break;

      case ID_LASTFM_SCROBBLE:
        handleLastfmScrobble2(msg);
        break;
    }
  }

  /**
   * The value from getTimestamp is treated as a length in seconds; anything under 30 is never
   * scrobbled. Example: 300 with delayMs 20000 gives min(150, 240) - 20 = 130 s; 600 caps at 240
   * s. If delayMs is larger than that, the due time is already past and the message runs as soon
   * as it is reached.
   */
  void scheduleScrobble(QueueItem item, long delayMs) {
    Logger2.i(TAG, "lastfmScrobble()");

    long timestamp = item.getPlaybackSource().getTimestamp();
    if (timestamp < 30) {
      if (DEBUG) {
        Logger2.i(TAG, "... not scrobbling. track too short");
      }
      return;
    }

    long currentPosition = timestamp / 2;
    long secondsToScrobble = Math.min(currentPosition, 60 * 4) - delayMs / 1000;
    if (DEBUG) {
      Logger2.i(TAG, "... secondsToScrobble=" + secondsToScrobble);
    }
    long dueTime = SystemClock.uptimeMillis() + secondsToScrobble * 1000;

    sendMessageAtTime(Message.obtain(this, ID_LASTFM_SCROBBLE, item.getId()), dueTime);
  }

  void updatePlayingNow(long itemId) {
    Logger2.i(TAG, "lastfmUpdatePlayingNow()");
    // Goes to the front of the queue, ahead of pending messages, but still waits for any
    // preparation that is running.
    sendMessageAtFrontOfQueue(Message.obtain(this, ID_LASTFM_NOW_PLAYING, itemId));
  }

  void quit() {
    getLooper().quitSafely();
  }

  /**
   * Schedules an idle check only when the current collection is downloaded and the purchase flow
   * is disabled. A check that is already pending is kept, so repeated calls do not push its due
   * time back; the default delay is one hour.
   */
  void scheduleIdleCheck() {
    TrackInfo current = PlaybackManager.getInstance().getCurrentCollection();
    if (current == null || !current.isDownloaded()) {
      return;
    }
    if (isDeviceBusy()) {
      return;
    }

    AdManager.spendBudget(99);
    if (hasMessages(ID_IDLE_CHECK)) {
      return;
    }

    int timeout = 60 * 60 * 1000;
    if (DEBUG) {
      timeout = 30 * 1000000;
    }
    long dueTime = SystemClock.uptimeMillis() + timeout;

    this.sendMessageAtTime(Message.obtain(this, ID_IDLE_CHECK), dueTime);
  }

  void requestPrepareItems() {
    sendEmptyMessage(ID_PREPARE_ITEMS);
  }
}
