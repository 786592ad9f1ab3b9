/*
 * Stores local media containers and their entities through three DAOs that share one
 * DatabaseHelper: container rows, parent-to-child container link rows, and entity rows holding an
 * encoded Listing blob. rowToContainer turns container rows into LocalItem objects, and rowToItem
 * decodes entity blobs and wraps them by type, so callers only see Timed and Listing values. Each
 * link or entity row carries a long sort order within its parent. New entities take spaced values
 * from a caller-held TimeHolder, and moves pick a value between neighbours in adjustTimestamps,
 * shifting later rows when no gap is left. Browsing runs through queryResults, which either
 * returns one merged page or builds a page row by row in queryPaged.
 */
package privilor;

import com.evdelin.app.upnpcast.R;
import app.ContentApplication;
import app.error.BrowseResponse;
import app.database.BaseDao;
import app.database.DaoException;
import app.database.DatabaseHelper;
import app.database.RangedEntity;
import app.ads.TimeHolder;
import app.http.UriSpec;
import app.item.BaseItem;
import app.item.DelegatingItem;
import app.item.ItemWrapper;
import app.item.LocalItem;
import app.item.PlainReferencedItem;
import app.item.ReferencedItem;
import app.item.TypedReferencedItem;
import app.localdb.LocalContainerChildDao;
import app.localdb.LocalContainerDao;
import app.localdb.LocalEntityDao;
import app.media.Browsable;
import app.media.Collection2;
import app.media.ExtendedListing;
import app.media.Listing;
import app.media.Metadata2;
import app.media.Session;
import app.media.Timed;
import app.media.TrackInfo;
import app.media2.BaseMediaItem;
import app.media2.DeviceLookup;
import app.media3.MediaLibraryProvider;
import app.playlist.EntityDecoder;
import app.playlist.EntityEncoder;
import app.util.Logger2;
import app.util.SeededRandom;
import app.util.SyncHolders;
import paging.cursor.RowData;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Database-backed container store for local (on-device) media items. Handles container create/read,
 * track/container relationship management with timestamp-based ordering, paged and merged queries,
 * and metadata updates.
 */
public class LocalContainerStore implements MediaLibraryDao {
    private static final String tag = Logger2.forClass(LocalContainerStore.class);
    /**
     * Entity rows: each holds its parent id, a container flag, a sort order and the encoded
     * listing bytes written by buildItemRow.
     */
    private LocalEntityDao itemDao;
    private LocalContainerDao containerDao;
    /**
     * Link rows that place a child container under a parent; container ordering lives here rather
     * than in the container table.
     */
    private LocalContainerChildDao entryDao;

    public LocalContainerStore(DatabaseHelper dbHelper) {
        containerDao = new LocalContainerDao(dbHelper);
        itemDao = new LocalEntityDao(dbHelper);
        entryDao = new LocalContainerChildDao(dbHelper);
    }

    /**
     * Looks up this source device's container of the given type. At most one row is expected,
     * which is asserted, and the first row is converted. Returns null when there is no row, when
     * the device id doesn't parse, or when the query fails.
     */
    @Override
    public Timed findByType(MediaLibraryProvider mlps, int mediaType) {
        Timed result;
        try {
            List records = containerDao.queryByDeviceAndType(mlps.getSource().toString(), mediaType);
            if (records.size() > 0) {
                ContentApplication.checkAssertion(records.size() == 1);
                result = rowToContainer((LocalContainerDao.ContainerRecord) records.get(0));
            } else {
                result = null;
            }
            return result;
        } catch (DaoException e) {
            ContentApplication.assertFail();
            return null;
        }
    }

    /**
     * Writes targetTime as the new sort order of the link row with id re.getId(); adjustTimestamps
     * calls it to place a moved container.
     */
    private void removeEntry(RangedEntity re, long targetTime) {
        try {
            entryDao.updateSortOrder(re.getId(), targetTime);
        } catch (DaoException de) {
            ContentApplication.assertFail();
            Logger2.log(tag, de.toString());
        }
    }

