/*
 * Base for local media browsers that page listings out of a MediaLibraryProvider.
 * buildBrowseResult sizes a batch, has the subclass's fillItems load it, and wraps the items in a
 * BrowseResult with a next index and a finished flag. For audio-only browsing with options, it
 * instead picks random track indices from a SeededRandom seeded with the track count, and the
 * subclass fills those slots.
 */
package media.browse;

import android.net.Uri;

import app.ContentApplication;
import app.error.BrowseResponse;
import app.http.UriSpec;
import app.http.MimeType;
import app.media.Browsable;
import app.media.DeviceRecord;
import app.media.Listing;
import app.media2.LocalMediaItem;
import app.media2.ParentMediaItem;
import app.media3.MediaLibraryProvider;
import app.util.Logger2;
import app.util.SeededRandom;
import app.util.SyncHolders;
import media.library.MediaStoreProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractMediaBrowser extends MediaLibraryProvider {
    private static final String logTag = Logger2.tag(AbstractMediaBrowser.class);

    /**
     * Raw comparator that casts both arguments to Listing, so the list must hold only Listings;
     * items of the same kind are ordered by title with the case-sensitive String.compareTo.
     */
    protected static Comparator itemComparator = new Comparator() {
        public int compareItems(Listing o, Listing t1) {
            // put all Browsables first
            if (o instanceof Browsable == t1 instanceof Browsable) {
                return o.getTitle().compareTo(t1.getTitle());
            }
            // Example: o is Browsable and t1 is not, so Boolean.compare(false, true) is -1 and o
            // sorts first.
            return Boolean.compare(t1 instanceof Browsable, o instanceof Browsable);
        }

        @Override
        public int compare(Object o, Object t1) {
            return compareItems((Listing) o, (Listing) t1);
        }
    };

    public AbstractMediaBrowser(DeviceRecord service, String friendlyName, String network) {
        super(service, friendlyName, network);
    }

    @Override
    public BrowseResponse.BrowseResult queryAlbums(
            Browsable parentContainer, String criteria,
            int index, int requested, boolean audioOnly, MediaLibraryProvider.QueryOptions options) {
        // Each of these three queries reports a failure through assertFail and returns an empty
        // result.
        ContentApplication.assertFail();
        return BrowseResponse.BrowseResult.empty();
    }

    @Override
    public BrowseResponse.BrowseResult queryArtists(
            Browsable parentContainer, String criteria,
            int index, int requested, boolean audioOnly, MediaLibraryProvider.QueryOptions options) {
        ContentApplication.assertFail();
        return BrowseResponse.BrowseResult.empty();
    }

    @Override
    public BrowseResponse.BrowseResult queryTracks(
            Browsable parentContainer, String criteria,
            int index, int requested, boolean audioOnly, MediaLibraryProvider.QueryOptions options) {
        ContentApplication.assertFail();
        return BrowseResponse.BrowseResult.empty();
    }

    @Override
    public String getLibraryTitle() {
        return null;
    }

    protected String guessMimeType(Uri uri) {
        String mimeType = MimeType.getMimeTypeFromPath(uri.toString());
        if (null == mimeType) {
            mimeType = "application/octet-stream";
        } else if ("audio/mp4".equals(mimeType)) {
            // audio/mp4 is reported as video/mp4
            mimeType = "video/mp4";
        }
        return mimeType;
    }

    protected BrowseResponse.BrowseResult buildBrowseResult(
            Browsable parentContainer,
            int startingIndex,
            int requestedBatchSize,
            boolean audioOnly,
            MediaLibraryProvider.QueryOptions opts,
            boolean networkAccess,
            boolean leafScreen) {
        int requested;
        // The requestedBatchSize argument is not used: the batch is 250 items when browsing over
        // the network and 2000 otherwise.
        if (networkAccess) {
            requested = 250;
        } else {
            requested = 2000;
        }

        SeededRandom xincrol = opts == null ? null : opts.filter;
        Map<Integer, Listing> indexedItems = null;
        int offset = startingIndex;
        if (audioOnly) {
            if (opts != null) {
                Logger2.debug(logTag, "  opts.mNumAvailableItems=" + opts.offset);
                // Here opts.offset holds the total audio track count; a negative value means it
                // has not been counted yet, and the count is then stored back into the caller's
                // opts.
                if (opts.offset < 0) {
                    opts.offset = countAudioTracks(parentContainer.getKey());
                    Logger2.debug(logTag, "  getAudioTrackCount()=" + opts.offset);
                }
                if (opts.offset > 0) {
                    int totalEntries = opts.offset;
                    if (null == xincrol) {
                        xincrol = new SeededRandom(totalEntries);
                    }
                    indexedItems = new LinkedHashMap<>(requested);
                    // Example: with 300 tracks, start 100 and network access, min(250, 200) gives
                    // 200 random picks, and fillItems reads from position 0.
                    int safe = Math.min(requested, opts.offset - startingIndex);
                    requested = safe;
                    offset = 0; // random access starts at 0
                    for (int i = 0; i < safe; i++) {
                        int idx = xincrol.next();
                        Logger2.debug(logTag, "  xincrol.next()=" + idx);
                        // Each pick becomes a map key with a null value for fillItems to fill; a
                        // repeated index merges into one entry, so fewer than safe slots may
                        // remain.
                        indexedItems.put(idx, null);
                    }
                }
            } else {
                // If assertFail returns, the fill runs in order from startingIndex without the
                // extra lookahead item.
                ContentApplication.assertFail();
            }
        } else {
            // one extra item tells whether more items follow
            requested++;
        }
        List<Listing> items = new ArrayList<>(leafScreen ? 100 : 50);
        fillItems(items, parentContainer, offset, requested, opts,
                networkAccess, leafScreen, 0,
                new SyncHolders.IntCounter(0),
                new SyncHolders.IntCounter(0), indexedItems);

        // replace with the randomly picked items
        if (indexedItems != null) {
            items.clear();
            // LinkedHashMap keeps the pick order, so the items stay in random order, and any slot
            // fillItems left empty is added as null.
            items.addAll(indexedItems.values());
        }

        int browseResultsIndex;
        boolean finished;
        // Non-audio browsing, missing options or an uncounted total take their index from the
        // fetched count; counted audio browsing, including a count of zero, reports the total
        // track count with finished false.
        if (!audioOnly || opts == null || opts.offset < 0) {
            if (items.size() >= requested) {
                finished = true;
                if (!audioOnly && items.size() > 1) {
                    items.remove(items.size() - 1);
                    requested--;
                }
                // Example: offset 0 with network access asks for 251 items; if 251 arrive, the
                // extra one is dropped, requested becomes 250, the index is 251 and finished is
                // true.
                browseResultsIndex = offset + requested + 1;
            } else {
                browseResultsIndex = offset + items.size();
                finished = false;
            }
        } else {
            browseResultsIndex = opts.offset;
            finished = false;
        }

        if (!audioOnly) {
            Collections.sort(items, itemComparator);
        }

        BrowseResponse.BrowseResult browseResult = createResult(browseResultsIndex, items);
        browseResult.setIndex(browseResultsIndex);
        browseResult.setFinished(finished);
        // The generator attached here is either the one from opts.filter or the one created above;
        // it is null when opts is null, or when none was supplied and no picks were made.
        browseResult.setTarget(xincrol);
        return browseResult;
    }

    abstract protected void fillItems(
            List<Listing> items,
            Browsable parentContainer,
            int startingIndex,
            int requestedBatchSize,
            MediaLibraryProvider.QueryOptions opts,
            boolean networkAccess,
            boolean leafScreen,
            int maxCap,
            SyncHolders.IntCounter limit,
            SyncHolders.IntCounter cursor,
            Map<Integer, Listing> indexedItems);

    /**
     * Called with the parent container's key only when opts.offset is negative; the result becomes
     * the total for random picks, and zero or less skips picking.
     */
    abstract protected int countAudioTracks(String key);

    @Override
    public String getLibraryId() {
        return getSource().getName();
    }

    protected ParentMediaItem createMediaItem(
            String itemId,
            String title,
            String subtitle,
            CopyOnWriteArrayList libraryItems,
            String mimeType) {
        // 104, 105 and 106 are the item kinds for video, image and other media
        LocalMediaItem item;
        // Video is checked before image; a type that is none of audio, video or image gets the
        // generic kind, and audio uses the constructor with no kind.
        if (MimeType.isAudio(mimeType)) {
            item = new LocalMediaItem(getSource(), itemId, title);
        } else if (MimeType.isVideo(mimeType)) {
            item = new LocalMediaItem(getSource(), itemId, 104, title);
        } else if (MimeType.isImage(mimeType)) {
            item = new LocalMediaItem(getSource(), itemId, 105, title);
        } else {
            item = new LocalMediaItem(getSource(), itemId, 106, title);
        }
        item.setSubtitle(subtitle);
        item.setChildren(libraryItems);
        return item;
    }

    protected String getItemTitle(Browsable item) {
        return item.getTitle();
    }


    @Override
    public String getImagePath(UriSpec spec, SyncHolders.ObjectRef objRef) {
        // Returns the same proxy URL whatever spec is passed, and does not touch objRef.
        return MediaStoreProvider.getProxyUrl();
    }

    @Override
    public boolean isRemote() {
        // Local libraries report as not remote, with no empty-state message and no item treated as
        // empty.
        return false;
    }

    @Override
    public String getEmptyMessage() {
        return null;
    }

    @Override
    public boolean isEmptyItem(Listing item) {
        return false;
    }
}
