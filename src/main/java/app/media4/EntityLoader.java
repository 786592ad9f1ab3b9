package app.media4;

import android.content.Context;

import app.ContentApplication;

import app.util.Logger2;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader that delivers an {@link EntityCursor} created from the given string.
 */
public class EntityLoader
        extends AsyncTaskLoader {
    private static final String TAG = "e";
    private static final boolean DEBUG = ContentApplication.assertionsEnabled();

    private String title;
    private EntityCursor result = null;

    public EntityLoader(Context context, String title) {
        super(context);
        this.title = title;
    }

    @Override
    public void onCanceled(Object data) {
        // Routes the untyped callback to the typed deliverCanceled.
        deliverCanceled((EntityCursor) data);
    }

    public void deliverResult(EntityCursor data) {

        if (isReset()) {
            // The Loader has already been reset.
            // ==> do not keep the result set
            return;
        }

        // For case we want to cache the result
        this.result = data;

        // Deliver the result to the client.
        super.deliverResult(data);
    }

    @Override
    public EntityCursor loadInBackground() {
        // Uses the EntityCursor(String) error-message constructor, so the cursor has no library or
        // request.
        return new EntityCursor(title);
    }

    public void deliverCanceled(EntityCursor resultSet) {
        super.onCanceled(resultSet);
    }

    @Override
    public void deliverResult(Object data) {
        // Casts and forwards to the typed overload. A value that is not an EntityCursor throws
        // ClassCastException.
        deliverResult((EntityCursor) data);
    }

    @Override
    protected void onReset() {

        // Ensure the loader is stopped
        super.onReset();
        onStopLoading();

        // Cleanup
        result = null;
    }

    @Override
    protected void onStartLoading() {

        // takeContentChanged is only consulted when a cached result exists.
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
            result = null;
        }

        // Null here means the cache was dropped or never filled. A delivered cached result skips
        // the reload.
        if (result == null) {

            // No result available ==> start loading
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
