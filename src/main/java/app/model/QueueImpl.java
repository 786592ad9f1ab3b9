/*
 * Keeps the queue as an ordered list plus an id-to-item map and a selected index, and guards them
 * with the object's monitor. Mutating methods stamp lastModified with the wall-clock time, and it
 * is volatile so getLastModified can be read without the lock. setSelectedItemIndex_NoSync keeps
 * the selection in range by clamping it to the last index, or resetting it to -1 when the queue is
 * empty. Most mutators finish by calling reselect to reapply that rule. The bulk append paths skip
 * ids already in the map, while addToStart, insertNext and append insert without checking.
 */
package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ContentApplication;
import app.media.TrackInfo;

public class QueueImpl implements Queue2 {
    /**
     * Play order; selectedIndex is a position in this list.
     */
    private final List<QueueItem> items = new ArrayList<QueueItem>();
    /**
     * Lets getItemById find an item in constant time and lets the bulk appends detect duplicate
     * ids; mutators update it alongside the list.
     */
    private final Map<Long, QueueItem> itemsById = new HashMap<Long, QueueItem>();
    /**
     * Volatile because getLastModified reads it without taking the monitor.
     */
    private volatile long lastModified;
    /**
     * -1 means nothing is selected.
     */
    private int selectedIndex = -1;

    /**
     * Records only the current wall-clock time as the moment of the last change.
     */
    private void markModified(String where) {
        lastModified = System.currentTimeMillis();
    }
    /**
     * Takes no lock itself; every caller is already a synchronized method. A negative index or an
     * empty queue gives -1, and it always marks a change. Otherwise the index is clamped to the
     * last position, for example 9 on a 5-item queue becomes 4. It marks a change only when the
     * stored value actually moves. Returns the index it stored.
     */
    private int setSelectedItemIndex_NoSync(int queueIndex) {
        if (items.size() > 0 && queueIndex >= 0) {
            int actualNewIndex = Math.min(queueIndex, getCount()-1);
            if (actualNewIndex != selectedIndex) {
                selectedIndex = actualNewIndex;
                markModified("setSelectedItemIndex_NoSync (2)");
            }
        } else {
            selectedIndex = -1;
            markModified("setSelectedItemIndex_NoSync (1)");
        }
        return selectedIndex;
    }
    /**
     * Re-clamps the current selection after the list changed, so an index that now points past the
     * end moves back to the last item.
     */
    private void reselect() {
        setSelectedItemIndex_NoSync(selectedIndex);
    }
    private void appendNewItems(List<? extends QueueItem> addItems) {
        addUniqueItems(items, addItems);
    }

    /**
     * appendTo is either the queue list or a subList view of it, so additions land in the queue
     * either way. The map is updated as the loop runs, so an id repeated inside addItems is added
     * only once. It marks a change whenever addItems is non-empty, even if every item was a
     * duplicate.
     */
    private void addUniqueItems(List<QueueItem> appendTo, List<? extends QueueItem> addItems) {
        for (QueueItem item : addItems) {
            if (!itemsById.containsKey(item.getId())) {
                itemsById.put(item.getId(), item);
                appendTo.add(item);
            }
        }
        if (addItems.size() > 0) {
            markModified("append_nosync");
        }
    }

    /**
     * The selection is captured before anything changes so it can be adjusted against the old
     * positions. For example, with A B C D and C selected (2), removing B selects 1, which is
     * still C. Removing C itself keeps 2, which now points at D. Removing D while it is selected
     * at 3 moves the selection to 2.
     */
    synchronized public final void removeByItemId(long itemId) {
        final int selected = selectedIndex;
        itemsById.remove(itemId);
        // indexOfItemId scans the list, not the map, so removing the map entry first does not hide
        // the position.
        final int removePosition = indexOfItemId(itemId);
        if (removePosition >= 0 && removePosition < items.size()) {
            items.remove(removePosition);
            if (selected == removePosition) {
                // Currently selected index removed
                if (items.size() <= 0) {
                    // No items
                    selectedIndex = -1;
                } else if (selected >= items.size()) {
                    // Off the end, use last position
                    selectedIndex = selected-1;
                } else {
                    // Leave selected position the same
                }
            } else {
                // The index is left unchanged when the removal is at or after the selection, or
                // when nothing is selected, because every position is at least -1.
                if (selected == 0 || removePosition >= selected) {
                    // Do nothing
                } else {
                    // Move selection back one position
                    selectedIndex = selected-1;
                }
            }
            if (selectedIndex < -1 || selectedIndex >= items.size()) {
                ContentApplication.assertFail();
                selectedIndex = -1;
            }
        }
        // This runs and marks a change even when the id was not in the list.
        reselect();
        markModified("removeByItemId");

    }

