/*
 * Declares a container of entries that is itself an entry, with a kind, a source, an optional
 * search request and a description. It is read page by page through a start index and page size,
 * with total count, hasMore, isLoading and isFinished reporting progress. A current item and index
 * track the position inside it, and a SeededRandom order and shuffle flag control ordering.
 * awaitLoad blocks the calling thread and can be interrupted.
 */
package app.model;

import app.ads.ItemList;
import app.media.Browsable;
import app.media3.MediaLibraryProvider;
import app.mediaqueue.MediaQueueItemCache;
import app.util.SeededRandom;

public interface Container2 extends Entry {

    enum Kind {
        CHILD_ENTITIES,
        DESCENDENT_TRACKS,
        ITEM,
        SEARCH_ALBUMS,
        SEARCH_ARTISTS,
        SEARCH_TRACKS,
    }

    int getMode();

    void setStartIndex(int startIndex);

    MediaQueueItemCache getFilter();

    void setSortOrder(SeededRandom rng);

    boolean isEnabled();

    void setEnabled(boolean playable);

    String getDescription();

    Browsable getPlaybackInfo();

    void setPageSize(int size);

    void awaitLoad() throws InterruptedException;

    int getTotalCount();

    boolean hasMore();

    void setCurrentItem(QueueItem item);

    void setIndex(int index);

    int getIndex();

    boolean isDirty();

    boolean isSelectable();

    boolean isLoading();

    void onDestroy();

    void setShuffled(boolean isShuffle);

    boolean isRefreshable();

    void refresh();

    int getPageSize();

    boolean isFinished();

    SeededRandom getSortOrder();

    MediaLibraryProvider getSource();

    Kind getParent();

    int getSize();

    QueueItem getCurrentItem();

    boolean isLocal();

    ItemList getSearchRequest();

    void setSearchRequest(ItemList request);
}
