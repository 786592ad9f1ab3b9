/*
 * Abstract base for a media library source that pages, searches, caches and edits lists of media
 * entries and local playlists. Subclasses supply the page loaders and the album, artist and track
 * queries. loadItemsPage and loadPage send Timed containers to the LocalContainerStore and every
 * other browsable to those loaders, and the cursor methods wrap each BrowseResult page in an
 * EntityCursor with paging limits. iterateResults walks a container page by page and drives
 * IoCallback objects that export to a stream or an M3U file, add entries to a playlist, or refresh
 * artwork. Most edits to the store clear the in-memory cursor cache and then notify the
 * ContentObserver objects registered under that container's filter string. Broadcasts and
 * FeedbackBroadcastReceiver messages report progress and outcomes.
 */
package app.media3;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ads.ObservableRegistry;
import app.ads.TimeHolder;
import app.ContentApplication;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.cache.MemoryCache;
import app.database.DatabaseHelper;
import app.dialog.DialogHelper;
import app.error.BrowseResponse;
import app.http.NetworkUtils2;
import app.http.UriSpec;
import app.http.UriUtils;
import app.media.Browsable;
import app.media.DeviceRecord;
import app.media.Headered;
import app.media.Item2;
import app.media.Listing;
import app.media.Metadata2;
import app.media.TrackInfo;
import app.media.Timed;
import app.media.Collection2;
import app.media.ExtendedListing;
import app.media2.ContainerItem;
import app.media2.EpisodeMediaItem;
import app.media2.ParentMediaItem;
import app.media2.BaseMediaItem;
import app.media2.ListEntry;
import app.media4.EntityCursor;
import app.media4.RequestCursor;
import app.media4.StrictMediaLoader;
import app.playlist.PlaylistReader;
import app.playlist.PlaylistWriter;
import app.playlist2.M3uPlaylist;
import app.playlist2.Playlist;
import app.schema.Header;
import app.player.RendererRegistry;
import app.tree.ContainerFilter;
import app.util.IoCallback;
import app.util.Logger2;
import app.util.SeededRandom;
import app.util.StringUtils;
import app.util.SyncHolders;
import app.util.ThreadUtils;
import feedback.FeedbackBroadcastReceiver;
import privilor.LocalContainerStore;
import paging.cursor.RowData;

public abstract class MediaLibraryProvider {
    /**
     * Read once at class load from the application's assertion switch, and used only to gate the
     * cache hit and miss logging in loadCached.
     */
    private static final boolean DEBUG;

    static {
        DEBUG = ContentApplication.assertionsEnabled();
    }

    /**
     * Synchronized map from a container's filter string to the ObservableRegistry of its
     * observers. addObserver creates an entry on first use, removeObserver drops it once it is
     * empty, and notifyChange reads it.
     */
    private final Map observers;
    /**
     * Created with an initial capacity of 50. Within this class it is emptied only by a forced
     * refresh in loadCached, and it is handed out through getCache.
     */
    private final ConcurrentHashMap cache;
    /**
     * Holds whole EntityCursor results under the key:filter:containerId key built in loadCached.
     * Edit methods clear it before notifying observers.
     */
    private final MemoryCache memoryCache;
    /**
     * Device the provider belongs to. It is also the owner of the synthetic header and footer rows
     * that searchAll builds.
     */
    private final DeviceRecord source;
    protected volatile String ownerKey;
    protected volatile String ownerName;
    /**
     * Starts false and is changed only by setEnabled; turning it off also clears memoryCache.
     */
    private volatile boolean enabled;
    /**
     * Local store for playlists and their entries, built on the shared DatabaseHelper. Every read
     * and write of a Timed container goes through it.
     */
    protected final LocalContainerStore database;
    private static final String TAG;

    static {
        // Log tag used by firstItemOf and by the debug logging in loadCached.
        TAG = "c";
    }

    /**
     * Only stores its arguments and builds the caches and the store. It loads nothing and leaves
     * the provider disabled until setEnabled(true) is called.
     */
    protected MediaLibraryProvider(DeviceRecord deviceRecord, String ownerName, String ownerKey) {
        Map hashMap = new HashMap();
        this.observers = Collections.synchronizedMap(hashMap);
        this.cache = new ConcurrentHashMap(50);
        this.source = deviceRecord;
        this.ownerName = ownerName;
        this.ownerKey = ownerKey;
        this.enabled = false;
        this.memoryCache = new MemoryCache(4);
        this.database = new LocalContainerStore(DatabaseHelper.getInstance(getContext()));
    }