    /**
     * Linear scan by id. If nothing matches, the counter ends equal to the size, which is turned
     * into -1.
     */
    synchronized public final int indexOfItemId(long itemUniqueId) {
        int i = 0;
        for (QueueItem item : items) {
            if (item.getId() == itemUniqueId) {
                break;
            }
            ++i;
        }
        if (i >= items.size()) {
            i = -1;
        }
        return i;
    }

    /**
     * Builds a new list of each item's playback source, in queue order.
     */
    synchronized public final List<TrackInfo> getSnapshot() {
        List<TrackInfo> out = new ArrayList<TrackInfo>();
        for (QueueItem item : items) {
            out.add(item.getPlaybackSource());
        }
        return out;
    }

    /**
     * Shifts a non-negative selection by one so it still points at the same item. There is no
     * duplicate check; if the id already exists, the map then points at the new item.
     */
    synchronized public final void addToStart(QueueItem newItem) {
        items.add(0, newItem);
        itemsById.put(newItem.getId(), newItem);
        if (selectedIndex >= 0) {
            selectedIndex++;
        }
        markModified("addItemToStart");
    }

    synchronized public final void clear() {
        items.clear();
        itemsById.clear();
        selectedIndex = -1;
        markModified("clear");
    }

    synchronized public final void removeItem(QueueItem item) {
        removeByItemId(item.getId());
    }

    /**
     * Returns the first item whose stream info has its ranges set and whose window [position,
     * position + duration) contains the given position. Items without stream info are skipped.
     */
    synchronized public final QueueItem findByPosition(long playerStreamPosition) {
        final int size = items.size();
        for (int i = 0; i < size; i++) {
            QueueItem.StreamInfo streamInfo = items.get(i).getStreamInfo();
            if (streamInfo != null && streamInfo.hasDataRange() && streamInfo.containsPosition(playerStreamPosition)) {
                return items.get(i);
            }
        }
        return null;
    }

    /**
     * New items go after the selection, or one further when the selected item has stream info.
     * Then only the part from that point to the end is shuffled, so earlier items keep their
     * order. Example: 6 items with item 1 selected and carrying stream info give insertAt 3. New
     * items are appended through the view of positions 3 to 5, and that tail, old and new items
     * together, is shuffled. Collections.shuffle reorders the caller's list in place on the other
     * paths.
     */
    synchronized public final void addShuffled(List<QueueItem> append) {
        if (append.size() < 1) {
            return;
        }
        int insertAt = selectedIndex+1;
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            QueueItem selected = items.get(selectedIndex);
            if (selected != null) {
                if (selected.getStreamInfo() != null) {
                    // Skip one more position when the selected item has stream info
                    ++insertAt;
                }
            }
        }
        if (insertAt < 0) {
            ContentApplication.assertFail();
            Collections.shuffle(append);
            appendNewItems(append);
        } else if (insertAt >= items.size()) {
            Collections.shuffle(append);
            appendNewItems(append);
        } else {
            int end = items.size();
            // A subList view writes through, so both the additions and the shuffle change the
            // queue itself.
            List<QueueItem> uniques = items.subList(insertAt, end);
            addUniqueItems(uniques, append);
            Collections.shuffle(uniques);
        }
        reselect();
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    synchronized public final int getCount() {
        return items.size();
    }


    /**
     * Returns the index actually stored, which can differ from the argument after clamping.
     */
    synchronized  public final int selectIndex(int index) {
        return setSelectedItemIndex_NoSync(index);
    }

    /**
     * Selects the first item if there are items and nothing is selected, and clears the selection
     * on an empty queue.
     */
    synchronized public final void ensureSelection() {
        // Ensure something is selected
        if (items.size() < 1) {
            selectedIndex = -1;
            markModified("ensureSomethingIsSelected");
        } else if (selectedIndex < 0) {
            selectedIndex = 0;
            markModified("ensureSomethingIsSelected");
        }
        // Always re-apply the selection
        reselect();
    }

    /**
     * The parameter items shadows the field; this.items is the queue. addFirst is taken out of
     * both lists and the map, the remaining new items are appended without duplicates, and the
     * whole queue is shuffled, including items that were already there. Then addFirst is put at
     * position 0 and selected. Both remove calls match by equals.
     */
    synchronized public final void appendAndShuffle(List<QueueItem> items, QueueItem addFirst) {
        items.remove(addFirst);
        itemsById.remove(addFirst.getId());
        this.items.remove(addFirst);
        appendNewItems(items);
        Collections.shuffle(this.items);
        itemsById.put(addFirst.getId(), addFirst);
        this.items.add(0, addFirst);
        selectedIndex = 0;
        // The caller's list gets addFirst back at its end, not at its original position.
        items.add(addFirst); // Add the removed item back
        reselect();
        markModified("appendAndShuffle");
    }

