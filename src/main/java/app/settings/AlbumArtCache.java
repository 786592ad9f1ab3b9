/*
 * Loads album artwork for a URI as a full-size and a thumbnail Bitmap, and keeps the latest of
 * each in two in-memory LRU caches keyed by the URI string. fetch2 answers from these caches on
 * the calling thread when it can. On a miss it submits two Glide requests and finishes them in an
 * AsyncTask; these background steps are chained through a shared CountDownLatch, so each waits up
 * to ten seconds for the previous one to post its result. Results go to an AlbumArtFetchListener,
 * and recycled bitmaps are treated as absent throughout. One shared instance comes from
 * getInstance, and a placeholder bitmap is decoded separately under its own lock.
 */
package app.settings;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.LruCache;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.ContentApplication;
import app.util.Logger2;

public final class AlbumArtCache {
    private static final String TAG = Logger2.tagFor(AlbumArtCache.class);
    private static final boolean DEBUG = ContentApplication.assertionsEnabled();
    private static final AlbumArtCache INSTANCE = new AlbumArtCache();
    private static final Object LOCK = new Object();
    /**
     * Android's LruCache counts entries by default, so a capacity of 1 keeps only the latest
     * full-size bitmap; thumbnailCache likewise keeps a single thumbnail.
     */
    private final LruCache fullSizeCache;// <String, Bitmap>
    private final LruCache thumbnailCache;
    private static Bitmap placeholder;
    /**
     * Used only to number the debug log lines of each fetch2 call.
     */
    private static volatile int requestCounter = 0;
    /**
     * Latch of the background step now running; a new step waits on it before replacing it, and
     * onPostExecute counts it down and clears it.
     */
    private CountDownLatch pendingLatch = null;

    private AlbumArtCache() {
        fullSizeCache = new LruCache<>(1);
        thumbnailCache = new LruCache<>(1);
    }

    /**
     * Decodes the placeholder drawable once and reuses it, decoding again if the cached bitmap was
     * recycled; returns null when the context has no resources.
     */
    public static Bitmap loadPlaceholder(Context context) {
        synchronized (LOCK) {
            Bitmap cache = placeholder;
            if (cache == null || cache.isRecycled()) {
                placeholder = null;
                Resources content = context.getResources();
                if (content != null) {
                    placeholder = BitmapFactory.decodeResource(content, R.drawable.album_art_placeholder);
                }
            }
            return placeholder;
        }
    }

    public static AlbumArtCache getInstance() {
        return INSTANCE;
    }

