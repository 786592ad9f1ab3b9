/*
 * Runs a media-browser search against one library. It builds a search-summary ContainerItem titled
 * with the query and gives it the query through setParentPath2. It hands that container back
 * through the holder, then loads it through the library with the max-items preference. A load that
 * reports an error becomes a checked Exception with the cursor's message; otherwise every loaded
 * entity is returned.
 */
package app.cast3;

import android.content.Context;
import android.os.Bundle;

import com.evdelin.app.upnpcast.R;

import app.ContentApplication;
import app.media.Browsable;
import app.media.Listing;
import app.media2.ContainerItem;
import app.media3.MediaLibraryProvider;
import app.media4.EntityCursor;
import app.media3.PreferenceUtils;
import app.util.SyncHolders;

import java.util.List;

/**
 * Search for media-browser clients: a search-summary container for the query in a library (as the
 * app's own search screen builds it) and the results the library lists for it.
 */
public class SessionUpdater {

    /**
     * The summary container goes into containerHolder. Its container id is the query, so the same
     * call with summary.getContainerId() lists the results again. The options are not read.
     */
    public static List<Listing> fetchChildren(MediaLibraryProvider library, String query, Bundle options,
                                              SyncHolders.ObjectHolder<Browsable> containerHolder) throws Exception {
        Context context = ContentApplication.getAppContext();
        // The title is the localized search_results text, ": " and the query; a query of jazz
        // gives "<search_results text>: jazz".
        ContainerItem summary = new ContainerItem(library.getSource(), Browsable.BrowseType.SEARCH_SUMMARY,
                library.getLibraryId(), 12, context.getString(R.string.search_results) + ": " + query);
        summary.setParentPath2(query);
        // The holder is filled before loading, so a caller still gets the summary container when
        // the load below throws.
        containerHolder.setValue(summary);
        EntityCursor cursor = library.loadFromSource(summary, false, 0, PreferenceUtils.getMaxItems(context), null);
        // An error in the cursor is raised as a plain Exception with the cursor's message; no
        // partial list is returned.
        if (cursor.hasError()) {
            throw new Exception(cursor.getErrorMessage());
        }
        return cursor.getAllLoadedEntities2();
    }
}