    /**
     * Called only from adjustTimestamps with t0 set to next's sort order and t1 to the shift
     * delta, so rows under the parent from next onward are pushed up to open a gap.
     */
    private void updateRange(RangedEntity eh, long t0, long t1) {
        try {
            // A container's order lives in its link row within the parent, an item's in its
            // entity row; both start with the parent's id.
            if (eh instanceof LocalContainerChildDao.ChildRecord) {
                entryDao.shiftSortOrders(eh.getStart(), t0, t1);
            } else {
                itemDao.shiftSortOrders(eh.getStart(), t0, t1);
            }
        } catch (DaoException de) {
            ContentApplication.assertFail();
            Logger2.log(tag, de.toString());
        }
    }

    /**
     * Counts entity rows under the container id whose unique key equals item.getFilter(). Any
     * exception is logged and asserted, and the method then answers false.
     */
    @Override
    public boolean containsItem(Timed container, Listing item) {
        try {
            long count = itemDao.countByUniqueId(container.getDuration(), item.getFilter());
            if (count > 0) {
                return true;
            }
        } catch (Exception e) {
            Logger2.log(tag, "MLLSDS[523]: " + e.toString());
            ContentApplication.assertFailWithCause(e);
        }
        return false;
    }

    /**
     * Writes targetTime as the new sort order of the entity row with id re.getId(); used for moved
     * non-container entries.
     */
    private void removeItem(RangedEntity re, long targetTime) {
        try {
            itemDao.updateEntitySortOrder(re.getId(), targetTime);
        } catch (DaoException de) {
            ContentApplication.assertFail();
            Logger2.log(tag, de.toString());
        }
    }

    /**
     * Deletes the entity rows under the container id that match item.getFilter(). Failures are
     * only logged and asserted, so the caller cannot tell success from failure.
     */
    @Override
    public void removeItem(Timed container, Listing item) {
        try {
            itemDao.deleteByUniqueId(container.getDuration(), item.getFilter());
        } catch (Exception e) {
            Logger2.log(tag, "MLLSDS[535]: " + e.toString());
            ContentApplication.assertFailWithCause(e);
        }
    }

    /**
     * Passes null for both the container flag and the type, so neither restricts the entity query.
     */
    @Override
    public BrowseResponse.BrowseResult queryChildrenPage(MediaLibraryProvider mlps, Timed container, int offset, int limit,
                                                         boolean deep, MediaLibraryProvider.QueryOptions qo) {
        return queryResults(mlps, container, offset, limit, deep, qo, null, null);
    }

    /**
     * deep selects row-by-row assembly in queryPaged; otherwise one queryMerged call serves the
     * page. isContainer and mediaType are handed through to the entity queries. A DaoException
     * becomes an error result carrying its message instead of propagating.
     */
    BrowseResponse.BrowseResult queryResults(MediaLibraryProvider mlps, Timed container, int offset, int limit,
                                             boolean deep, MediaLibraryProvider.QueryOptions qo,
                                             Boolean isContainer, Integer mediaType) {
        try {
            if (deep)
                return queryPaged(mlps, container, offset, limit, qo, isContainer, mediaType);
            else
                return queryMerged(mlps, container, offset, limit, qo, isContainer, mediaType);
        } catch (DaoException e) {
            return new BrowseResponse.BrowseResult(e.getMessage());
        }
    }

    /**
     * Returns null when the stored device id doesn't parse, and every caller skips such rows. The
     * art URI is parsed only when non-empty, so an empty string yields no art.
     */
    private Timed rowToContainer(LocalContainerDao.ContainerRecord container) {
        DeviceLookup deviceLookup = DeviceLookup.parse(container.getDeviceId());
        if (deviceLookup == null) return null;

        LocalItem item = new LocalItem(container.getId(), deviceLookup, container.getEntityType(), container.getTitle());
        item.setArtSmallUri(!TextUtils.isEmpty(container.getArtUri()) ? UriSpec.parse(container.getArtUri()) : null);
        item.setExpanded(true);
        return item;
    }