    synchronized public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Returns null when nothing is selected.
     */
    synchronized public final QueueItem getSelectedItem() {
        return getItemAt(selectedIndex);
    }

    synchronized public final QueueItem findByTag(String tag) {
        if (tag == null || tag.isEmpty()) {
            return null;
        }
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (tag.equals(items.get(i).getTag())) {
                return items.get(i);
            }
        }
        return null;
    }

    synchronized public final QueueItem getItemById(long id) {
        return itemsById.get(id);
    }


    /**
     * Returns null and leaves the selection unchanged if the id is not in the list. It marks a
     * change only when the selection actually moves.
     */
    synchronized public final QueueItem selectByItemId(long audioTrackUniqueId) {
        int newIndex = indexOfItemId(audioTrackUniqueId);
        if (newIndex >= 0) {
            QueueItem item = getItemAt(newIndex);
            if (item != null) {
                if (selectedIndex != newIndex) {
                    selectedIndex = newIndex;
                    markModified("selectByQueueAudioTrackId");
                }
                return item;
            }
        }
        return null;
    }

    synchronized public final QueueItem getItemAt(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }


    /**
     * Inserts right after the selection, for example at 3 when item 2 is selected. With nothing
     * selected, addAt is 0, and the new item becomes the selection. No duplicate check is done.
     */
    synchronized public final void insertNext(QueueItem queueAudioTrack) {
        int addAt = selectedIndex + 1;
        if (addAt < 0 || addAt > items.size()) {
            ContentApplication.assertFail();
            addAt = 0;
        }
        itemsById.put(queueAudioTrack.getId(), queueAudioTrack);
        this.items.add(addAt, queueAudioTrack);
        if (selectedIndex < 0) {
            selectedIndex = 0;
            reselect();
        }
        markModified("insertNext");
    }

    /**
     * Items are found with equals. The target index refers to positions after the item has been
     * removed: with A B C D, moving A to 2 gives B C A D. The current item is remembered and
     * reselected by id afterwards, so the selection follows that item rather than staying at its
     * old index.
     */
    synchronized public final void moveItem(QueueItem item, int targetQueueIndex) {
        QueueItem curQueueItem = null;
        int index = items.indexOf(item);
        if (index >= 0) {
            if (targetQueueIndex == index) {
                return;
            }
            curQueueItem = getCurrentItem();
            items.remove(index);
            if (targetQueueIndex >= 0 && targetQueueIndex <= items.size()) {
                items.add(targetQueueIndex, item);
            } else {
                ContentApplication.assertFail();
            }
            if (curQueueItem != null) {
                setSelectedItemIndex_NoSync(indexOfItemId(curQueueItem.getId()));
            }
            markModified("move");
        } else {
            ContentApplication.assertFail();
        }

    }

    synchronized public final QueueItem getCurrentItem() {
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            return items.get(selectedIndex);
        }
        return null;
    }



    /**
     * targetQueueSize is used as the maximum number of items to remove from the front. Removal
     * stops once the selection reaches 0, so the selected item is never removed. Each removal
     * shifts the selection back by one through removeByItemId. Example: with the selection at 3
     * and a limit of 5, three items are removed and the selection becomes 0.
     */
    synchronized public final void trimStart(int targetQueueSize) {
        int removed = 0;
        while (targetQueueSize-- > 0 && getSelectedIndex() > 0 && getCount() > 0) {
            QueueItem topItem = getItemAt(0);
            if (topItem != null) {
                removeItem(topItem);
                removed++;
            }
        }
        if (removed > 0) {
            markModified("safeTrimItemsFromStartOfQueue");
        }
    }

    /**
     * An empty list returns without marking a change.
     */
    synchronized public final void appendAll(List<? extends QueueItem> items) {
        if (items.size() < 1) {
            return;
        }
        appendNewItems(items);
    }

    /**
     * Unlike appendAll, this does no duplicate check and leaves the selection unchanged.
     */
    synchronized public final void append(QueueItem item) {
        items.add(item);
        itemsById.put(item.getId(), item);
        markModified("append");
    }

    /**
     * Returns the first item whose referer equals the argument. A null or empty referer matches
     * nothing.
     */
    synchronized public final QueueItem findByReferer(String referer) {
        if (referer == null || referer.isEmpty()) {
            return null;
        }
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (referer.equals(items.get(i).getReferer())) {
                return items.get(i);
            }
        }
        return null;
    }

    /**
     * Returns a copy, so callers can iterate it without holding the lock.
     */
    synchronized public final List<QueueItem> getItems() {
        List<QueueItem> copy = new ArrayList<QueueItem>(items.size());
        copy.addAll(items);
        return copy;
    }

}
