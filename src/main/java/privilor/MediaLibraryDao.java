/*
 * Declares data-access operations over items identified by Timed values, relations between Listing
 * entries, and paged browse queries, each backed by a MediaLibraryProvider where one is passed.
 */
package privilor;

import app.ads.TimeHolder;
import app.error.BrowseResponse;
import app.http.UriSpec;
import app.media.Browsable;
import app.media.Listing;
import app.media.Timed;
import app.media3.MediaLibraryProvider;

import java.util.List;

public interface MediaLibraryDao {
    /**
     * findByRowId, replaceRelations, getItemField, removeItem, getItemTitle, getCursorForKey and
     * containsItem take no MediaLibraryProvider; every other method takes one as its first
     * argument.
     */
    Timed findByRowId(long rowId);
    Timed findByType(MediaLibraryProvider mediaLibraryProvider, int type);
    Timed findById(MediaLibraryProvider mediaLibraryProvider, int id);
    Timed insertItem(MediaLibraryProvider mediaLibraryProvider, Timed locationCode, String name, UriSpec uriSpec, int type);
    int updateItem(MediaLibraryProvider mediaLibraryProvider, Timed locationCode, Listing listing, boolean overwrite, TimeHolder timeHolder, long time);
    List listChildren(MediaLibraryProvider mediaLibraryProvider, Timed locationCode);
    List listByType(MediaLibraryProvider mediaLibraryProvider, int type);
    void replaceRelations(Browsable parent, Listing child, Listing toRemove, Listing toAdd);
    /**
     * queryChildrenPage, queryItemsPage and queryParentsPage share one parameter list (item,
     * start, limit, recursive flag, QueryOptions) and each returns a BrowseResult.
     */
    BrowseResponse.BrowseResult queryChildrenPage(MediaLibraryProvider mediaLibraryProvider, Timed locationCode, int start, int limit, boolean recursive, MediaLibraryProvider.QueryOptions options);
    String getItemField(Timed locationCode, String title);
    long insertRelation(MediaLibraryProvider mediaLibraryProvider, long parentRowId, Listing listing, long other);
    BrowseResponse.BrowseResult queryItemsPage(MediaLibraryProvider mediaLibraryProvider, Timed locationCode, int start, int limit, boolean recursive, MediaLibraryProvider.QueryOptions options);
    BrowseResponse.BrowseResult queryParentsPage(MediaLibraryProvider mediaLibraryProvider, Timed locationCode, int start, int limit, boolean recursive, MediaLibraryProvider.QueryOptions options);
    void removeItem(Timed locationCode, Listing listing);
    String getItemTitle(Timed locationCode, UriSpec uriSpec);
    BrowseResponse.BrowseResult getCursorForKey(Listing listing);
    boolean containsItem(Timed locationCode, Listing listing);
    /**
     * Takes a BrowseResult, the same type the page queries return.
     */
    int updateRelation(MediaLibraryProvider mediaLibraryProvider, Timed locationCode, BrowseResponse.BrowseResult result, boolean overwrite, TimeHolder timeHolder);
}