    public synchronized void fetch2(final Context context, final Uri uri, final AlbumArtFetchListener listener) {
        final int requestId = requestCounter++;
        if (DEBUG) {
            Logger2.debug(TAG, requestId + ". Entering fetch(): uri=" + uri);
        }
        final String key = uri.toString();
        // A hit in either cache is answered synchronously, and no Glide request is made.
        if (deliverCached(uri, key, listener)) {
            if (DEBUG) {
                Logger2.info(TAG, requestId + ".  cache hit on main thread");
            }
            return;
        } else {
            if (DEBUG) {
                Logger2.info(TAG, requestId + ".  cache miss on main thread");
            }
        }

        // cache miss
        AsyncTask<com.bumptech.glide.request.FutureTarget, Void, Bitmap[]> task = new AsyncTask<com.bumptech.glide.request.FutureTarget, Void, Bitmap[]>() {
            @Override
            protected Bitmap[] doInBackground(com.bumptech.glide.request.FutureTarget... requests) {
                if (DEBUG) {
                    Logger2.info(TAG, requestId + ".  doInBackground()");
                }
                // Waits at most ten seconds for the previous step and then proceeds anyway; an
                // interrupt is only printed.
                CountDownLatch previousLatch = pendingLatch;
                if (previousLatch != null) {
                    if (DEBUG) {
                        Logger2.info(TAG, requestId + ".    waiting for previous request to complete");
                    }
                    try {
                        previousLatch.await(10L, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (DEBUG) {
                        Logger2.info(TAG, requestId + ".    finished waiting");
                    }
                }
                // Installs this step's latch before doing work, so the next step waits for this
                // one's onPostExecute.
                pendingLatch = new CountDownLatch(1);
                com.bumptech.glide.request.FutureTarget fullRequest = requests[0];
                com.bumptech.glide.request.FutureTarget thumbnailRequest = requests[1];
                Bitmap fullSize = null, thumbnail = null;
                try {
                    // The caches are checked again because an earlier step may have filled them
                    // while this one waited.
                    fullSize = getFullSize(key);
                    thumbnail = getThumbnail(key);
                    if (fullSize != null || thumbnail != null) {
                        if (DEBUG) {
                            Logger2.info(TAG, requestId + ".    cache hit in doInBackground");
                        }
                    } else {
                        if (DEBUG) {
                            Logger2.info(TAG, requestId + ".    cache miss in doInBackground: getting images from glide");
                        }
                        // Each get blocks for up to ten seconds; if the thumbnail times out after
                        // the full image arrived, fullSize is kept and thumbnail stays null.
                        fullSize = (Bitmap) fullRequest.get(10L, TimeUnit.SECONDS);
                        thumbnail = (Bitmap) thumbnailRequest.get(10L, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    if (DEBUG) {
                        Logger2.warn(TAG, e.toString());
                    }
                } catch (Exception e) {
                    // Unexpected errors are logged even without debug; in every case the bitmaps
                    // fetched so far are returned.
                    Logger2.error(TAG, "AAC:150: " + e.toString());
                } finally {
                    // Both targets are cleared whether or not their results were used, so Glide
                    // can release them.
                    com.bumptech.glide.Glide.with(context).clear(fullRequest);
                    com.bumptech.glide.Glide.with(context).clear(thumbnailRequest);
                }

                return new Bitmap[]{fullSize, thumbnail};
            }

            @Override
            protected void onPostExecute(Bitmap[] bitmaps) {
                if (DEBUG) {
                    Logger2.info(TAG, requestId + ".  onPostExecute():");
                }

                // Runs on the UI thread after the background step; the latch it releases is
                // whichever one is stored at that moment.
                final CountDownLatch previousLatch = pendingLatch;
                if (bitmaps == null) {
                    if (previousLatch != null) {
                        pendingLatch = null;
                        previousLatch.countDown();
                    }
                    listener.onError(uri, new IllegalArgumentException("got null bitmaps"));
                } else {
                    Bitmap fullSize = bitmaps[0];
                    Bitmap thumbnail = bitmaps[1];

                    // bitmaps recycled on another thread are not cached
                    if (fullSize != null && fullSize.isRecycled()) {
                        fullSize = null;
                    }

                    if (thumbnail != null && thumbnail.isRecycled()) {
                        thumbnail = null;
                    }

                    if (fullSize != null) {
                        fullSizeCache.put(key, fullSize);
                    }

                    if (thumbnail != null) {
                        thumbnailCache.put(key, thumbnail);
                    }

                    // When only a thumbnail arrived, a copy of it fills the full-size slot, so the
                    // listener receives the image as both bitmaps.
                    if (fullSize == null && thumbnail != null) {
                        // use a separate copy so both caches never hold the same Bitmap object
                        Bitmap copy = thumbnail.copy(thumbnail.getConfig(), false);
                        fullSize = copy;
                        fullSizeCache.put(key, copy);
                    }

                    if (previousLatch != null) {
                        pendingLatch = null;
                        previousLatch.countDown();
                    }
                    // Called even when both bitmaps are null; in that case nothing was cached and
                    // the listener receives two nulls.
                    listener.onLoaded(uri, fullSize, thumbnail);
                }
                if (DEBUG) {
                    Logger2.info(TAG, requestId + ". Leaving fetch()");
                }
            }
        };

        new com.bumptech.glide.request.RequestOptions();

        // The full-size request asks for 320x320 and the thumbnail request for 128x128, both with
        // Glide's ALL disk cache strategy; loading starts at submit, before the task runs.
        final com.bumptech.glide.request.FutureTarget fullRequest =
                ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(context).asBitmap()
                        .load(uri)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                        .submit(320, 320);

        final com.bumptech.glide.request.FutureTarget thumbnailRequest =
                ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(context).asBitmap()
                        .load(uri)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                        .submit(128, 128);

        // Runs on the shared thread pool rather than AsyncTask's serial executor, so any ordering
        // between fetches comes only from pendingLatch.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fullRequest, thumbnailRequest);
    }

    private boolean deliverCached(Uri uri, final String key, AlbumArtFetchListener listener) {
        Bitmap bitmap = getFullSize(key);
        Bitmap thumbnail = getThumbnail(key);
        if (bitmap == null && thumbnail == null) {
            return false;
        } else {
            // If only the thumbnail is cached, it is passed as both the main bitmap and the
            // thumbnail.
            listener.onLoaded(uri, bitmap == null ? thumbnail : bitmap, thumbnail);
            return true;
        }
    }

    private Bitmap getCachedBitmap(LruCache cache, final String key) {
        Bitmap result = (Bitmap) cache.get(key);
        if (result != null) {
            // a bitmap recycled elsewhere is dropped from the cache and not returned
            if (result.isRecycled()) {
                cache.remove(key);
                result = null;
            }
        }
        return result;
    }

    public Bitmap getFullSize(final String key) {
        return getCachedBitmap(fullSizeCache, key);
    }

    public Bitmap getThumbnail(final String key) {
        return getCachedBitmap(thumbnailCache, key);
    }

    public static abstract class AlbumArtFetchListener {
        public abstract void onLoaded(Uri uri, Bitmap bitmap, Bitmap thumbnail);

        /**
         * The default error handling only logs the exception together with the URI.
         */
        public void onError(Uri uri, Exception e) {
            Logger2.logException(TAG, e, "AlbumArtFetchListener: error while downloading " + uri.toString());
        }
    }
}
