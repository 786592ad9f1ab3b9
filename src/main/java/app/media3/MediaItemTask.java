/*
 * AsyncTask that, in the background, resets an already loaded listing in its parent's renderer and
 * loads a track's saved position from Bookmarks. It then reports status 0 on completion or 2 on
 * cancellation to its CompletionListener. SERIAL_EXECUTOR, a ThreadUtils.SerialExecutor, is
 * exposed for callers to run the task on.
 */
package app.media3;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

import app.ContentApplication;
import app.media.Listing;
import app.media.TrackInfo;
import app.player.Bookmarks;
import app.player.RendererRegistry;
import app.util.CompletionListener;
import app.util.ThreadUtils;

public class MediaItemTask extends AsyncTask<Void,Void,Void> {

    public static final Executor SERIAL_EXECUTOR = new ThreadUtils.SerialExecutor();

    CompletionListener callback;
    Listing item;

    public MediaItemTask(Listing listing, CompletionListener listener){
        this.item = listing;
        this.callback = listener;
    }


    /**
     * Returns at once if cancelled before starting; the result is always null because only the
     * side effects matter.
     */
    protected Void doWork(final Void... params) {
        if(isCancelled()){
            return null;
        }
        // Only loaded listings are reset, and only TrackInfo listings get a bookmark position.
        if(item.isLoaded()) {
            RendererRegistry.getRenderer(item.getParent()).resetItem(item);
        }

        if(item instanceof TrackInfo) {
            Bookmarks.loadPosition(ContentApplication.getAppContext(), (TrackInfo) item);
        }
        return null;
    }

    // Status 2 reports cancellation
    protected void notifyCancelled(final Void value) {

        callback.onComplete(2);

    }

    // Status 0 reports completion
    protected void notifyFinished(final Void value) {

        callback.onComplete(0);

    }

    @Override
    protected Void doInBackground(Void... params) {
        return doWork(params);
    }

    @Override
    protected void onCancelled(Void result) {
        notifyCancelled(result);
    }

    @Override
    protected void onPostExecute(Void result) {
        notifyFinished(result);
    }
}