    /**
     * Decodes the entity blob and picks a wrapper by the listing's runtime type. Metadata2 and
     * Collection2 are tested before the plain Browsable branch, so a listing matching both gets
     * the more specific wrapper. Unknown types assert and return null, and queryMerged skips null
     * results.
     */
    private ExtendedListing rowToItem(MediaLibraryProvider mlps, LocalEntityDao.EntityRecord entity) {
        Listing listing = EntityDecoder.decode(ByteBuffer.wrap(entity.getDataBytes()));
        BaseItem item;
        if (listing instanceof TrackInfo) {
            item = new ItemWrapper(entity.getId(), (TrackInfo) listing);
        } else if (listing instanceof Metadata2) {
            item = new TypedReferencedItem(entity.getId(), entity.getQuickMenuContentType(), (Browsable) listing);
        } else if (listing instanceof Collection2) {
            item = new PlainReferencedItem(entity.getId(), entity.getQuickMenuContentType(), (Browsable) listing);
        } else if (listing instanceof Browsable) {
            item = new ReferencedItem(entity.getId(), entity.getQuickMenuContentType(), (Browsable) listing);
        } else if (listing instanceof Session) {
            item = new DelegatingItem(entity.getId(), (Session) listing);
        } else {
            ContentApplication.assertFail();
            return null;
        }
        // The isContainer column written by buildItemRow must agree with whether the decoded
        // listing is Browsable.
        if (ContentApplication.assertionsEnabled()) {
            ContentApplication.checkAssertion((entity.isContainer() != 0) == (listing instanceof Browsable));
        }
        return item;
    }

    /**
     * Deletes rather than reads. A Timed listing removes its container row, keyed by
     * getDuration(), and an ExtendedListing removes its entity row, keyed by getLastModified().
     * Success returns an empty result. On failure it returns the cause's message when there is a
     * cause, otherwise the exception text.
     */
    @Override
    public BrowseResponse.BrowseResult getCursorForKey(Listing listing) {
        try {
            if (listing instanceof Timed) {
                containerDao.deleteById(((Timed) listing).getDuration());
            } else if (listing instanceof ExtendedListing) {
                itemDao.deleteById(((ExtendedListing) listing).getLastModified());
            } else {
                ContentApplication.assertFail();
            }
            return BrowseResponse.BrowseResult.empty();
        } catch (DaoException e) {
            if (e.getCause() != null) {
                return new BrowseResponse.BrowseResult(e.getCause().getMessage());
            } else {
                return new BrowseResponse.BrowseResult(e.toString());
            }
        }
    }

    /**
     * Stores the listing in column 0 of each non-null row through updateItem and sums the returned
     * counts. All calls share timeHolder, so successive rows get rising sort orders.
     */
    @Override
    public int updateRelation(MediaLibraryProvider mlps, Timed container, BrowseResponse.BrowseResult listings,
                              boolean isContainer, TimeHolder timeHolder) {
        RowData[] rows = listings.getItems();
        int result = 0;
        for (int i = 0; i < rows.length; i++) {
            RowData row = rows[i];
            if (row != null) {
                Listing item = (Listing) row.getObject(0);
                if (item != null) {
                    result += updateItem(mlps, container, item, isContainer, timeHolder, 0L);
                }
            }
        }
        return result;
    }

    /**
     * When isContainer is set, only TrackInfo entries are stored; any other entry returns 0 and
     * leaves the time untouched. The row's sort order is the current timeHolder value. An insert
     * failure is only asserted, and the method still returns 1.
     */
    @Override
    public int updateItem(MediaLibraryProvider mlps, Timed container, Listing entry, boolean isContainer,
                          TimeHolder timeHolder, long extraFlags) {
        if (isContainer && !(entry instanceof TrackInfo)) return 0;

        LocalEntityDao.EntityRecord entity = buildItemRow(mlps, container.getDuration(), entry, timeHolder.time, extraFlags);
        try {
            itemDao.insert(entity);
        } catch (DaoException e) {
            ContentApplication.assertFail();
        }
        // The step of 10 leaves gaps between consecutive entries, for example 1000, 1010 and 1020,
        // so a later move can land between two of them (1005).
        timeHolder.time += 10L;
        return 1;
    }