    /**
     * For a Timed listing, each Timed returned by listChildren is notified, not the listing
     * itself. A null child list trips an assertion. An ExtendedListing does nothing here, and any
     * other type trips an assertion.
     */
    private void notifyParentChanged(Listing listing) {
        if (listing instanceof Timed) {
            List list = this.database.listChildren(this, (Timed) listing);
            if (list != null) {
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    Timed timed = (Timed) iterator.next();
                    notifyChange(timed);
                }
            } else {
                ContentApplication.assertFail();
            }
        } else if (!(listing instanceof ExtendedListing)) {
            ContentApplication.assertFail();
        }
    }

    /**
     * Builds a one-column row holding an EpisodeMediaItem whose title and subheading are both the
     * resolved string, with the SUBHEADER placement. searchAll puts one of these above each
     * section.
     */
    private RowData createSubheader(DeviceRecord deviceRecord, int titleResId) {
        EpisodeMediaItem item2 = new EpisodeMediaItem(deviceRecord, "", this.getContext().getString(titleResId));
        item2.setSubheading(this.getContext().getString(titleResId));
        item2.setKind(Headered.Placement.SUBHEADER);
        RowData row = new RowData(1);
        row.setValue(0, item2);
        return row;
    }

    /**
     * Same shape as createSubheader, but it takes a raw message and uses the SUBFOOTER placement.
     * searchAll uses it to show a failed query's message under that query's heading.
     */
    private RowData createSubfooter(DeviceRecord deviceRecord, String message) {
        EpisodeMediaItem item2 = new EpisodeMediaItem(deviceRecord, "", message);
        item2.setSubheading(message);
        item2.setKind(Headered.Placement.SUBFOOTER);
        RowData row = new RowData(1);
        row.setValue(0, item2);
        return row;
    }

    /**
     * Fetches the browsable in pages of 100 and hands each page to callback.onUpdate with the
     * reported total, the running count and the page, then calls onResult with the container.
     * isRemote picks loadPage over loadItemsPage, while options.remote comes from the provider's
     * own isRemote. On an error page only onError runs and onResult is skipped. Example with a
     * total of 250 and a limit of 100000: pages of 100, 100 and 50 give counts 100, 200 and 250,
     * and the loop stops because 250 is no longer below the total.
     */
    private void iterateResults(Browsable browsable, int limit, boolean isRemote, IoCallback callback, Object container) throws IOException {
        QueryOptions options = new QueryOptions();
        options.container = browsable;
        options.remote = this.isRemote();
        // Starts at 1 only so the loop body runs once; the first page replaces it with the real
        // total.
        int total = 1;
        int fetched = 0;
        while (fetched < total) {
            BrowseResponse.BrowseResult browseResult;
            if (isRemote) {
                browseResult = this.loadPage(browsable, fetched, 100, false, options);
            } else {
                browseResult = this.loadItemsPage(browsable, fetched, 100, false, options);
            }

            if (browseResult.hasError()) {
                callback.onError(browseResult.resolveMessage(getContext()));
                return;
            }

            // A reported total of 0 ends the walk before any onUpdate call, so the callback sees
            // only onResult.
            if (browseResult.requireValue() == 0) {
                break;
            }

            total = browseResult.requireValue();
            // An empty page also stops the loop, so a total larger than what the source delivers
            // cannot keep it running forever.
            if (browseResult.getItems().length == 0) {
                break;
            }
            fetched += browseResult.getItems().length;
            callback.onUpdate(total, fetched, browseResult, container);
            // Checked after the page is delivered, so the count can pass the limit by up to one
            // page. Example: with a limit of 150, pages of 100 and 100 are both handed over before
            // the loop stops.
            if (fetched > limit) {
                break;
            }
        }

        callback.onResult(container);
    }

    /**
     * Resolves the listing again through resolveItem and stores the result with insertRelation
     * under the listing's getLastModified value. Returns null when resolving gives null, when the
     * listing is not an ExtendedListing, or when insertRelation reports 0 or less. cacheArtwork
     * counts only the non-null results.
     */
    private Listing refreshItemIfChanged(Listing listing, int now) {
        Listing newItem = this.resolveItem(listing, true, now);
        if (newItem == null) {
            return null;
        }

        if (!(listing instanceof ExtendedListing)) {
            return null;
        }

        if (this.database.insertRelation(this, (((ExtendedListing) listing).getLastModified()), newItem, 0L) <= 0L) {
            newItem = null;
        }

        return newItem;
    }

    /**
     * Only Timed containers have children in the local store. Any other browsable yields an empty
     * result rather than a call to a subclass loader.
     */
    private BrowseResponse.BrowseResult queryChildrenOrEmpty(Browsable browsable, int offset, int limit, boolean remote,
                                                             QueryOptions options) {
        return browsable instanceof Timed ?
                this.database.queryChildrenPage(this, (Timed) browsable, offset, limit, remote, options)
                : BrowseResponse.BrowseResult.empty();
    }

    /**
     * Returns the listing in column 0 of the first row. Returns null when the result is an error,
     * which is logged, or when it has no rows.
     */
    public static Listing firstItemOf(BrowseResponse.BrowseResult result) {
        if (result.hasError()) {
            Logger2.error(TAG, result.getMessage());
            return null;
        }
        RowData[] items = result.getItems();
        if (items.length < 1) {
            return null;
        }
        return (Listing) items[0].getObject(0);
    }

    // Sums the durations only when every loaded entry is a track with a known duration; otherwise stores 0.
    private boolean mergeFlag(Metadata2 metadata, EntityCursor cursor) {
        // Acts only once every row of the cursor is loaded; a partly loaded cursor returns false
        // and leaves the metadata untouched. Example: tracks of 180000 and 240000 ms store 420000.
        // If any entry is not a TrackInfo or has a duration of 0, then 0 is stored and true is
        // still returned.
        if (cursor.getLoadedRowCount() == cursor.getCount()) {
            Iterator iterator = cursor.getAllLoadedEntities2().iterator();
            long updated = 0L;
            long sum = 0L;

            while (true) {
                if (!iterator.hasNext()) {
                    updated = sum;
                    break;
                }
                Listing next = (Listing) iterator.next();
                if (!(next instanceof TrackInfo)) {
                    break;
                }

                long duration = ((TrackInfo) next).getDurationMs();
                if (duration <= 0L) {
                    break;
                }

                sum += duration;
            }

            metadata.setUpdated(updated);
            return true;
        }

        return false;

    }

    private BrowseResponse.BrowseResult loadPlaylistChildren(Timed timed, int offset, int limit, boolean remote,
                                                             QueryOptions options) {
        // A playlist whose getCount() returns 52 is read with recursive set. When the caller
        // passes an options object, the flag is written into that object and stays set afterwards;
        // otherwise a fresh QueryOptions is made.
        if (timed.getCount() == 52) {
            if (null == options) {
                options = new QueryOptions();
            }
            options.recursive = true;
        }
        return this.database.queryChildrenPage(this, timed, offset, limit, remote, options);
    }

    /**
     * Every element of the list must be a Listing, or toArray fails with ArrayStoreException. The
     * total is passed through unchanged.
     */
    public static BrowseResponse.BrowseResult createResult(int total, List items) {
        return createResultFromItems(total, (Listing[]) items.toArray(new Listing[0]));
    }

    /**
     * Unlike loadPlaylistChildren this never sets recursive, so loadPage and loadItemsPage can
     * read the same playlist differently.
     */
    private BrowseResponse.BrowseResult loadPlaylistPage(Timed timed, int offset, int limit, boolean remote,
                                                         QueryOptions options) {
        return this.database.queryChildrenPage(this, timed, offset, limit, remote, options);
    }

    /**
     * Wraps each listing in a one-column row. The total is stored as given, so a page can report
     * more entries than it carries; iterateResults and the cursors rely on this for paging.
     */
    public static BrowseResponse.BrowseResult createResultFromItems(int total, Listing... items) {
        RowData[] data = new RowData[items.length];
        int i = 0;
        while (i < items.length) {
            data[i] = wrapItem(items[i]);
            i++;
        }

        return new BrowseResponse.BrowseResult(data, total);
    }

    /**
     * For results that fit in one page: the total equals the number of listings.
     */
    protected static BrowseResponse.BrowseResult createResultOf(Listing... items) {
        return createResultFromItems(items.length, items);
    }

    // Moves the listing to the top of the renderer's default list and trims the list once it grows past 30 entries.
    public static void insertAtTop(Listing listing) {
        // The renderer is looked up from the listing's parent, so the default playlist used is
        // that renderer's, not necessarily this provider's. Without a default playlist nothing
        // happens.
        MediaLibraryProvider renderer = RendererRegistry.getRenderer(listing.getParent());
        Timed defaultPlaylist = renderer.getDefaultPlaylist();
        if (defaultPlaylist == null) {
            return;
        }

        QueryOptions options = new QueryOptions();
        options.recursive = true;
        // Reads at most the first 50 entries, with recursive set. A matching entry further down is
        // not found, and the listing is then added again.
        RowData[] items = renderer.database.queryChildrenPage(renderer, defaultPlaylist, 0, 50, false, options).getItems();
        int length = items.length;

        int index = 0;
        Listing removed = null;
        Listing existing;
        while (true) {
            if (index >= length) {
                existing = null;
                break;
            }
            existing = (Listing) items[index].getObject(0);
            // Entries match by filter string, not by object identity.
            if (existing.getFilter().equals(listing.getFilter())) {
                break;
            }
            index++;
        }

        boolean shouldAdd;
        if (existing != null) {
            // The listing is already first, so nothing is added, but the size check below still
            // runs.
            if (index <= 0) {
                shouldAdd = false;
            } else {
                // A match further down is handed to database.getCursorForKey, the same call
                // deleteItems makes, and the listing is added again. Example: a match at index 3
                // in a list of 12 hands over that entry and then adds the listing.
                renderer.database.getCursorForKey(existing);
                removed = existing;
                shouldAdd = true;
            }
        } else {
            shouldAdd = true;
        }

        // With more than 30 entries, the last entry read is also handed to getCursorForKey, unless
        // it is the matched entry already handed over. Example: 31 entries with no match hand over
        // entry 30 and then add the listing.
        if (length > 30) {
            Listing last = (Listing) items[length - 1].getObject(0);
            if (last != removed) {
                renderer.database.getCursorForKey(last);
            }
        }

        if (!shouldAdd) {
            return;
        }

        // addItemTo stores the entry with the current time, clears memoryCache and notifies the
        // playlist's observers.
        renderer.addItemTo(defaultPlaylist, listing);
    }

    /**
     * With isRemote true and a browsable item, the item's own entries are walked page by page, up
     * to 100000. Each page is stored through updateRelation, and progress and results are sent as
     * ADD_TO_LOCAL_CONTAINER_CATEGORY feedback. The pageCount flag only chooses loadPage over
     * loadItemsPage for that walk. Any other item is stored directly through database.updateItem
     * at position 0. extra carries the one timestamp shared by every item of one
     * addItemsToPlaylist call.
     */
    private void addItemsWithFlags(Timed timed, Listing item, boolean isRemote, TimeHolder extra, boolean pageCount) throws IOException {
        boolean isBrowsable = item instanceof Browsable;
        if (isBrowsable && isRemote) {
            IoCallback callback = new IoCallback() {
                // Running total of entries stored across pages; finish uses it to tell a success
                // from an empty result.
                int added;
                // First artwork reference seen on a page. It becomes the playlist image if the
                // playlist has none.
                UriSpec lastUri;

                {
                    added = 0;
                    this.lastUri = null;
                }

                @Override
                public void onError(String error) {
                    // An error page ends the walk without onResult, so this failure notice is the
                    // only message shown.
                    FeedbackBroadcastReceiver.sendDefault(MediaLibraryProvider.this.getContext(), "ADD_TO_LOCAL_CONTAINER_CATEGORY", "Error adding to playlist: " + error);
                }

                @Override
                public void onResult(Object message) {
                    this.finish((String) message);
                }

                @Override
                public void onUpdate(int totalSongs, int processedSongs, Object result, Object message) {
                    this.progress(totalSongs, processedSongs,
                            ((BrowseResponse.BrowseResult) result),
                            (String) message);
                }

                // On success the progress notice is cancelled, and a playlist still without an
                // image gets lastUri through getItemTitle. If nothing was stored, a notice saying
                // no songs were found is shown instead.
                public void finish(String message) {
                    if (added > 0) {
                        FeedbackBroadcastReceiver.sendCancel(MediaLibraryProvider.this.getContext(), "ADD_TO_LOCAL_CONTAINER_CATEGORY");
                        if ((timed.getImage() == null) && (lastUri != null)) {
                            MediaLibraryProvider.this.database.getItemTitle(timed, lastUri);
                        }
                        return;
                    }

                    FeedbackBroadcastReceiver.sendDefault(MediaLibraryProvider.this.getContext(), "ADD_TO_LOCAL_CONTAINER_CATEGORY", "No songs found to add to playlist");
                }

                // pageCount receives the total and allSongs the running count from iterateResults.
                // Each page's rows are stored and counted, and the progress text shows the count
                // first and the total second.
                public void progress(int pageCount, int allSongs, BrowseResponse.BrowseResult result, String message) {
                    this.added = this.added + MediaLibraryProvider.this.database.updateRelation(MediaLibraryProvider.this, timed, result, isRemote, extra);
                    FeedbackBroadcastReceiver.sendInfo(MediaLibraryProvider.this.getContext(), "ADD_TO_LOCAL_CONTAINER_CATEGORY", MediaLibraryProvider.this.getContext().getString(R.string.ADDED_SUMMARY, "" + allSongs, "" + pageCount));
                    // The artwork search runs only while the playlist has no image and no
                    // reference has been picked yet. The first row whose listing has an image
                    // wins.
                    if (timed.getImage() == null) {
                        if (lastUri == null) {
                            RowData[] cur = result.getItems();

                            for (RowData rowData : cur) {
                                Listing album = (Listing) rowData.getObject(0);
                                if (album != null) {
                                    if (album.getImage() != null) {
                                        this.lastUri = album.getIconRef();
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Once the count reaches the total, nothing more happens here; finish and the
                    // caller's own clear and notify follow. Earlier pages clear memoryCache and
                    // notify, so observers hear of entries as they arrive. Example: a total of 250
                    // notifies after 100 and after 200, but not after 250.
                    if (allSongs >= pageCount) return;

                    MediaLibraryProvider.this.memoryCache.clear();
                    MediaLibraryProvider.this.notifyChange(timed);
                }
            };

            // The container argument is an empty string; onResult casts it back to String, and
            // finish ignores it.
            this.iterateResults(((Browsable) item), 100000, pageCount, callback, "");
            return;
        }

        // A browsable item reaching a local provider without the remote flag trips an assertion in
        // debug builds, and is then stored as a single item anyway.
        if (ContentApplication.assertionsEnabled() && !this.isRemote() && isBrowsable) {
            ContentApplication.assertFail();
        }

        this.database.updateItem(this, timed, item, isRemote, extra, 0L);
    }

    /**
     * Every row built in this class has one column, index 0, holding the listing. firstItemOf and
     * the export and artwork callbacks read column 0.
     */
    private static RowData wrapItem(Listing listing) {
        RowData row = new RowData(1);
        row.setValue(0, listing);
        return row;
    }

    /**
     * The listing types that can be edited as containers: Timed and ExtendedListing. Delete,
     * reorder and the selectable and playable checks branch on this.
     */
    private boolean isContainerOrTimed(Listing listing) {
        return (listing instanceof Timed) || (listing instanceof ExtendedListing);
    }

    /**
     * An empty row set yields a plain subfooter saying there are no results. Otherwise the footer
     * is a ListEntry carrying id and browseType, so it can open that search category. The
     * title is shortened to 10 characters in the label.
     */
    private RowData createSearchFooter(DeviceRecord deviceRecord, String id, RowData[] rows, String title, int titleResId, Browsable.BrowseType browseType) {
        // Uses the application context directly rather than getContext(), so a subclass override
        // of getContext does not apply here.
        Context context = ContentApplication.getAppContext();
        String formatName = context.getString(titleResId);
        String label = "\"" + StringUtils.ellipsize(title, 10) + "\" in " + formatName;
        String formatLabel = formatName.toLowerCase();
        BaseMediaItem footerItem;
        // No rows means the plain subfooter is used. searchAll passes an empty array for its final
        // no-results footer.
        if (rows.length < 1) {
            EpisodeMediaItem item2 = new EpisodeMediaItem(deviceRecord, "", label);
            footerItem = item2;
            item2.setSubheading(context.getString(R.string.NO_RESULTS_IN_FORMAT, formatLabel));
            item2.setKind(Headered.Placement.SUBFOOTER);
        } else {
            ListEntry item = new ListEntry(deviceRecord, id, browseType, title, label);
            item.setItemUrl(context.getString(R.string.SEARCH_FOOTER_FORMAT, (formatLabel)));
            item.setItemKind(Headered.Placement.SUBFOOTER);
            footerItem = item;
        }

        RowData row = new RowData(1);
        row.setValue(0, footerItem);
        return row;
    }

    /**
     * Each Timed or ExtendedListing item is handed to database.getCursorForKey. For a Timed item
     * its children are listed first; when that list is not null, memoryCache is cleared and each
     * child's observers are notified. An item of any other type trips an assertion and is skipped.
     * One 'ml_et_ed' broadcast follows the whole list, carrying the browsable's filter under
     * 'ml_esd'.
     */
    protected void deleteItems(Browsable browsable, List items) {
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            Listing item = (Listing) iterator.next();
            if (this.isContainerOrTimed(item)) {
                List children;
                if (item instanceof Timed) {
                    children = this.database.listChildren(this, (Timed) item);
                } else {
                    children = null;
                }
                this.database.getCursorForKey(item);
                if (children != null) {
                    this.memoryCache.clear();
                    Iterator childIterator = children.iterator();
                    while (childIterator.hasNext()) {
                        Timed child = (Timed) childIterator.next();
                        this.notifyChange(child);
                    }
                }
                continue;
            }
            ContentApplication.assertFail();
        }

        this.broadcastAction("ml_et_ed", "ml_esd", browsable.getFilter());
    }

    /**
     * Runs the track, album and artist queries from offset 0 with at most 5 rows each, and builds
     * one list: albums, then artists, then tracks. Each section holds a subheader, its rows, and a
     * footer row when more matches exist than were returned. A failed track query returns that
     * error as the whole result. A failed album or artist query becomes a heading plus a subfooter
     * carrying the error message. Each list starts with room for 7 rows: a heading, 5 rows and a
     * footer.
     */
    public BrowseResponse.BrowseResult searchAll(Browsable browsable, String title) {
        List trackList = new ArrayList(7);
        BrowseResponse.BrowseResult tracks = this.queryTracks(browsable, title, 0, 5, false, null);
        if (tracks.hasError()) {
            return tracks;
        }

        RowData[] trackItems = tracks.getItems();
        if (tracks.requireValue() > 0) {
            int header = R.string.SEARCH_TRACKS_HEADER;
            trackList.add(this.createSubheader(this.source, header));
            trackList.addAll(Arrays.asList(trackItems));
            // Example: 12 matching tracks with 5 rows returned adds a footer that opens the full
            // SEARCH_TRACKS list; 5 matches with 5 rows adds none.
            if (tracks.requireValue() == 0 || trackItems.length < tracks.requireValue()) {
                trackList.add(this.createSearchFooter(this.source, browsable.getKey(), trackItems, title, header, Browsable.BrowseType.SEARCH_TRACKS));
            }
        }

        List albumItems = new ArrayList(7);
        BrowseResponse.BrowseResult albums = this.queryAlbums(browsable, title, 0, 5, false, null);
        if (albums.hasError()) {
            albumItems.add(this.createSubheader(this.source, R.string.SEARCH_ALBUMS_HEADER));
            albumItems.add(this.createSubfooter(this.source, albums.getMessage()));
        } else {
            RowData[] albumItemsArray = albums.getItems();
            if (albums.requireValue() > 0) {
                int albumHeader = R.string.SEARCH_ALBUMS_HEADER;
                albumItems.add(this.createSubheader(this.source, albumHeader));
                albumItems.addAll(Arrays.asList(albumItemsArray));
                if (albums.requireValue() == 0 || albumItemsArray.length < albums.requireValue()) {
                    albumItems.add(this.createSearchFooter(this.source, browsable.getKey(), albumItemsArray, title, albumHeader, Browsable.BrowseType.SEARCH_ALBUMS));
                }
            }
        }

        List artistItems = new ArrayList(7);
        BrowseResponse.BrowseResult artists = this.queryArtists(browsable, title, 0, 5, false, null);
        if (artists.hasError()) {
            artistItems.add(this.createSubheader(this.source, R.string.SEARCH_ARTISTS_HEADER));
            artistItems.add(this.createSubfooter(this.source, artists.getMessage()));
        } else {
            RowData[] artistItemsArray = artists.getItems();
            if (artists.requireValue() > 0) {
                int artistHeader = R.string.SEARCH_ARTISTS_HEADER;
                artistItems.add(this.createSubheader(this.source, artistHeader));
                artistItems.addAll(Arrays.asList(artistItemsArray));
                if (artists.requireValue() == 0 || artistItemsArray.length < artists.requireValue()) {
                    artistItems.add(this.createSearchFooter(this.source, browsable.getKey(), artistItemsArray, title, artistHeader, Browsable.BrowseType.SEARCH_ARTISTS));
                }
            }
        }

        List concatenated = new ArrayList(albumItems.size() + artistItems.size() + trackList.size());
        concatenated.addAll(albumItems);
        concatenated.addAll(artistItems);
        concatenated.addAll(trackList);
        // When no section produced anything, the result is a single no-results subfooter built
        // from an empty row array.
        if (concatenated.size() == 0) {
            concatenated.add(this.createSearchFooter(this.source, browsable.getKey(), new RowData[0], title, R.string.NO_SEARCH_RESULTS, Browsable.BrowseType.NONE));
        }

        RowData[] rows = (RowData[]) concatenated.toArray(new RowData[0]);
        BrowseResponse.BrowseResult result = new BrowseResponse.BrowseResult(rows, rows.length);
        // The total equals the row count, so the result is one complete page. applyResultMetadata
        // later passes the cancelled flag to setLoading.
        result.setCancelled(true);
        return result;
    }

    /**
     * Only Timed or ExtendedListing listings are handed, with the browsable and all three
     * listings, to replaceRelations. This method neither clears the cache nor notifies observers.
     */
    public void reorderItem(Browsable browsable, Listing listing, Listing listing2, Listing listing3) {
        if (isContainerOrTimed(listing)) {
            database.replaceRelations(browsable, listing, listing2, listing3);
        } else {
            ContentApplication.assertFail();
        }
    }

    /**
     * Writes the header from the first successful page, using that page's total, and then each
     * entity. The writer is the container, so onResult closes with writeEnd. A page that fails
     * throws IOException, so no writeEnd is written and the caller sees the failure. Returns the number of entities written, which
     * may exceed the limit by up to a page.
     */
    public int exportToStream(final Browsable browsable, OutputStream stream, int limit) throws IOException {
        // The app's version code goes both into the writer and into the header it writes.
        final int version = ContentApplication.getVersionCode();
        final PlaylistWriter writer = new PlaylistWriter(version, stream);
        // A mutable holder, because the anonymous callback cannot assign a local variable; it
        // counts the entities written.
        final SyncHolders.IntCounter counter = new SyncHolders.IntCounter(0);
        iterateResults(browsable, limit, false, new IoCallback() {
            @Override
            public void onError(String string) throws IOException {
                Logger2.error("a", string);
                throw new IOException(string);
            }

            @Override
            public void onResult(Object object) throws IOException {
                finish((PlaylistWriter) object);
            }

            @Override
            public void onUpdate(int totalItems, int currentPageCount, Object item, Object arg3) throws IOException {
                write(totalItems, currentPageCount,
                        ((BrowseResponse.BrowseResult) item),
                        (PlaylistWriter) arg3);
            }

            public void finish(PlaylistWriter writer) throws IOException {
                writer.writeEnd();
            }

            public void write(int totalItems, int currentPageCount, BrowseResponse.BrowseResult result, PlaylistWriter writer) throws IOException {
                if (result.hasError()) {
                    Logger2.error("a", result.resolveMessage(MediaLibraryProvider.this.getContext()));
                    return;
                }
                // The header is written once, with the total reported by the first page, the
                // current time, the browsable and the owner name.
                if ((!writer.isHeaderWritten())) {
                    writer.writeHeader(version, browsable.getTitle(), result.requireValue(),
                            System.currentTimeMillis(), browsable, MediaLibraryProvider.this.getOwnerName());
                }
                RowData[] items = result.getItems();
                for (RowData item : items) {
                    writer.writeEntity((Listing) item.getObject(0));
                    counter.incrementValue();
                }
            }
        }, writer);
        return counter.getValue();
    }

    public void onAttached() {

    }

    // Called when the registry drops all providers; nothing is held here that needs releasing.
    public void dispose() {
    }

    /**
     * Writes the M3U header with the browsable's title, then walks the entries; the walk may run
     * past count by up to one page. One entry is written per TrackInfo that has a child list, and
     * other listings are skipped and not counted. Returns the number of entries written. An error
     * page throws IOException out of iterateResults after the header is already in the stream.
     */
    public int exportToFile(final Browsable browsable, final FileOutputStream stream, final Charset charset, int count) throws IOException {
        M3uPlaylist.writeHeader(stream, charset, browsable.getTitle());
        final SyncHolders.IntCounter counter = new SyncHolders.IntCounter(0);
        this.iterateResults(browsable, count, false, new IoCallback() {
            @Override
            public void onError(String s) throws IOException {
                Logger2.error("a", s);
                throw new IOException(s);
            }

            @Override
            public void onResult(Object object) {
                this.finish((String) object);
            }

            @Override
            public void onUpdate(int a, int b, Object object, Object d) throws IOException {
                this.write(a, b, ((BrowseResponse.BrowseResult) object), (String) d);
            }

            public void finish(String message) {
            }

            public void write(int total, int fetched, BrowseResponse.BrowseResult result, String message) throws IOException {
                if (result.hasError()) {
                    Logger2.error("a", result.resolveMessage(getContext()));
                    return;
                }

                RowData[] rows = result.getItems();
                for (RowData row : rows) {
                    Listing listing = (Listing) row.getObject(0);
                    if (!(listing instanceof TrackInfo)) {
                        continue;
                    }
                    // Each child Item2 becomes one source. A track with no child list is left out
                    // of the file entirely.
                    CopyOnWriteArrayList artwork = ((TrackInfo) listing).getChildren();
                    if (artwork == null) {
                        continue;
                    }
                    List<Playlist.Source> sources = new ArrayList(artwork.size());
                    Iterator iterator = artwork.iterator();
                    while (iterator.hasNext()) {
                        Item2 item = (Item2) iterator.next();
                        String url = item.getArtwork().getUri().toString();
                        // For a remote parent only file-scheme sources are kept, written as the
                        // URI's path; sources with any other scheme are dropped.
                        if (listing.getParent().isRemote()) {
                            if (!TextUtils.equals("file", item.getArtwork().getUri().getScheme())) {
                                continue;
                            }

                            url = item.getArtwork().getUri().getPath();
                        }

                        Playlist.Source source = new Playlist.Source();
                        source.url = url;
                        // Codec and encoding are written only when they report isSupported;
                        // otherwise the source carries no codec value.
                        if (item.getCodec().isSupported()) {
                            source.videoCodec = item.getCodec();
                        }

                        if (item.getEncoding().isSupported()) {
                            source.audioCodec = item.getEncoding();
                        }

                        sources.add(source);
                    }

                    // Cover art is written only for local parents. The cover is preferred, and the
                    // image is the fallback.
                    boolean isRemoteParent = listing.getParent().isRemote();
                    String imageUrl = null;
                    if (!isRemoteParent) {
                        UriSpec cover = listing.getCover();
                        if (cover == null) {
                            cover = listing.getImage();
                        }

                        if (cover != null) {
                            imageUrl = cover.getUri().toString();
                        }
                    }

                    // The length in seconds is cast to int. Zero or a negative value becomes -1,
                    // the M3U marker for an unknown length.
                    int duration = (int) (((TrackInfo) listing).getTimestamp());
                    if (duration <= 0) {
                        duration = -1;
                    }

                    M3uPlaylist.writeEntry(stream, charset, duration, listing.getTitle(), listing.getSortKey(), imageUrl, sources);
                    counter.incrementValue();
                }
            }
        }, "");

        return counter.getValue();
    }

    /**
     * Acts only for Metadata2 browsables whose getCreated() is still 0 or less, so a value already
     * set is not recomputed. loadCached calls this after a successful fresh load.
     */
    public boolean updateDurationIfNeeded(Browsable browsable, EntityCursor cursor) {
        if (!(browsable instanceof Metadata2)) {
            return false;
        }

        if (((Metadata2) browsable).getCreated() > 0L) {
            return false;
        }

        return this.mergeFlag((Metadata2) browsable, cursor);
    }

    /**
     * Trips an assertion first, and then marks a BaseMediaItem as not dirty.
     */
    public void resetItem(Listing item) {
        ContentApplication.assertFail();
        if (item instanceof BaseMediaItem) {
            item.setDirty(false);
        }
    }

    /**
     * Copies paging limits and result state onto the cursor. The batch size comes from getMaxSize
     * (50 by default) and the row cap from getMaxResultCount (500 by default). The finished flag
     * becomes fully loaded, the cancelled flag becomes loading, and the result's target becomes
     * the loader. Returns the same cursor.
     */
    public EntityCursor applyResultMetadata(BrowseResponse.BrowseResult browseResult, EntityCursor cursor) {
        cursor.setBatchSize(this.getMaxSize());
        cursor.setMaxRows(this.getMaxResultCount());
        cursor.setFullyLoaded(browseResult.isFinished());
        cursor.setLoading(browseResult.isCancelled());
        cursor.setLoader(browseResult.getTarget());
        return cursor;
    }

    /**
     * Wraps the URI in a UriSpec created with false, lets resolveUriInPlace rewrite it, and
     * returns the URI the spec then holds. The holder is created here and not read afterwards.
     */
    public Uri resolveUri(Uri itemUri) {
        SyncHolders.ObjectRef holder = new SyncHolders.ObjectRef();
        UriSpec mutableStrSpec = new UriSpec(itemUri, false);
        this.resolveUriInPlace(mutableStrSpec, holder);
        return mutableStrSpec.getUri();
    }

    /**
     * A UriSpec that reports isEnabled is left as it is. Otherwise its URI is combined with
     * getImagePath's result through UriUtils.withAuthorityIfHttp. The spec is updated only when
     * that gives a non-null URI; a null result trips an assertion.
     */
    public void resolveUriInPlace(UriSpec mutableStrSpec, SyncHolders.ObjectRef holder) {
        if (mutableStrSpec.isEnabled()) {
            return;
        } else {
            Uri parsedUri = UriUtils.withAuthorityIfHttp(mutableStrSpec.getUri(), this.getImagePath(mutableStrSpec, holder));
            if (parsedUri != null) {
                mutableStrSpec.setUri(parsedUri);
            } else {
                ContentApplication.assertFail();
            }
        }
    }

    /**
     * Observers are grouped by the browsable's filter string, so browsables with equal filters
     * share one registry and hear each other's notifyChange calls. A failure to register is caught
     * and only trips an assertion.
     */
    public void addObserver(ContentObserver observer, Browsable browsable) {
        String key = browsable.getFilter();
        ObservableRegistry observerList = (ObservableRegistry) this.observers.get(key);
        if (observerList == null) {
            observerList = new ObservableRegistry();
            this.observers.put(key, observerList);
        }

        try {
            observerList.registerObserver(observer);
        } catch (Exception e) {
            ContentApplication.assertFail();
        }

    }

    public Metadata2 getTrackById(long trackId) {
        return null;
    }

    /**
     * The new title goes to the store through getItemField, and a BaseMediaItem is retitled in
     * memory too. memoryCache is then cleared, and notifyParentChanged notifies the playlist's
     * Timed children rather than the playlist itself.
     */
    public void renamePlaylist(Timed timed, String title) {
        this.database.getItemField(timed, title);
        if (timed instanceof BaseMediaItem) {
            ((BaseMediaItem) timed).setTitle(title);
        }
        this.memoryCache.clear();
        this.notifyParentChanged(timed);
    }

    public Context getContext() {
        return ContentApplication.getAppContext();
    }

    /**
     * Walks every entry, with a limit of 999999 and this provider as the container, re-resolving
     * each through refreshItemIfChanged and counting how many are stored again. Progress goes out
     * as info under a '.progress' tag. Afterwards a summary of stored and processed counts is
     * sent, the first usable art URI becomes the image of a Timed browsable, memoryCache is
     * cleared and observers are notified. Any exception is logged and reported rather than thrown.
     */
    public void cacheArtwork(Browsable browsable) {
        final String tag = MediaLibraryProvider.class.getSimpleName();

        try {
            final String progressTag = MediaLibraryProvider.class.getSimpleName() + ".progress";
            final SyncHolders.IntCounter processedCount = new SyncHolders.IntCounter(0);
            final SyncHolders.IntCounter artwork = new SyncHolders.IntCounter(0);
            final SyncHolders.ObjectHolder firstUri = new SyncHolders.ObjectHolder();
            this.iterateResults(browsable, 999999, false, new IoCallback() {
                @Override
                public void onResult(Object object) {
                    this.finish((MediaLibraryProvider) object);
                }

                @Override
                public void onUpdate(int status, int arg4, Object browseResult, Object result) {
                    this.progress(status, arg4, (BrowseResponse.BrowseResult) browseResult,
                            (MediaLibraryProvider) result);
                }

                public void progress(int totalItems, int currPage, BrowseResponse.BrowseResult browseResult,
                                     MediaLibraryProvider provider) {
                    if (browseResult.hasError()) {
                        String error = browseResult.resolveMessage(getContext());
                        Logger2.error("a", error);
                        FeedbackBroadcastReceiver.sendError(getContext(), tag, error);
                        return;
                    }

                    RowData[] items = browseResult.getItems();
                    for (RowData item : items) {
                        processedCount.incrementValue();
                        // Progress is reported for each of the first 9 entries and then every
                        // 10th: counts 1 to 9, then 10, 20, 30 and so on, plus once at the end of
                        // each page.
                        if (processedCount.getValue() < 10 || processedCount.getValue() % 10 == 0) {
                            report(processedCount.getValue(), totalItems);
                        }

                        Listing listing = (Listing) item.getObject(0);
                        // The running fetched count from iterateResults is passed on as the third
                        // argument of resolveItem.
                        Listing refreshedListing = refreshItemIfChanged(listing, currPage);
                        if (refreshedListing != null) {
                            artwork.incrementValue();
                            if (firstUri.getValue() == null) {
                                UriSpec uri = BaseMediaItem.selectArtUri(refreshedListing, false);
                                // A content-scheme URI is accepted only if
                                // NetworkUtils2.isAvailable confirms it; any other scheme is taken
                                // as it is. The first accepted URI is kept for the whole walk.
                                if ((uri != null) &&
                                        (!uri.isContentScheme() || NetworkUtils2.isAvailable(uri.getUri(), 1, 1))) {
                                    firstUri.setValue(uri);
                                }
                            }
                        }

                        // Each entry adds a 10 ms pause, so 1000 entries add about 10 seconds to
                        // the walk.
                        ThreadUtils.sleepQuietly(10L);
                    }

                    report(processedCount.getValue(), totalItems);
                }

                private void report(int current, int total) {
                    String message = getContext().getString(R.string.PROGRESS_FORMAT, processedCount.getValue(), total);
                    FeedbackBroadcastReceiver.sendInfo(getContext(), progressTag, message);
                }

                @Override
                public void onError(String string) {
                    Logger2.error("a", string);
                    FeedbackBroadcastReceiver.sendCancel(getContext(), progressTag);
                    FeedbackBroadcastReceiver.sendError(getContext(), tag, string);
                }

                public void finish(MediaLibraryProvider provider) {
                    FeedbackBroadcastReceiver.sendCancel(getContext(), progressTag);
                }
            }, this);
            // Sent after iterateResults returns, which includes the case where onError has already
            // reported a failed page.
            FeedbackBroadcastReceiver.sendError(this.getContext(), progressTag, getContext().getString(R.string.COMPLETE_FORMAT, artwork.getValue(), processedCount.getValue()));
            UriSpec imageUri = (UriSpec) firstUri.getValue();
            if (imageUri != null && browsable instanceof Timed) {
                this.database.getItemTitle((Timed) browsable, imageUri);
            }

            this.memoryCache.clear();
            this.notifyChange(browsable);
        } catch (Exception e) {
            Logger2.error("a", e.toString());
            FeedbackBroadcastReceiver.sendError(getContext(), tag, e.toString());
        }

    }

    public Collection2 getPlaylistById(long collectionId) {
        return null;
    }

    /**
     * Non-Timed browsables give an empty result. An error result becomes an error cursor through
     * fromResult; otherwise a StrictMediaLoader over the rows and total receives the paging
     * metadata.
     */
    public EntityCursor loadItemsResult(Browsable browsable, int startPosition, int maxCount, boolean isRemote,
                                        QueryOptions queryOptions) {
        BrowseResponse.BrowseResult browseResult = queryChildrenOrEmpty(browsable, startPosition, maxCount, isRemote, queryOptions);
        EntityCursor cursor = this.fromResult(browseResult);
        return cursor != null ?
                cursor
                : this.applyResultMetadata(browseResult, new StrictMediaLoader(this, browsable,
                browseResult.getItems(), browseResult.requireValue(), isRemote));
    }

    /**
     * Re-resolves one listing with the current Unix time in seconds and stores it through
     * insertRelation under its getLastModified value. On success it clears memoryCache and
     * notifies the browsable. Both failure and success messages are sent with
     * FeedbackBroadcastReceiver.sendError under the class-name tag. A resolve exception is
     * reported and then also produces the LOAD_FAILED message, because the result stays null.
     */
    public void updateItem(Browsable browsable, Listing listing) {
        final String tag = MediaLibraryProvider.class.getSimpleName();
        Listing refreshedListing = null;

        try {
            refreshedListing = this.resolveItem(listing,
                    true, (int) (System.currentTimeMillis() / 1000L));
        } catch (Exception e) {
            Logger2.error("a", e.toString());
            FeedbackBroadcastReceiver.sendError(getContext(), tag, e.toString());
        }

        if (refreshedListing == null) {
            FeedbackBroadcastReceiver.sendError(getContext(), tag, getContext().getString(R.string.LOAD_FAILED));
        } else {
            if (listing instanceof ExtendedListing) {
                if (this.database.insertRelation(this, (((ExtendedListing) listing).getLastModified()), refreshedListing, 0L) > 0L) {
                    this.memoryCache.clear();
                    this.notifyChange(browsable);
                    FeedbackBroadcastReceiver.sendError(getContext(), tag, getContext().getString(R.string.UPDATE_SUCCESS));
                } else {
                    FeedbackBroadcastReceiver.sendError(getContext(), tag, "Error updating local database");
                }
            } else {
                ContentApplication.assertFail();
            }
        }

    }

    /**
     * Inserts the listing under id at getStartPosition, then notifies the Timed found by the
     * returned row id. memoryCache is cleared even when no Timed is found.
     */
    public void updateItemId(long id, Listing listing) {
        long position = this.getStartPosition(listing);
        long newId = this.database.insertRelation(this, id, listing, position);
        this.memoryCache.clear();
        Timed timed = this.database.findByRowId(newId);
        if (timed != null) {
            this.notifyChange(timed);
        }

    }


    /**
     * Same as loadItemsResult, but it goes through loadItemsPage, so non-Timed browsables reach
     * the subclass's loadDefaultPage instead of an empty result.
     */
    public EntityCursor loadPagedItems(Browsable browsable, int startPosition, int maxCount, boolean isRemote,
                                       QueryOptions queryOptions) {
        BrowseResponse.BrowseResult browseResult = loadItemsPage(browsable, startPosition, maxCount, isRemote,
                queryOptions);
        EntityCursor cursor = this.fromResult(browseResult);
        return cursor != null ?
                cursor
                :
                this.applyResultMetadata(browseResult, new StrictMediaLoader(this, browsable, browseResult.getItems(), browseResult.requireValue(), isRemote));
    }

    public boolean hasSortOrder() {
        return false;
    }

    /**
     * Timed browsables are read from the local store through queryPaged. Everything else goes to
     * the subclass's loadDefaultPage.
     */
    public final BrowseResponse.BrowseResult loadItemsPage(Browsable browsable, int offset, int count, boolean remote,
                                                           QueryOptions options) {
        // A Timed browsable whose getCount() is 52 is read recursively here; loadPlaylistChildren
        // sets that flag.
        return browsable instanceof Timed ?
                this.loadPlaylistChildren((Timed) browsable, offset, count, remote, options)
                : this.loadDefaultPage(browsable, offset, count, remote, options);
    }

    /**
     * Returns the cached cursor for the browsable if there is one. Otherwise it loads a new one
     * through loadFromSource and caches it only when it has no error. forceRefresh empties both
     * memoryCache and cache first, so the lookup then always misses.
     */
    public EntityCursor loadCached(Browsable browsable, QueryOptions options) {
        if (options != null && options.forceRefresh) {
            if (DEBUG) {
                Logger2.info(TAG, "clearing cache");
            }

            this.memoryCache.clear();
            this.cache.clear();
        }

        // Two browsables equal in key, filter and container id share one cached cursor.
        String key = browsable.getKey() + ":" + browsable.getFilter() + ":" + browsable.getContainerId();
        EntityCursor cursor = (EntityCursor) this.memoryCache.get(key);

        if (cursor != null) {
            if (DEBUG) {
                Logger2.info(TAG, "Cache hit: " + browsable.getTitle());
            }

            // On a hit, a creation time already computed on the cached cursor's request is copied
            // onto the caller's Metadata2 browsable through setUpdated, when it is above 0.
            if ((browsable instanceof Metadata2)) {
                Browsable cachedRequest = cursor.getRequest();
                if ((cachedRequest instanceof Metadata2)) {
                    long lastUpdated = ((Metadata2) cachedRequest).getCreated();
                    if (lastUpdated > 0L) {
                        ((Metadata2) browsable).setUpdated(lastUpdated);
                    }
                }
            }

            return cursor;
        } else {
            if (DEBUG) {
                Logger2.info(TAG, "Cache miss: " + browsable.getTitle());
            }
            // Passes 0 and getPageSize() (20 by default) as the page-size and item-count
            // arguments, with folder set to false.
            EntityCursor result = this.loadFromSource(browsable, false, 0, this.getPageSize(), options);
            if (!result.hasError()) {
                this.memoryCache.put(key, result);
                this.updateDurationIfNeeded(browsable, result);
            }

            return result;
        }

    }

    /**
     * Goes through loadPage, so Timed browsables are read from the store without the recursive
     * flag. The rows are wrapped in a plain EntityCursor rather than a StrictMediaLoader.
     */
    public EntityCursor queryPage(Browsable browsable, int offset, int count, boolean remote, QueryOptions options) {
        BrowseResponse.BrowseResult loadResult = this.loadPage(browsable, offset, count, remote, options);
        EntityCursor cursor = this.fromResult(loadResult);
        if (cursor != null) {
            return cursor;
        }

        return this.applyResultMetadata(loadResult, new EntityCursor(this, browsable, loadResult.getItems(), loadResult.requireValue()));
    }

    /**
     * Factory for the cursor used on a cache miss; it passes every argument unchanged to
     * RequestCursor.createFromRequest.
     */
    public EntityCursor loadFromSource(Browsable owner, boolean folder, int pageSize, int maxItemCount,
                                       QueryOptions fullQuery) {
        return RequestCursor.createFromRequest(this, owner, folder, pageSize, maxItemCount, fullQuery);
    }

    /**
     * Same split as loadItemsPage, but Timed browsables go through queryResults and the rest go to
     * loadGenericPage.
     */
    public final BrowseResponse.BrowseResult loadPage(Browsable browsable, int offset, int count,
                                                      boolean remote, QueryOptions options) {
        // Timed browsables are read here without the recursive flag, unlike in loadItemsPage.
        return browsable instanceof Timed ?
                this.loadPlaylistPage((Timed) browsable, offset, count, remote, options)
                : this.loadGenericPage(browsable, offset, count, remote, options);
    }

    public void onItemAdded(final Listing item) {

    }

    /**
     * Default of 20 rows for the first load in loadCached.
     */
    public int getPageSize() {
        return 20;
    }

    /**
     * The cursor is built with a null browsable, so it belongs to no container. An error result
     * still becomes an error cursor.
     */
    public EntityCursor searchAlbums(Browsable browsable, String title, int offset, int count, boolean a5, QueryOptions options) {
        BrowseResponse.BrowseResult searchResult = this.queryAlbums(browsable, title, offset, count, a5, options);
        EntityCursor cursor = this.fromResult(searchResult);
        if (cursor != null) {
            return cursor;
        }

        return this.applyResultMetadata(searchResult, new EntityCursor(this, null, searchResult.getItems(), searchResult.requireValue()));
    }

    /**
     * Default batch size that applyResultMetadata sets on cursors.
     */
    public int getMaxSize() {
        return 50;
    }

    public String getOwnerKey() {
        return this.ownerKey;
    }

    public DeviceRecord getSource() {
        return this.source;
    }

    /**
     * Ignores offset and count, so every call returns the same combined result from searchAll.
     */
    public BrowseResponse.BrowseResult searchAllPaged(Browsable browsable, String title, int offset, int count) {
        return this.searchAll(browsable, title);
    }

    /**
     * Null by default. With null, addToDefaultPlaylist and removeItem do nothing and containsItem
     * returns false.
     */
    protected Timed getRootPlaylist() {
        return null;
    }

    public EntityCursor searchTracks(Browsable browsable, String title, int offset, int count, boolean a5, QueryOptions options) {
        BrowseResponse.BrowseResult searchResult = this.queryTracks(browsable, title, offset, count, a5, options);
        EntityCursor cursor = this.fromResult(searchResult);
        if (cursor != null) {
            return cursor;
        }

        return this.applyResultMetadata(searchResult, new EntityCursor(this, null, searchResult.getItems(), searchResult.requireValue()));
    }

    public SettingsConfig getHeader(Browsable browsable) {
        return null;
    }

    /**
     * Sends the 'ml_ba' broadcast with only the 'ml_etk' extra.
     */
    protected void dispatchAction(String title) {
        this.broadcastAction(title, null, null);
    }

    /**
     * Null by default, so insertAtTop returns at once for a renderer that does not supply one.
     */
    protected Timed getDefaultPlaylist() {
        return null;
    }

    /**
     * Sends a local 'ml_ba' broadcast with the title under 'ml_etk'. The extra named by category
     * is added only when both category and formatSpec are non-null.
     */
    protected void broadcastAction(String title, String category, String formatSpec) {
        Intent intent = new Intent("ml_ba");
        intent.putExtra("ml_etk", title);
        if (category != null && formatSpec != null) {
            intent.putExtra(category, formatSpec);
        }

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public ConcurrentHashMap getCache() {
        return this.cache;
    }

    public String getTypeName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Turning the provider off clears memoryCache. Only the current renderer reacts further, and
     * only on a change from off to on, when it posts RendererRegistry.onDeviceChanged with this
     * source to the main thread. Repeated calls with true, and any call with false, post nothing.
     */
    public void setEnabled(boolean value) {
        boolean prevState = this.enabled;
        this.enabled = value;
        if (!value) {
            this.clearCache();
        }

        if (RendererRegistry.getCurrentRenderer() != this) return;

        if (!prevState) {
            if (!value) return;

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    RendererRegistry.onDeviceChanged(MediaLibraryProvider.this.getSource());
                }
            });
        }

    }

    /**
     * Adds to the playlist returned by getRootPlaylist; when there is none, nothing happens.
     */
    public void addToDefaultPlaylist(Listing listing) {
        Timed rootPlaylist = this.getRootPlaylist();
        if (rootPlaylist == null) return;

        this.addItemTo(rootPlaylist, listing);
    }

    /**
     * Default position 0 for new entries; addItemTo and updateItemId use it.
     */
    protected long getStartPosition(Listing listing) {
        return 0L;
    }

    public List getTopItems(int count) {
        return this.database.listByType(this, count);
    }

    /**
     * Each value must be a Browsable. The new map is keyed by each item's key and keeps the source
     * map's order. Items sharing a key collapse into one entry that holds the last such item but
     * stays at the position of the first.
     */
    public LinkedHashMap toSelectionMap(LinkedHashMap sourceMap) {
        LinkedHashMap result = new LinkedHashMap(sourceMap.size());
        Iterator iterator = sourceMap.values().iterator();

        while (iterator.hasNext()) {
            Listing item = (Browsable) iterator.next();
            result.put(item.getKey(), new ContainerFilter.ChoiceItem(item.getKey(),
                    item.getTitle(), true, item));
        }

        return result;
    }

    /**
     * Stores the item at getStartPosition as a non-remote entry, with the current time in
     * milliseconds. memoryCache is cleared before notifying, so a reload through loadCached after
     * the notification misses the cache.
     */
    public void addItemTo(Timed timed, Listing item) {
        long startPosition = this.getStartPosition(item);
        TimeHolder extra = new TimeHolder();
        extra.time = System.currentTimeMillis();
        this.database.updateItem(this, timed, item, false, extra, startPosition);
        this.memoryCache.clear();
        this.notifyChange(timed);
    }

    /**
     * Default row cap that applyResultMetadata sets on cursors.
     */
    public int getMaxResultCount() {
        return 500;
    }

    /**
     * Unregistering under a filter with no registry does nothing, and a failure is caught and
     * trips an assertion. The registry is dropped once empty, so addObserver starts a new one next
     * time.
     */
    public void removeObserver(ContentObserver observer, Browsable browsable) {
        String filter = browsable.getFilter();
        ObservableRegistry observerList = (ObservableRegistry) this.observers.get(filter);
        if (observerList == null) {
            return;
        }

        try {
            observerList.unregisterObserver(observer);
        } catch (Exception e) {
            ContentApplication.assertFail();
        }

        if (!observerList.isEmpty()) return;

        this.observers.remove(filter);
    }

    public String getOwnerName() {
        return this.ownerName;
    }

    /**
     * Every item shares one TimeHolder stamped once at the start. Observers are notified once at
     * the end, and a browsable item walked page by page may also notify between its pages. An
     * IOException from one item stops the loop and skips the final clear and notification.
     */
    public void addItemsToPlaylist(Timed timed, List items, boolean resolveMetadata, boolean useShuffle) throws IOException {
        TimeHolder extra = new TimeHolder();
        extra.time = System.currentTimeMillis();

        Iterator iterator = items.iterator();

        while (iterator.hasNext()) {
            Listing item = (Listing) iterator.next();
            this.addItemsWithFlags(timed, item, resolveMetadata, extra, useShuffle);
        }

        this.memoryCache.clear();
        this.notifyChange(timed);
    }

    /**
     * Looks up a store playlist by the given flag value; appendDefaultItem passes 50.
     */
    protected Timed findPlaylist(int flag) {
        return this.database.findById(this, flag);
    }

    protected void appendDefaultItem(BrowseResponse.BrowseResult result) {
        this.appendPlaylistItem(result, 50);
    }

    /**
     * When the playlist exists, its row is appended and the total grows by one, for example from 7
     * to 8. Otherwise the result is left unchanged.
     */
    protected void appendPlaylistItem(BrowseResponse.BrowseResult targetResult, int playlistFlag) {
        Timed playlistItem = this.findPlaylist(playlistFlag);
        if (playlistItem != null) {
            targetResult.append(wrapItem(playlistItem), targetResult.requireValue() + 1);
        }
    }

    /**
     * Builds the top container from this provider's source, library id and owner name, with 1 as
     * the third argument.
     */
    public Browsable createRootItem() {
        return new ContainerItem(this.getSource(), this.getLibraryId(), 1, this.getOwnerName());
    }

    public boolean canReorder(Listing listing, Listing previousItem, int rowPosition) {
        return false;
    }

    /**
     * Timed and ExtendedListing listings are never selectable. Other listings are selectable
     * unless their getCount() is 10 or 12.
     */
    public boolean isSelectable(Listing listing) {
        if (this.isContainerOrTimed(listing)) {
            return false;
        } else {
            int flag = listing.getCount();
            return (flag != 10) && (flag != 12);
        }
    }

    /**
     * A Timed listing is playable unless its getCount() is 50. An ExtendedListing is always
     * playable, and any other listing never is.
     */
    public boolean isPlayable(Listing listing) {
        return (listing instanceof Timed) ?
                (listing.getCount() != 50)
                : (listing instanceof ExtendedListing);
    }

    public boolean canExport(Listing listing) {
        return false;
    }

    /**
     * Returns null by default, and resolveUriInPlace passes that null to withAuthorityIfHttp.
     */
    public String getImagePath(UriSpec image, SyncHolders.ObjectRef result) {
        return null;
    }

    public boolean isRemote() {
        return false;
    }

    public boolean isPlaylist(Listing listing) {
        return listing instanceof Timed;
    }

    public PlaybackOptions getItemMetadata(Listing listing) {
        return null;
    }

    public boolean canRemove(Listing listing) {
        return false;
    }


    /**
     * Returns the item unchanged by default, so refreshItemIfChanged, updateItem and
     * importPlaylist store the same listing again unless a subclass resolves it.
     */
    protected Listing resolveItem(Listing item, boolean verifyHttp, int timeoutMs) {
        return item;
    }

    public boolean isEmptyItem(Listing item) {
        return null == item;
    }

    /**
     * Accepts only a container whose getCount() is 50. The header's magic must equal the
     * container's parent as a string, or the import fails before anything is created. A new
     * playlist named after the file's container is created with 60 as the last argument, and each
     * entity is then added to it. Returns the number of entities read and the number resolved, in
     * that order.
     */
    public int[] importPlaylist(final Timed timed, InputStream stream) throws Exception {
        if (timed.getCount() != 50) {
            throw new Exception("ML[1562]");
        }

        int version = ContentApplication.getVersionCode();
        PlaylistReader reader = new PlaylistReader(version, stream);
        Header header = reader.readHeader();
        if (!TextUtils.equals(header.getMagic(), timed.getParent().toString())) {
            throw new Exception(this.getContext().getString(R.string.INVALID_PLAYLIST_FORMAT, header.getTag()));
        }

        String playlistName = reader.readContainer().getTitle();
        final Timed createdTimed = this.createPlaylist(timed, playlistName, null, 60);

        if (createdTimed == null) {
            throw new Exception("Error creating new playlist");
        }

        final SyncHolders.IntCounter addedItemCount = new SyncHolders.IntCounter(0);
        final SyncHolders.ObjectHolder firstUri = new SyncHolders.ObjectHolder();

        int totalItemCount = reader.readEntities(new PlaylistReader.EntityListener() {
            @Override
            public void onEntity(int itemIndex, Listing listingItem) {
                Listing resolvedItem = null;

                try {
                    // The entity's index is passed as resolveItem's third argument. A null result
                    // is reported through onItemSkipped, but the original entry is still added
                    // below. An exception is only logged, and the original entry is added as well.
                    resolvedItem = MediaLibraryProvider.this.resolveItem(listingItem, true, itemIndex);
                    if (null == resolvedItem) {
                        MediaLibraryProvider.this.onItemSkipped(timed, listingItem, itemIndex, false);
                    } else {
                        addedItemCount.incrementValue();
                    }
                } catch (Exception e) {
                    Logger2.error("a", e.toString());
                }

                if (resolvedItem != null) {
                    listingItem = resolvedItem;
                }
                MediaLibraryProvider.this.addItemTo(createdTimed, listingItem);

                // Picks the first art URI the same way cacheArtwork does; it becomes the new
                // playlist's image after all entities are read.
                if (firstUri.getValue() == null) {
                    UriSpec resolvedUri = BaseMediaItem.selectArtUri(listingItem, false);
                    if ((resolvedUri != null) &&
                            (!resolvedUri.isContentScheme() || NetworkUtils2.isAvailable(resolvedUri.getUri(), 1, 1))) {
                        firstUri.setValue(resolvedUri);
                    }
                }

            }
        });

        UriSpec imageUri = (UriSpec) firstUri.getValue();
        if (imageUri != null) {
            this.database.getItemTitle(createdTimed, imageUri);
        }

        return new int[]{totalItemCount, addedItemCount.getValue()};
    }

    /**
     * A message takes precedence over an error resource id. A null return means no error, and
     * callers then build a normal cursor from the rows.
     */
    protected EntityCursor fromResult(BrowseResponse.BrowseResult result) {

        if (result.getMessage() != null) {
            return new EntityCursor(result.getMessage());
        } else {
            if (result.getErrorResId() != 0) {
                return new EntityCursor(result.getErrorResId());
            }
        }

        return null;
    }

    public void onRefresh() {

    }

    /**
     * Clears only memoryCache; the cache map is left as it is.
     */
    public void clearCache() {
        this.memoryCache.clear();
    }

    /**
     * Empty hook; importPlaylist calls it for each entry that resolveItem rejects.
     */
    public void onItemSkipped(Browsable browsable, Listing item, int index, boolean isDone) {
    }

    /**
     * Returns the stored playlist, or null. Only when the playlist is stored are memoryCache
     * cleared and the parent's observers notified.
     */
    public Timed createPlaylist(Timed timed, String playlistName, UriSpec imageUri, int maxCount) {
        Timed newPlaylist = this.database.insertItem(this, timed, playlistName, imageUri, maxCount);
        if (newPlaylist != null) {
            this.memoryCache.clear();
            this.notifyChange(timed);
        }

        return newPlaylist;
    }

    /**
     * False when there is no root playlist; otherwise the store decides.
     */
    public boolean containsItem(Listing item) {
        Timed rootPlaylist = this.getRootPlaylist();
        return rootPlaylist == null ?
                false
                : this.database.containsItem(rootPlaylist, item);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Without confirmation the items are deleted at once. With confirmation but a null activity,
     * nothing happens. Otherwise a dialog asks 'Delete N items?' for more than one item, or shows
     * the DELETE_TITLE string followed by '?' for one, and deletes only when the action is chosen.
     */
    public void requestDelete(androidx.fragment.app.FragmentActivity fragment,
                              final Browsable browsable, final List items, boolean confirm) {
        if (!confirm) {
            this.deleteItems(browsable, items);
            return;
        }

        if (fragment == null) {
            return;
        }

        final String title = fragment.getString(R.string.DELETE_TITLE);
        String message;
        if (items.size() > 1) {
            message = "Delete " + items.size() + " items?";
        } else {
            message = title + "?";
        }

        DialogHelper.showConfirm(fragment, null, message,
                fragment.getString(R.string.DELETE_ACTION), title,
                (dialog, which) -> deleteItems(browsable, items));
    }

    public boolean isSortable() {
        return false;
    }

    /**
     * Whether the provider has its own option in the main menu; none has by default.
     */
    public boolean isSupported(Listing listing) {
        return false;
    }

    /**
     * Removes the item from the root playlist, which clears memoryCache and notifies that
     * playlist, then sends the 'ml_et_fd' action broadcast.
     */
    public void removeItem(androidx.fragment.app.FragmentActivity fragment, Listing item) {
        Timed rootPlaylist = this.getRootPlaylist();
        if (rootPlaylist == null) {
            return;
        }

        removeFromPlaylist(rootPlaylist, item);
        dispatchAction("ml_et_fd");
    }

    public boolean isAutoRefresh() {
        return true;
    }

    protected void removeFromPlaylist(Timed playlist, Listing item) {
        database.removeItem(playlist, item);
        this.memoryCache.clear();
        notifyChange(playlist);
    }

    /**
     * Observers are found by filter string only. dispatchChange is sent with selfChange false and
     * no URI. Nothing happens when no observer is registered for that filter.
     */
    public void notifyChange(Browsable browsable) {
        String filter = browsable.getFilter();
        ObservableRegistry observerList = (ObservableRegistry) this.observers.get(filter);
        if (observerList == null) {
            return;
        }

        observerList.dispatchChange(false, null);
    }

    /**
     * searchAll calls it from offset 0 with a count of 5 and reads the total number of matches
     * from requireValue.
     */
    public abstract BrowseResponse.BrowseResult queryAlbums(Browsable browsable, String title, int offset, int count, boolean isRemote, QueryOptions options);

    public abstract BrowseResponse.BrowseResult queryArtists(Browsable browsable, String format,
                                                             int offset, int count, boolean isRemote, QueryOptions options);

    public abstract BrowseResponse.BrowseResult queryTracks(Browsable browsable, String title, int offset, int count, boolean isRemote, QueryOptions options);

    public abstract String getLibraryTitle();

    public abstract String getLibraryId();

    /**
     * Subclass loader for non-Timed browsables, reached through loadItemsPage and loadPagedItems.
     */
    public abstract BrowseResponse.BrowseResult loadDefaultPage(Browsable browsable, int offset, int count, boolean assertTrue, QueryOptions options);

    /**
     * Subclass loader for non-Timed browsables, reached through loadPage, queryPage and, when its
     * isRemote flag is true, iterateResults.
     */
    protected abstract BrowseResponse.BrowseResult loadGenericPage(Browsable browsable, int offset, int count, boolean isRemote, QueryOptions options);

    public abstract String getEmptyMessage();

    /**
     * Option holder passed through the loaders. Its fields are public and mutable, and
     * loadPlaylistChildren sets recursive on the caller's instance.
     */
    public static class QueryOptions {
        public boolean isDirty;
        public int offset;
        public boolean hidden;
        public int limit;
        public boolean remote;
        public boolean forceRefresh;
        public boolean topLevel;
        public Browsable container;
        public String sortKey;
        public PreferencesStore sortInfo;
        public String query;

        public QueryOptions() {
            super();
            // The row limit defaults to Integer.MAX_VALUE and the offset to -1; the other booleans
            // keep false.
            this.limit = 2147483647;
            this.hidden = false;
            this.isDirty = false;
            this.offset = -1;
        }

        public boolean allowEmpty;
        public boolean recursive;
        public SeededRandom filter;
    }
}
