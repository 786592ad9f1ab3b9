/*
 * Declares an ordered playback queue of QueueItem objects with one selected position, which is -1
 * when nothing is selected. Items are found by id, tag, referer or stream position. Items can be
 * added at the start, after the selection or at the end, moved, trimmed or shuffled in.
 * getLastModified lets callers notice changes by comparing timestamps instead of diffing the
 * items.
 */
package app.model;

import java.util.List;

import app.media.TrackInfo;

public interface Queue2 {
    long getLastModified();

    int getCount();

    int indexOfItemId(long itemUniqueId);

    List<TrackInfo> getSnapshot();

    void clear();

    void addToStart(QueueItem item);

    void removeItem(QueueItem item);

    QueueItem findByPosition(long position);

    void addShuffled(List<QueueItem> items);

    int selectIndex(int queueItemIndex);


    void ensureSelection();

    void appendAndShuffle(List<QueueItem> items, QueueItem addFirst);

    int getSelectedIndex();

    QueueItem getSelectedItem();

    QueueItem findByTag(String selectedTag);

    QueueItem getItemById(long id);

    QueueItem selectByItemId(long audioTrackId);

    QueueItem getItemAt(int position);

    void insertNext(QueueItem item);

    void moveItem(QueueItem item, int targetQueueIndex);

    void trimStart(int targetQueueSize);

    void appendAll(List<? extends QueueItem> items);

    void append(QueueItem item);

    QueueItem findByReferer(String redirectedReferer);

    List<QueueItem> getItems();
}
