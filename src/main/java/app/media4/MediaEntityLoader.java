package app.media4;

import android.content.Context;

import app.ContentApplication;

import app.media.Browsable;

import app.media3.MediaLibraryHelper;
import app.media3.MediaLibraryProvider;

import app.player.RendererRegistry;

import app.util.Logger2;
import app.util.ThreadUtils;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

/**
 * Loads the media entities of a {@link Browsable} request from its media library
 * as an {@link EntityCursor}.
 * <p>
 * The last result is kept and delivered again on start unless the content has changed.
 * While started, a content observer is registered with the media library.
 */
public class MediaEntityLoader
        extends AsyncTaskLoader {

    private static final String TAG
            = "f";
    private static final boolean DEBUG
            = ContentApplication.assertionsEnabled();

    private final Browsable request;
    private final MediaLibraryProvider.QueryOptions listener;
    private final Loader
            .ForceLoadContentObserver observer;
    private final boolean useCache;

    /**
     * Volatile so that writes in one thread are visible to lifecycle methods running in another.
     */
    private volatile boolean contentObserverRegistered;
    private volatile EntityCursor cachedResult = null;

    /**
     * @param context  a context, cannot be {@code null}
     * @param request  information about the container to be loaded
     * @param listener query options passed to the library,
     *                 can be {@code null}
     * @param useCache whether the query of the listener is filled in
     *                 from {@link MediaLibraryHelper} before loading
     */
    public MediaEntityLoader(
            Context context,
            Browsable request,
            MediaLibraryProvider.QueryOptions listener,
            boolean useCache) {
        super(context);

        this.request = request;
        this.listener = listener;
        this.observer = new Loader.ForceLoadContentObserver();
        this.contentObserverRegistered = false;
        this.useCache = useCache;
    }

    @Override
    public void onCanceled(Object data) {
        deliverCanceled((EntityCursor) data);
    }

    /**
     * A result that arrives after reset is dropped without caching or delivery.
     */
    public void deliverResult(EntityCursor data) {
        if (isReset()) {
            // The Loader has already been reset.
            // ==> do not keep the result set
            return;
        }

        // For case we want to cache the result
        this.cachedResult = data;

        // Deliver the result to the client.
        super.deliverResult(data);
    }

    @Override
    public EntityCursor loadInBackground() {
        if (DEBUG) {
            Logger2.info(TAG, "Entering loadInBackground(): " + getRequestTitle());
        }

        // The library is looked up on every load, so a library that has vanished yields an error
        // cursor instead of an exception.
        MediaLibraryProvider library =
                RendererRegistry.getRenderer(request.getParent());


        if (library == null) {
            return new EntityCursor("Internal Error: Media library not available");
        }

        // Overwrites listener.query, mutating the QueryOptions object the caller passed in.
        if (useCache) {
            if (listener != null) {
                listener.query = MediaLibraryHelper.getSortOrder(getContext(), request);
            }
        }

        EntityCursor dataCursor;
        // Any Exception from the library becomes an error cursor, so this call never propagates
        // one.
        try {
            dataCursor = queryLibrary(library);
        } catch (Exception e) {
            if (ContentApplication.assertionsEnabled()) {
                Logger2.logException(TAG, e);
            }
            // The message includes the exception's toString, e.g. "Media server error:
            // java.io.IOException: timeout".
            dataCursor = new EntityCursor("Media server error: " + e.toString());
        }

        return dataCursor;
    }

    public void deliverCanceled(EntityCursor resultSet) {

        if (DEBUG) {
            Logger2.info(TAG, "Entering onCanceled(): " + getRequestTitle());
        }

        super.onCanceled(resultSet);
    }

    /**
     * Loads the request from the given library.
     *
     * @return the cursor returned by the library
     */
    public EntityCursor queryLibrary(MediaLibraryProvider library) {
        // listener may be null and is passed as is.
        return library.loadCached(request, listener);
    }

    @Override
    public void deliverResult(Object data) {
        deliverResult((EntityCursor) data);
    }

    @Override
    public void onContentChanged() {

        if (DEBUG) {
            Logger2.info(TAG, "Entering onContentChanged(): " + getRequestTitle());
            Logger2.info(TAG, "   isRunningOnMainThread=" + ThreadUtils.isMainThread());
            // Checked only when DEBUG is set; release builds do not enforce the main-thread rule.
            ThreadUtils.assertMainThread();
        }

        // -- Reload the data of the loader
        super.onContentChanged();
    }

    @Override
    protected void onReset() {

        if (DEBUG) {
            Logger2.info(TAG, "Entering onReset(): " + getRequestTitle());
        }

        // Ensure the loader is stopped
        super.onReset();
        onStopLoading();

        // Cleanup
        cachedResult = null;

        // If the library can no longer be found, the flag stays true and the observer stays
        // registered with it.
        if (contentObserverRegistered) {
            MediaLibraryProvider library =
                    RendererRegistry.getRenderer(request.getParent());
            if (library != null) {
                library.removeObserver(observer, request);
                contentObserverRegistered = false;
            }

        }
    }

    @Override
    protected void onStartLoading() {

        if (DEBUG) {
            Logger2.info(TAG, "Entering onStartLoading(): " + getRequestTitle());
        }

        // Reads the volatile field once so the check and the delivery use the same cursor.
        EntityCursor result = cachedResult;
        // When content has changed, the cache is dropped and a reload follows below.
        if (result != null && !takeContentChanged()) {

            // If result data is already available,
            // ==> deliver it immediately

            if (DEBUG) {
                Logger2.info(TAG, "... delivering result immediately");
            }
            deliverResult(result);
        } else {

            // We do not want to deliver the result immediately.
            // ==> Do not use cache.
            cachedResult = null;
        }

        // Registers at most once. If the library is missing now, registration is retried on the
        // next start.
        if (!contentObserverRegistered) {

            MediaLibraryProvider library =
                    RendererRegistry
                            .getRenderer(request.getParent());
            if (library != null) {
                // The same final observer is later passed to removeObserver on reset.
                library.addObserver(observer, request);
                contentObserverRegistered = true;
            }
        }

        // This is also true right after the cache was dropped above, so a content change always
        // forces a new load.
        if (cachedResult == null) {

            // No result available ==> start loading
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {

        if (DEBUG) {
            Logger2.info(TAG, "Entering onStopLoading(): " + getRequestTitle());
        }

        cancelLoad();
    }

    public EntityCursor getCachedResult() {
        return cachedResult;
    }

    protected String getRequestTitle() {
        return request.getTitle();
    }

    public MediaLibraryProvider.QueryOptions getListener() {
        return listener;
    }
}