    /**
     * A timed container lists only its child container rows, and an untimed one lists only its
     * entity rows, because the two flags are opposites. from and size page only the entity query.
     * Every listing is loaded with the same loader before it is added.
     */
    BrowseResponse.BrowseResult queryMerged(MediaLibraryProvider mlps, Timed container, int from, int size,
                                            MediaLibraryProvider.QueryOptions qo, Boolean queryGroups,
                                            Integer entityType) throws DaoException {
        int total = 0;

        List<Listing> items = new ArrayList<>();
        boolean traverseRelations = container.isTimed();
        boolean traverseChildren = !container.isTimed();
        SyncHolders.ObjectRef loader = new SyncHolders.ObjectRef();
        // allowEmpty from the options is passed as the isParent argument of both queries; null
        // options give false.
        boolean isParent = (qo != null) && qo.allowEmpty;

        // Child containers are listed from the container table, entities from the entity table.
        if (traverseRelations) {
            List<LocalContainerDao.ContainerRecord> folders = containerDao.queryChildren(container.getDuration(), isParent);
            for (LocalContainerDao.ContainerRecord folder : folders) {
                Listing listing = rowToContainer(folder);
                if (listing != null) {
                    listing.load(mlps, loader);
                    items.add(listing);
                }
            }
            // The child container query is not paged, so its full list size counts toward total.
            total += items.size();
        }

        if (traverseChildren) {
            BaseDao.PageResult pr = itemDao.queryEntitiesSorted(container.getDuration(), from, size,
                    isParent, queryGroups, entityType);
            List<LocalEntityDao.EntityRecord> children = (List<LocalEntityDao.EntityRecord>) pr.getItems();
            for (LocalEntityDao.EntityRecord child : children) {
                Listing listing = rowToItem(mlps, child);
                if (listing != null) {
                    listing.load(mlps, loader);
                    items.add(listing);
                }
            }
            // pr.getCount() is the full match count, not the page length, so total covers all
            // matching entities even when size is 1.
            total += (int) pr.getCount();
        }
        return MediaLibraryProvider.createResult(total, items);
    }

    @Override
    public BrowseResponse.BrowseResult queryParentsPage(MediaLibraryProvider mlps, Timed container, int offset,
                                                        int limit, boolean deep, MediaLibraryProvider.QueryOptions qo) {
        // Restricts the entity query to non-container rows of type 102.
        return queryResults(mlps, container, offset, limit, deep, qo,
                Boolean.FALSE, 102);
    }

