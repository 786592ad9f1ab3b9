/*
 * Runs container refreshes on a background Looper and reports the results on the main thread.
 * updateQueue and updateContainer post their work onto this handler, or run it inline when
 * asynchronous is off. Each job blocks in awaitLoad, works out how many child rows to add, asks
 * the container's MediaQueueItemCache which part is missing, fetches that part from the
 * MediaLibraryProvider through openCursor, and stores the resulting page on the container. Results
 * reach MediaQueue through Runnables posted to the main Looper. Separately, message 1 is a
 * coalesced request to save all queues, scheduled through schedulePriorityUpdate.
 */
package app.mediaqueue;

import app.ContentApplication;
import app.ads.ItemList;
import app.media.Browsable;
import app.media.Listing;
import app.media.TrackInfo;
import app.media.Timed;
import app.media3.MediaLibraryProvider;
import app.media4.EntityCursor;
import app.model.Container2;
import app.util.CompletionListener;
import app.util.Logger2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QueueUpdateHandler extends Handler {
  private static final String TAG = "g";
  private static final boolean DEBUG = ContentApplication.assertionsEnabled();
  /**
   * Static, so every instance shares it: the uptime at which the pending save message 1 is due.
   */
  private static long priorityDeadline = Long.MAX_VALUE;
  /**
   * Private and only read here; while true, the public update methods post their work to this
   * handler's thread instead of running it on the caller's thread.
   */
  private boolean asynchronous = true;

  public QueueUpdateHandler(Looper looper) {
    super(looper);
  }

  private void notifyUpdated(final MediaQueue mediaQueue,
                             final Container2 container,
                             final PlaybackManager.QueueListener cb) {
    // A new main-Looper Handler for each notification keeps every MediaQueue callback on the main
    // thread.
    Handler h = new Handler(Looper.getMainLooper());
    h.post(new Runnable() {
      @Override
      public void run() {
        mediaQueue.removeContainerWithCallback(container, cb);
      }
    });
  }

  private void notifyError(final MediaQueue mediaQueue,
                           final Container2 container,
                           final String error,
                           final PlaybackManager.QueueListener cb) {
    Handler h = new Handler(Looper.getMainLooper());
    h.post(new Runnable() {
      @Override
      public void run() {
        mediaQueue.failContainer(container, error, cb);
      }
    });
  }

  private void notifyFinished(final MediaQueue mediaQueue) {
    Handler h = new Handler(Looper.getMainLooper());
    h.post(new Runnable() {
      @Override
      public void run() {
        mediaQueue.notifyObservers();
      }
    });
  }

  /**
   * Returns null on success or when there is nothing to fetch, and otherwise an error message. On
   * success the rows have been handed to the cache and the container's paging fields have been
   * updated.
   */
  private String fetchItems(Context context,
                            MediaQueueItemCache items,
                            MediaQueueItemCache.FetchRange range,
                            Container2 container) {
    Browsable entity;
    if (DEBUG) {
      Logger2.info(TAG, "Fetching items from server into cache: " + container.getDescription());
    }
    if (DEBUG) {
      Logger2.info(TAG, "  cache-offset=" + container.getSize() + ", cache-num-items=" + container.getMode(),
          ",fetch-offset=" + range.start + ",fetch-limit=" + range.count);
    }
    // fetchContainerItems calls this only with a count above 0, so a zero count is an assertion
    // failure.
    if (range.count <= 0) {
      ContentApplication.assertFail();
      return null;
    }
    MediaLibraryProvider db = container.getSource();
    MediaLibraryProvider.QueryOptions args = new MediaLibraryProvider.QueryOptions();
    args.filter = container.getSortOrder();
    args.offset = container.getMode();
    args.remote = container.isLoading();
    args.container = container.getPlaybackInfo();
    // openCursor returns null only for a search container that has no container id.
    EntityCursor res = openCursor(db, container, range, args);
    if (res == null) {
      return "Internal error [MQJH:403]";
    }
    String err = res.getErrorMessage();
    if (err != null) {
      res.close();
      return err;
    }
    // The error code is a string resource id, resolved through the context.
    int errCode = res.getErrorCode();
    if (errCode != 0) {
      res.close();
      return context.getString(errCode);
    }
    boolean hasMore = container.hasMore();
    boolean previousWasContainer = false;
    List itemList = new ArrayList<>();
    for (int i = 0; i < res.getCount(); i++) {
      // Stops at the first row the cursor has not loaded, so a partial page is accepted.
      if (!res.isRowLoaded(i)) {
        break;
      }
      res.moveToPosition(i);
      Listing e = (Listing) res.getObject(0);
      // While more rows are pending, a run of Browsable rows followed by a non-Browsable row ends
      // the page there: rows C, C, T keep only C, C, and rows T, C, T keep T, C.
      if (hasMore) {
        if (previousWasContainer && !(e instanceof Browsable)) {
          break;
        }
        previousWasContainer = (e instanceof Browsable);
      }
      if (e instanceof Browsable) {
        entity = (Browsable) e;
        Container2 qe = MediaQueue.createPlaylistContainer(container, entity);
        // A null container is skipped, and it is logged only when assertions are on.
        if (qe != null) {
          itemList.add(qe);
        } else if (DEBUG) {
          Logger2.warn(TAG, "entity=" + entity);
          Logger2.warn(TAG, "  title=" + entity.getTitle());
          ContentApplication.setUserId("Error (20521). See logcat.");
        }
      } else if (e instanceof TrackInfo) {
        TrackInfo trackInfo = (TrackInfo)e;
        itemList.add(MediaQueue.wrapItem(container, trackInfo));
      } else if (DEBUG) {
        Logger2.warn(TAG, "entity=" + e);
        Logger2.warn(TAG, "  title=" + e.getTitle());
        ContentApplication.setUserId("Error (20522). See logcat.");
      }
    }
    // The cache appends the rows if they continue its window, and otherwise replaces its contents
    // starting at range.start.
    items.onFetched(range, itemList);
    container.setSortOrder(res.getLoader());
    // setStartIndex is called only when the cursor reports more rows than getMode() returns.
    if (res.getCount() > container.getMode()) {
      container.setStartIndex(res.getCount());
    }
    // The cursor's fully-loaded flag is copied only when the container reports no more rows.
    if (!container.hasMore()) {
      container.setShuffled(res.isFullyLoaded());
    }
    res.close();
    return null;
  }

  private void notifyQueueUpdated(final Context context,
                                  final MediaQueue mediaQueue,
                                  final Container2 container,
                                  final PlaybackManager.QueueMode queueMode,
                                  final PlaybackManager.PlayStartMode playStartMode,
                                  final PlaybackManager.QueueListener cb,
                                  final List entitiesFromPlaylist) {
    Handler h = new Handler(Looper.getMainLooper());
    h.post(new Runnable() {
      @Override
      public void run() {
        mediaQueue.updateQueueWithChildren(context, container, queueMode, playStartMode, cb, entitiesFromPlaylist);
      }
    });
  }

  /**
   * Fills the container's search request with the next page of children from its cache, fetching
   * only the rows the cache lacks, and returns an error message or null.
   */
  public String fetchContainerItems(Context context,
                                    MediaQueue mediaQueue,
                                    Container2 container) {
    if (DEBUG && container.getSearchRequest() != null) {
      ContentApplication.setUserId("queueContainer.getChildEntities() != null");
    }
    // Cleared first, so a fetch error leaves the container with no page.
    container.setSearchRequest(null);
    int fetchLimit = 0;
    // With no current item or an empty cache, the limit is getLoadLimit when getSize() is 0 and
    // getFetchSize after that; otherwise the current cache size is requested again.
    if (container.getCurrentItem() == null || container.getFilter().getList().size() <= 0) {
      if (container.getSize() == 0) {
        fetchLimit = mediaQueue.getLoadLimit(container);
      } else {
        fetchLimit = mediaQueue.getFetchSize(container);
      }
    } else {
      fetchLimit = container.getFilter().getList().size();
      ContentApplication.checkAssertion(fetchLimit > 0);
    }
    // A positive getIndex() caps the limit. Then a non-negative getMode() caps it at the rows left
    // after getSize(): getSize 40, getMode 50 and fetch size 25 give min(25, 10) = 10, while
    // getSize 50 gives 0 and nothing is read.
    if (container.getIndex() > 0) {
      fetchLimit = Math.min(fetchLimit, container.getIndex());
      if (DEBUG) {
        Logger2.info(TAG, "  ConstrainedFetchSize=" + fetchLimit);
      }
    }
    if (container.getMode() >= 0) {
      fetchLimit = Math.min(fetchLimit, Math.max(0, container.getMode() - container.getSize()));
    }
    if (DEBUG) {
      Logger2.info(TAG, "  Num items to add to queue from container=" + fetchLimit);
    }
    ItemList children = new ItemList();
    if (fetchLimit > 0) {
      MediaQueueItemCache mediaQueueItemCache = container.getFilter();
      // The cache compares the request with the rows it holds and returns only the missing tail;
      // count 0 means the page is already cached.
      MediaQueueItemCache.FetchRange fetchRange = mediaQueueItemCache.fetchRange(container.getSize(), fetchLimit, container.isSelectable());
      if (fetchRange.count > 0) {
        String fetchError = fetchItems(context, mediaQueueItemCache, fetchRange, container);
        if (fetchError != null) {
          return fetchError;
        }
      }
      int maxItems = mediaQueue.getMaxItems(container);
      // The page read back can be shorter than requested when the fetch returned fewer rows, and
      // empty when getSize() falls outside the cached window.
      children = mediaQueueItemCache.getItems(container.getSize(), maxItems, container.isSelectable());
    }
    container.setSearchRequest(children);
    // The page size becomes the position after this page: getSize() plus the rows just added.
    container.setPageSize(container.getSize() + children.size());
    return null;
  }

  /**
   * Chooses the provider query by container kind. ITEM and unlisted kinds return a cursor that
   * carries an error message, which fetchItems returns unchanged; a search without a container id
   * returns null.
   */
  protected EntityCursor openCursor(MediaLibraryProvider db,
                                    Container2 container,
                                    MediaQueueItemCache.FetchRange range,
                                    MediaLibraryProvider.QueryOptions args) {
    EntityCursor res;
    Browsable entity = container.getPlaybackInfo();
    container.getPlaybackInfo();
    switch (container.getParent()) {
      case ITEM:
        ContentApplication.assertFail();
        return new EntityCursor("Internal error (345)");
      case CHILD_ENTITIES:
        res = db.loadPagedItems(entity, range.start, range.count, container.isSelectable(), args);
        break;
      case DESCENDENT_TRACKS:
        res = db.queryPage(entity, range.start, range.count, container.isSelectable(), args);
        break;
      case SEARCH_TRACKS:
        if (entity.getContainerId() == null) {
          return null;
        }
        res = db.searchTracks(entity, entity.getContainerId(), range.start, range.count, container.isSelectable(), args);
        break;
      default:
        ContentApplication.assertFail();
        return new EntityCursor("Internal error (2654)");
    }
    return res;
  }

  /**
   * Coalesces save requests. While message 1 is pending, a request due at or after the current
   * deadline is dropped and an earlier one replaces it: with deadline 5000 and now 4000, delay
   * 2000 (due 6000) is ignored and delay 500 (due 4500) reschedules. With nothing pending, the
   * deadline is simply overwritten.
   */
  public void schedulePriorityUpdate(long delay) {
    if (hasMessages(1)) {
      long now = SystemClock.uptimeMillis();
      if (now + delay >= priorityDeadline) {
        if (DEBUG) {
          Logger2.info(TAG, "qlists: ignore priority update request, job already queued");
        }
        return;
      } else if (DEBUG) {
        Logger2.info(TAG, "qlists: priority update request, remove existing queued jobs");
      }
    }
    priorityDeadline = SystemClock.uptimeMillis() + delay;
    removeMessages(1);
    sendEmptyMessageDelayed(1, delay);
  }

  public void updateContainer(final Context context,
                              final MediaQueue mediaQueue,
                              final Container2 container,
                              final CompletionListener completionListener) {
    if (asynchronous) {
      post(new Runnable() {
        @Override
        public void run() {
          updateContainerCount(context, mediaQueue, container, completionListener);
        }
      });
    } else {
      updateContainerCount(context, mediaQueue, container, completionListener);
    }
  }

  @Override
  public void handleMessage(Message msg) {
    // Messages other than 1 fall through to the superclass.
    if (msg.what != 1) {
      super.handleMessage(msg);
      return;
    }
    // Drops any duplicate message 1 queued in the meantime, so one save covers them all.
    removeMessages(1);
    PlaybackManager.getInstance().saveQueues();
  }

  /**
   * Refreshes a container's counts and cache without changing its queued children. The fetched
   * page is discarded and the page size is restored to its value on entry. Reports 1 to the
   * listener on interruption or fetch error, and 0 otherwise.
   */
  public void updateContainerCount(Context context,
                                   MediaQueue mediaQueue,
                                   Container2 container,
                                   CompletionListener completionListener) {
    Log.d(TAG, "Entering updateContainerCountInCurrentThread(): desc=" + container.getDescription());
    String err = null;
    try {
      if (DEBUG) {
        Logger2.info(TAG, "  blocking on start processing");
      }
      mediaQueue.setInTransition(true);
      // Observers are notified on the main thread while this thread blocks in awaitLoad.
      notifyFinished(mediaQueue);
      container.awaitLoad();
      mediaQueue.setInTransition(true);
      if (DEBUG) {
        Logger2.info(TAG, "  done blocking");
      }
    } catch (InterruptedException e) {
      Logger2.debug(TAG, "Timeout when waiting to start processing...abort update");
      if (completionListener != null) {
        completionListener.onComplete(1);
      }
      return;
    }
    // getSize() before the fetch, used below to undo the page size that fetchContainerItems sets.
    int offset = container.getSize();
    err = fetchContainerItems(context, mediaQueue, container);
    container.setSearchRequest(null);
    container.setCurrentItem(null);
    container.setPageSize(offset);
    if (err != null) {
      Logger2.error(TAG, "Fetch returned error: " + err);
    }
    // The transition ends and observers are notified even when the fetch failed; the error is only
    // logged and reported to the listener.
    mediaQueue.setInTransition(false);
    container.refresh();
    notifyFinished(mediaQueue);
    if (completionListener != null) {
      completionListener.onComplete(err != null ? 1 : 0);
    }
    Log.d(TAG, "Leaving updateContainerCountInCurrentThread(): desc=" + container.getDescription());
  }

  public void updateQueue(final Context context,
                          final MediaQueue mediaQueue,
                          final Container2 container,
                          final PlaybackManager.QueueMode queueMode,
                          final PlaybackManager.PlayStartMode playStartMode,
                          final PlaybackManager.QueueListener cb) {
    if (asynchronous) {
      post(new Runnable() {
        @Override
        public void run() {
          updateQueueInline(context, mediaQueue, container, queueMode, playStartMode, cb);
        }
      });
    } else {
      updateQueueInline(context, mediaQueue, container, queueMode, playStartMode, cb);
    }
  }

  /**
   * Loads the next page of a container and posts it to MediaQueue.updateQueueWithChildren on the
   * main thread. It posts a removal instead when the container has left the queue, and a failure
   * when the fetch failed and processing stops.
   */
  public void updateQueueInline(Context context,
                                MediaQueue mediaQueue,
                                Container2 container,
                                PlaybackManager.QueueMode queueMode,
                                PlaybackManager.PlayStartMode playStartMode,
                                PlaybackManager.QueueListener cb) {
    if (DEBUG) {
      Logger2.info(TAG, "Entered updateQueueInCurrentThread(): desc=" + container.getDescription());
      Logger2.info(TAG, "    numAvailItems=" + container.getMode() + ", nextOffset=" + container.getSize() + ", childEntities=" + (container.getSearchRequest() == null ? "null" : Integer.valueOf(container.getSearchRequest().size())));
    }
    try {
      if (DEBUG) {
        Logger2.info(TAG, "  blocking on start processing");
      }
      mediaQueue.setInTransition(true);
      notifyFinished(mediaQueue);
      container.awaitLoad();
      mediaQueue.setInTransition(true);
      if (DEBUG) {
        Logger2.info(TAG, "  done blocking");
      }
    } catch (InterruptedException e) {
      if (DEBUG) {
        Logger2.debug(TAG, "    Timeout when waiting to start processing...abort update");
        return;
      }
      // Interruption ends the update without notifying the callback.
      return;
    }
    // The container may have been removed while this thread waited, in which case MediaQueue is
    // told to drop it along with the callback.
    if (mediaQueue.findContainerById(container.getId()) == null) {
      if (DEBUG) {
        Logger2.info(TAG, "    QueueContainerItem no longer in container list. Nothing more to do.");
      }
      notifyUpdated(mediaQueue, container, cb);
      return;
    }
    int pageSize = container.getPageSize();
    List prefetchedChildren = new ArrayList();
    Browsable entity = container.getPlaybackInfo();
    // Shortcut for a Timed entity whose first page of descendant tracks is requested: up to 1000
    // items are read at once, bypassing the cache, and they are shuffled when the container is
    // selectable.
    if ((entity instanceof Timed) && pageSize == 0 && container.getParent() == Container2.Kind.DESCENDENT_TRACKS) {
      EntityCursor res = container.getSource().loadItemsResult(container.getPlaybackInfo(), 0, 1000, false, null);
      if (!res.hasError()) {
        prefetchedChildren = res.getAllLoadedEntities2();
        if (container.isSelectable()) {
          Collections.shuffle(prefetchedChildren);
          // When getMode() is negative, setStartIndex takes the row count reported by a one-row
          // queryPage of the same entity.
          if (container.getMode() < 0 && container.getParent() == Container2.Kind.DESCENDENT_TRACKS) {
            EntityCursor res2 = container.getSource().queryPage(entity, 0, 1, false, null);
            container.setStartIndex(res2.getCount());
            res2.close();
          }
        } else {
          ContentApplication.checkAssertion(container.isSelectable());
        }
      }
      res.close();
    }
    String err2;
    // The normal paged fetch runs only when the shortcut produced no rows, including when its load
    // reported an error.
    if (prefetchedChildren.size() <= 0) {
      err2 = fetchContainerItems(context, mediaQueue, container);
    } else {
      err2 = null;
    }
    // Checked again because the container may have been removed during the fetch.
    if (mediaQueue.findContainerById(container.getId()) == null) {
      if (DEBUG) {
        Logger2.info(TAG, "    QueueContainerItem no longer in container list after fetch. Nothing more to do.");
      }
      notifyUpdated(mediaQueue, container, cb);
      return;
    }
    if (err2 != null) {
      Logger2.error(TAG, "    Fetch returned error: " + err2);
      // Stops with an error when a callback awaits the result or getSize() is not positive.
      // Otherwise the container keeps its place with an empty page and no current item, so later
      // processing can continue.
      if (cb != null || container.getSize() <= 0) {
        Logger2.error(TAG, "    aborting further processing of container: callback=" + cb);
        notifyError(mediaQueue, container, err2, cb);
        if (DEBUG) {
          Logger2.info(TAG, "Leaving updateQueueInCurrentThread() because of error: desc=" + container.getDescription());
          Logger2.info(TAG, "    numAvailItems=" + container.getMode() + ", nextOffset=" + container.getSize() + ", childEntities=" + (container.getSearchRequest() == null ? "null" : Integer.valueOf(container.getSearchRequest().size())));
          return;
        }
        return;
      }
      Logger2.error(TAG, "    leaving container in queue for further processing");
      container.setSearchRequest(new ItemList());
      container.setCurrentItem(null);
    }
    // After the steps above, a null page is expected only together with prefetched rows, so this
    // case is just logged and asserted.
    if (container.getSearchRequest() == null && prefetchedChildren.size() == 0) {
      Logger2.warn(TAG, "getChildEntities() == null");
      Logger2.warn(TAG, "  container=" + container.getDescription());
      ContentApplication.assertFail();
    }
    if (DEBUG) {
      Logger2.info(TAG, "Leaving updateQueueInCurrentThread(): desc=" + container.getDescription());
      Logger2.info(TAG, "    numAvailItems=" + container.getMode() + ", nextOffset=" + container.getSize() + ", childEntities=" + (container.getSearchRequest() == null ? "null" : Integer.valueOf(container.getSearchRequest().size())));
    }
    // Prefetched rows, if any, are passed along with the container's page for MediaQueue to add.
    notifyQueueUpdated(context, mediaQueue, container, queueMode, playStartMode, cb, prefetchedChildren);
  }
}
