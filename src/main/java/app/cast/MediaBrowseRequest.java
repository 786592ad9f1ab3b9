/*
 * Holds a browse result over a Browsable source from a MediaLibraryProvider, with loaded items
 * kept in a MediaQueueItemCache capped at 50 entries. A latch serialises loads: awaitLoad waits on
 * the running load's latch and then installs a new one, refresh releases it, and isLocal reports
 * whether one is held. setEnabled switches between normal and shuffled order. It either reorders
 * the cache in place or clears it and swaps the total between totalCount, previousTotal and
 * stashedTotal, so each mode keeps its own count.
 */
package app.cast;

import app.ads.ItemList;
import app.ContentApplication;
import app.media.Browsable;
import app.media.Timed;
import app.media3.MediaLibraryProvider;
import app.mediaqueue.MediaQueueItemCache;
import app.model.Container2;
import app.model.Item2;
import app.model.QueueItem;
import app.util.SeededRandom;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MediaBrowseRequest extends Item2 implements Container2 {
    private MediaLibraryProvider player;
    private Container2.Kind entityType;
    private MediaQueueItemCache selection;
    private SeededRandom cursor;
    private ItemList items;
    private CountDownLatch loadLatch;
    private boolean finished = false;
    /**
     * -1 means the total is not known yet; isFinished and isDirty both return false while it is
     * negative.
     */
    private int totalCount = -1;
    private int previousTotal = -1;
    private int stashedTotal = -1;
    private int loadedCount = 0;
    private boolean expanded = false;
    private Browsable source;
    private QueueItem playback;
    private int limit = -1;
    /**
     * Counter handed out by getPageSize and reset to 0 when setEnabled clears the cache.
     */
    private int offset = 0;

    public MediaBrowseRequest(MediaLibraryProvider player, Browsable source, String name,
                              Container2.Kind entityType) {
        super(name);
        this.player = player;
        this.source = source;
        this.entityType = entityType;
        selection = new MediaQueueItemCache();
        selection.setMaxSize(50);
    }

    @Override
    public boolean isLoading() {
        // Only an enabled, remote provider can report loading; in that case the source's
        // searchable flag decides.
        if (!player.isEnabled() || !player.isRemote()) {
            return false;
        } else {
            return source.isSearchable();
        }
    }

    @Override
    public boolean isRefreshable() {
        return finished;
    }

    @Override
    public int getMode() {
        return totalCount;
    }

    @Override
    public boolean hasMore() {
        return (source instanceof Timed);
    }

    @Override
    public int getPageSize() {
        // Returns the current value and then increments it: with offset 0 this returns 0 and
        // leaves 1.
        return (++offset - 1);
    }

    // Waits for the previous load to be released before starting a new one.
    @Override
    public synchronized void awaitLoad() throws InterruptedException {
        CountDownLatch latch = loadLatch;
        if (latch != null) {
            try {
                if (ContentApplication.assertionsEnabled()) {
                    // The wait is bounded; if it times out, the method goes on and installs a new
                    // latch over the old one. On interrupt the latch is dropped, so later callers
                    // do not block on it.
                    latch.await(30, TimeUnit.MINUTES);
                } else {
                    latch.await(30, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                loadLatch = null;
                throw e;
            }
        }
        loadLatch = new CountDownLatch(1);
    }

    @Override
    public void refresh() {
        CountDownLatch latch = loadLatch;
        if (latch == null) {
            ContentApplication.assertFail();
        } else {
            // The field is cleared before counting down, so a waiter woken in awaitLoad installs
            // its fresh latch after this write rather than having it wiped.
            loadLatch = null;
            latch.countDown();
        }
    }

    @Override
    public Browsable getPlaybackInfo() {
        return source;
    }

    @Override
    public MediaLibraryProvider getSource() {
        return player;
    }

    @Override
    public SeededRandom getSortOrder() {
        return cursor;
    }

    @Override
    public boolean isLocal() {
        return loadLatch != null;
    }

    @Override
    public ItemList getSearchRequest() {
        return items;
    }

    @Override
    public MediaQueueItemCache getFilter() {
        return selection;
    }

    @Override
    public int getIndex() {
        return limit;
    }

    public int getPreviousTotal() {
        return previousTotal;
    }

    public int getStashedTotal() {
        return stashedTotal;
    }

    @Override
    public int getTotalCount() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public Container2.Kind getParent() {
        return entityType;
    }

    @Override
    public QueueItem getCurrentItem() {
        return playback;
    }

    @Override
    public String getDescription() {
        return getName();
    }

    @Override
    public void setCurrentItem(QueueItem queueItem) {
        playback = queueItem;
    }

    public void setPreviousTotal(int totalCount) {
        previousTotal = totalCount;
    }

    @Override
    public void setPageSize(int pageSize) {
        loadedCount = pageSize;
    }

    @Override
    public boolean isFinished() {
        // Needs a known total: with total 0 it is finished at once, while with total 120 and 50
        // loaded it is not.
        return (totalCount >= 0) && (loadedCount >= totalCount);
    }

    @Override
    public int getSize() {
        return loadedCount;
    }

    @Override
    public void setShuffled(boolean shuffled) {
        finished = shuffled;
    }

    @Override
    public boolean isEnabled() {
        Container2.Kind kind = entityType;

        // Plain items never enable and child or search kinds always do; descendant tracks enable
        // for Timed sources, otherwise only while isLoading holds.
        switch (kind) {
            case ITEM:
                return false;
            case CHILD_ENTITIES:
                return true;
            case SEARCH_TRACKS:
            case SEARCH_ALBUMS:
            case SEARCH_ARTISTS:
                return true;
            case DESCENDENT_TRACKS:
                if (getPlaybackInfo() instanceof Timed) {
                    return true;
                } else {
                    return isLoading();
                }
            default:
                ContentApplication.assertFail();
                return false;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        boolean lastSelectable = expanded;

        // A mode change invalidates the sort cursor and the loaded count.
        if (enabled != expanded) {
            cursor = null;
            loadedCount = 0;
        }

        expanded = enabled;
        if (selection.isShuffled() != expanded) {
            // Reset instead of reordering when the cache does not hold the whole list, when
            // collapsing a complete cache, or always for Timed sources.
            if (!isDirty() || (!expanded && selection.isComplete()) || (getPlaybackInfo() instanceof Timed)) {
                // The loaded items can't be reordered in place, so the list is reset and totals are swapped.
                getFilter().clear2();
                // Totals are swapped per mode. Example: collapsed with total 10 and stashed -1,
                // expanding saves 10 as previous and makes the total -1; collapsing again stashes
                // the expanded total and restores 10.
                if (!isEnabled() || (getPlaybackInfo() instanceof Timed)) {
                    if (lastSelectable) {
                        ContentApplication.checkAssertion(!expanded);
                        stashedTotal = totalCount;
                        totalCount = previousTotal;
                    } else {
                        previousTotal = totalCount;
                        totalCount = stashedTotal;
                    }
                }
                selection.setShuffled(expanded);
                offset = 0;
            } else {
                if (enabled) {
                    // The cache holds the whole list here, so it is reordered in place; shuffle
                    // receives the current item.
                    selection.shuffle(playback);
                } else {
                    selection.sortByTrackNumber();
                }
                ContentApplication.checkAssertion(selection.isShuffled() == enabled);
            }
        }
        boolean isCinema = getPlaybackInfo() instanceof Timed;
        // Timed sources change kind with the mode, and are marked finished only when
        // collapsed.
        if (isCinema) {
            entityType = expanded ? Container2.Kind.DESCENDENT_TRACKS : Container2.Kind.CHILD_ENTITIES;
            finished = !expanded;
        }
    }

    @Override
    public boolean isSelectable() {
        return expanded;
    }

    @Override
    public void setIndex(int limit) {
        this.limit = limit;
    }

    @Override
    public boolean isDirty() {
        // True only for a known, unfinished total whose cache starts at offset 0 and holds exactly
        // that many items, e.g. total 30 with 30 cached from the start.
        if (getMode() < 0) {
            return false;
        } else if (isRefreshable()) {
            return false;
        } else {
            return (selection.getOffset() == 0) && (selection.getList().size() == getMode());
        }
    }

    @Override
    public void setSortOrder(SeededRandom seed) {
        cursor = seed;
    }

    @Override
    public void onDestroy() {
        // Only the cached items, search list and current item are released; totals, mode and
        // cursor remain.
        selection.clear2();
        items = null;
        playback = null;
    }

    public void setStartIndex(int startIndex) {
        int n = totalCount;
        // When a known total changes, the cursor is rebuilt if the new value exceeds its limit,
        // e.g. limit 10 and new total 25 give new SeededRandom(25); setting a total while it is
        // still -1 leaves the cursor alone.
        if (n > -1 && startIndex != n) {
            SeededRandom rand = cursor;
            if (rand != null && startIndex > rand.getLimit()) {
                cursor = new SeededRandom(startIndex);
            }
        }
        totalCount = startIndex;
    }

    public void setStashedTotal(int stashedTotal) {
        this.stashedTotal = stashedTotal;
    }

    @Override
    public void setSearchRequest(ItemList items) {
        // Both branches store the argument as given, so null clears the list.
        if (items != null) {
            this.items = items;
        } else {
            this.items = null;
        }
    }
}