    @Override
    public Timed insertItem(MediaLibraryProvider mlps, Timed container, String title, UriSpec artUri, int entityType) {
        LocalContainerDao.ContainerRecord newContainer = new LocalContainerDao.ContainerRecord(
                0L, mlps.getSource().toString(), entityType, title,
                artUri == null ? null : artUri.serialize());
        SQLiteDatabase db = containerDao.getHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            containerDao.insert(newContainer);
            // The link points at newContainer.getId() read after the insert, so it relies on the
            // insert having set the new row id.
            LocalContainerChildDao.ChildRecord link = new LocalContainerChildDao.ChildRecord(
                    0L, container.getDuration(), newContainer.getId(), System.currentTimeMillis());
            entryDao.insert(link);
            db.setTransactionSuccessful();
            return rowToContainer(newContainer);
        } catch (DaoException e) {
            if (ContentApplication.assertionsEnabled()) {
                throw new Error(e);
            }
            Logger2.log("a", e.toString());
            return null;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getItemField(Timed container, String name) {
        try {
            containerDao.updateTitle(container.getDuration(), name);
            return null;
        } catch (DaoException de) {
            ContentApplication.assertFail();
            return de.getMessage();
        }
    }

    @Override
    public String getItemTitle(Timed container, UriSpec uriSpec) {
        try {
            containerDao.updateArtUri(container.getDuration(), uriSpec == null ? null : uriSpec.serialize());
            return null;
        } catch (DaoException de) {
            ContentApplication.assertFail();
            return de.getMessage();
        }
    }

    /**
     * The quick-menu content type starts at 1. For a searchable Browsable, it becomes the value of
     * a one-row page loaded from the provider, unless that load reports an error. The listing is
     * encoded together with the app version code and extraFlags. The row id is 0 and is left for
     * the insert.
     */
    private LocalEntityDao.EntityRecord buildItemRow(MediaLibraryProvider mlps, long parentId, Listing listing,
                                                     long tsMillis, long extraFlags) {
        boolean isContainer = listing instanceof Browsable;
        int quickMenuContentType = 1;
        if (isContainer) {
            Browsable browsable = (Browsable) listing;
            if (browsable.isSearchable()) {
                BrowseResponse.BrowseResult discovered = mlps.loadPage(browsable, 0, 1, false, null);
                if (!discovered.hasError()) {
                    quickMenuContentType = discovered.requireValue();
                }
            }
        }
        ByteBuffer data = EntityEncoder.encodeWithFlags(ContentApplication.getVersionCode(), listing, extraFlags);
        // Sizing by remaining() and then calling get copies exactly the bytes between the buffer's
        // position and limit, not its whole backing array.
        byte[] dataBytes = new byte[data.remaining()];
        data.get(dataBytes);
        return new LocalEntityDao.EntityRecord(
                0L, parentId, isContainer ? 1 : 0, listing.getCount(), listing.getFilter(),
                tsMillis, listing.getTitle(), listing.getSortKey(), quickMenuContentType, 1, dataBytes);
    }

    @Override
    public long insertRelation(MediaLibraryProvider mlps, long itemId, Listing newTrack, long extraFlags) {
        try {
            LocalEntityDao.EntityRecord existing = itemDao.findById(itemId);
            if (existing != null) {
                LocalEntityDao.EntityRecord replacement = buildItemRow(mlps, existing.getContainerId(),
                        newTrack, existing.getSortOrder(), extraFlags);
                replacement.setId(existing.getId());
                itemDao.deleteEntity(itemId, replacement);
                return replacement.getContainerId();
            } else {
                Logger2.log(tag, "MLLSDS:[319]");
            }
        } catch (DaoException e) {
            ContentApplication.assertFail();
        }
        return -1L;
    }

    /**
     * Picks child's new sort order from its neighbours. With both neighbours, it takes the sum of
     * their halves, which stays within long range where adding the two first could overflow; for
     * example, prev 1000 and next 1010 give 500+505=1005. With only next, it takes half of next's
     * order. With only prev, it takes the current time.
     */
    private void adjustTimestamps(RangedEntity child, RangedEntity prev, RangedEntity next, boolean isBrowsable) {
        long adjustedTs;
        if (prev == null) {
            if (next != null) {
                adjustedTs = next.getEnd() / 2L;
            } else {
                ContentApplication.assertFail();
                adjustedTs = 0L;
            }
        } else if (next == null) {
            adjustedTs = System.currentTimeMillis();
            // If the clock is not past prev, the value is bumped by 1024 and then checked again
            // against prev below.
            if (adjustedTs <= prev.getEnd()) {
                ContentApplication.assertFail();
                adjustedTs += 1024L;
            }
        } else {
            adjustedTs = (next.getEnd() / 2L) + (prev.getEnd() / 2L);
        }
        // Adjacent orders leave no midpoint. For example, prev 1000 and next 1001 give
        // 500+500=1000, which is not above prev, so the value becomes 1000+1024=2024.
        if (prev != null && adjustedTs <= prev.getEnd()) {
            adjustedTs = prev.getEnd() + 1024L;
        }
        // There is no room below next, so shiftSortOrders moves next and the rows after it up by a
        // gap of at least 2048. In the example above, 2024 against next 1001 gives delta
        // max(1023, 2048) = 2048.
        if (next != null && adjustedTs >= next.getEnd()) {
            long delta = Math.max(adjustedTs - next.getEnd(), 2048L);
            // With no prev, the new value is pulled under the shifted next. For example, next 0
            // gives 0, delta 2048 and a new value of 1024, while next moves to 2048.
            if (prev == null && adjustedTs < delta) {
                adjustedTs = delta / 2L;
            }
            updateRange(child, next.getEnd(), delta);
        }
        // Containers are reordered through their link row and entities through their entity row,
        // matching how updateRange chose which table to shift.
        if (isBrowsable) {
            removeEntry(child, adjustedTs);
        } else {
            removeItem(child, adjustedTs);
        }
    }

    @Override
    public void replaceRelations(Browsable parent, Listing moved, Listing before, Listing after) {
        try {
            boolean isPlay = moved instanceof Timed;
            RangedEntity next = null;
            if (isPlay) {
                if (!(parent instanceof Timed)) {
                    ContentApplication.assertFail();
                    return;
                }
                long parentId = ((Timed) parent).getDuration();
                // Link rows are found by the pair of parent id and child container id, so a
                // container that is not linked under this parent is left alone.
                LocalContainerChildDao.ChildRecord entryStart = entryDao.findByParentAndChild(parentId, ((Timed) moved).getDuration());
                if (entryStart == null) {
                    return;
                }
                LocalContainerChildDao.ChildRecord entryBefore;
                if (before instanceof Timed) {
                    entryBefore = entryDao.findByParentAndChild(parentId, ((Timed) before).getDuration());
                    if (entryBefore == null) {
                        Logger2.log(tag, "MLLSDS[584]");
                        return;
                    }
                } else {
                    if (before != null) {
                        ContentApplication.assertFail();
                        return;
                    }
                    entryBefore = null;
                }
                if (after instanceof Timed) {
                    next = entryDao.findByParentAndChild(parentId, ((Timed) after).getDuration());
                    if (next == null) {
                        Logger2.log(tag, "MLLSDS[584]");
                        return;
                    }
                } else if (after != null) {
                    ContentApplication.assertFail();
                    return;
                }
                adjustTimestamps(entryStart, entryBefore, next, true);
            } else if (moved instanceof ExtendedListing) {
                // Entity rows are looked up by id alone. Unlike the container branch, a before or
                // after of another type is treated as an open end instead of being rejected.
                LocalEntityDao.EntityRecord itemStart = itemDao.findById(((ExtendedListing) moved).getLastModified());
                if (itemStart == null) {
                    return;
                }
                LocalEntityDao.EntityRecord itemBefore;
                if (before instanceof ExtendedListing) {
                    itemBefore = itemDao.findById(((ExtendedListing) before).getLastModified());
                    if (itemBefore == null) {
                        Logger2.log(tag, "MLLSDS[584]");
                        return;
                    }
                } else {
                    itemBefore = null;
                }
                if (after instanceof ExtendedListing) {
                    next = itemDao.findById(((ExtendedListing) after).getLastModified());
                    if (next == null) {
                        Logger2.log(tag, "MLLSDS[584]");
                        return;
                    }
                }
                adjustTimestamps(itemStart, itemBefore, next, false);
            } else {
                ContentApplication.assertFail();
            }
        } catch (DaoException ex) {
        }
    }

    @Override
    public Timed findById(MediaLibraryProvider mlps, int mediaType) {
        String title;
        switch (mediaType) {
            case 50:
                title = mlps.getContext().getString(R.string.U);
                break;
            case 51:
                title = mlps.getContext().getString(R.string.G);
                break;
            case 52:
                title = mlps.getContext().getString(R.string.L);
                break;
            case 53:
                title = mlps.getContext().getString(R.string.Z);
                break;
            default:
                ContentApplication.assertFail();
                return null;
        }
        try {
            Timed container = findByType(mlps, mediaType);
            if (container != null) {
                if (container instanceof BaseMediaItem) {
                    ((BaseMediaItem) container).setTitle(title);
                }
                return container;
            }
            LocalContainerDao.ContainerRecord newContainer = new LocalContainerDao.ContainerRecord(
                    0L, mlps.getSource().toString(), mediaType, title, null);
            // The new row has no art URI. rowToContainer can still return null if the source id
            // does not parse.
            containerDao.insert(newContainer);
            return rowToContainer(newContainer);
        } catch (DaoException e) {
            ContentApplication.assertFail();
            return null;
        }
    }

    @Override
    public List listChildren(MediaLibraryProvider source, Timed container) {
        try {
            List<Timed> containers = new ArrayList<>();
            List<LocalContainerDao.ContainerRecord> found = containerDao.queryParents(container.getDuration());
            for (LocalContainerDao.ContainerRecord rec : found) {
                Timed converted = rowToContainer(rec);
                if (converted != null) {
                    containers.add(converted);
                }
            }
            return containers;
        } catch (DaoException de) {
            Logger2.logThrowable(tag, de, "Error getting parent local containers: ");
            ContentApplication.assertFail();
            return null;
        }
    }

    @Override
    public Timed findByRowId(long rowId) {
        try {
            LocalContainerDao.ContainerRecord record = containerDao.findById(rowId);
            if (record != null) return rowToContainer(record);
        } catch (DaoException de) {
            ContentApplication.assertFail();
        }
        return null;
    }

    @Override
    public BrowseResponse.BrowseResult queryItemsPage(MediaLibraryProvider mlps, Timed container,
                                                      int offset, int limit, boolean deep,
                                                      MediaLibraryProvider.QueryOptions qo) {
        // Restricts the entity query to container rows with no type filter.
        return queryResults(mlps, container, offset, limit, deep, qo, Boolean.TRUE, null);
    }

    /**
     * Assembles a page from single-row queryMerged calls. The row positions come from a
     * SeededRandom: the options' own if present, otherwise a new one seeded with total. The
     * generator is attached to the result with setTarget. Null options assert and return an empty
     * result.
     */
    private BrowseResponse.BrowseResult queryPaged(MediaLibraryProvider mlps, Timed container, int offset, int limit,
                                                    MediaLibraryProvider.QueryOptions qo, Boolean isContainer,
                                                    Integer entityType) throws DaoException {
        if (qo == null) {
            Logger2.log(tag, "Could not get QueryOptions, returning nothing");
            ContentApplication.assertFail();
            return BrowseResponse.BrowseResult.empty();
        }
        // A non-negative qo.offset is taken as the known total. A negative value triggers a count
        // of the matching entities.
        int total = qo.offset;
        if (total < 0) {
            total = (int) itemDao.countEntities(container.getDuration(), isContainer, entityType);
        }
        SeededRandom filter = qo.filter;
        if (filter == null && total > 0) {
            filter = new SeededRandom(total);
        }
        List<Listing> page = new ArrayList<>();
        // At most min(limit, total) rows are fetched. For example, limit 20 with 5 matching
        // entities makes 5 single-row queries, and a total of 0 makes none.
        int maxOffset = Math.min(limit, total);
        for (int i = 0; i < maxOffset; i++) {
            BrowseResponse.BrowseResult singleResult = queryMerged(mlps, container, filter == null ? offset + i : filter.next(), 1, qo,
                    isContainer, entityType);
            // Each single-row result reports the full entity count, so total can only stay the
            // same or grow from its starting value.
            total = Math.max(total, singleResult.requireValue());
            RowData[] rows = singleResult.getItems();
            for (RowData row : rows) {
                Listing item = (Listing) row.getObject(0);
                if (item != null) {
                    page.add(item);
                }
            }
        }
        BrowseResponse.BrowseResult result = MediaLibraryProvider.createResult(total, page);
        result.setTarget(filter);
        return result;
    }

    @Override
    public List listByType(MediaLibraryProvider mlps, int mediaType) {
        List<Timed> containers = new ArrayList<>();
        try {
            List<LocalContainerDao.ContainerRecord> found = containerDao.queryByDeviceAndType(
                    mlps.getSource().toString(), mediaType);
            for (LocalContainerDao.ContainerRecord rec : found) {
                Timed converted = rowToContainer(rec);
                if (converted != null) {
                    containers.add(converted);
                }
            }
        } catch (DaoException de) {
            ContentApplication.assertFail();
        }
        return containers;
    }
}
