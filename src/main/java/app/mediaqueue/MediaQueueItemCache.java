/*
 * Holds a contiguous window of a container's child rows, starting at absolute position mOffset, so
 * that paged fetches can be reused. A caller asks fetchRange which part of a requested page is
 * missing, fetches that part, passes the rows to onFetched, and then reads the page back with
 * getItems. Every method here that changes mItems, except reset, locks on it. mShuffle ties the
 * window to one ordering, and fetchRange empties the window when it is asked for the other
 * ordering.
 */
package app.mediaqueue;

import app.ContentApplication;
import app.ads.ItemList;
import app.model.Entry;
import app.util.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaQueueItemCache {
  private int mOffset = 0;
  /**
   * Row i sits at absolute position mOffset + i; the list also serves as the lock for every
   * synchronized block.
   */
  private final List mItems = new ArrayList();
  private boolean mShuffle = false;
  /**
   * fetchRange trims only once the list has grown past this size, so the list can exceed it.
   */
  private int mMaxSize = Integer.MAX_VALUE;
  private boolean mComplete = false;

  public static class FetchRange {
    public int count;
    public int start;
    public boolean shuffled;

    public FetchRange(int start, int count, boolean shuffled) {
      this.count = count;
      this.start = start;
      this.shuffled = shuffled;
    }
  }

  public void onFetched(FetchRange fetchRange, List list) {
    if (fetchRange.shuffled != this.mShuffle) {
      ContentApplication.assertFail();
      load(list, fetchRange.start, fetchRange.shuffled);
    }
    synchronized (this.mItems) {
      // Appends only when the page starts exactly where the window ends; for example, mOffset 10
      // with 5 rows accepts start 15. Any other start replaces the window through load.
      if (fetchRange.start == this.mOffset + this.mItems.size()) {
        this.mItems.addAll(list);
        this.mComplete = fetchRange.shuffled;
        return;
      }
    }
    ContentApplication.checkAssertion(this.mItems.isEmpty());
    load(list, fetchRange.start, fetchRange.shuffled);
  }

  public void clear2() {
    synchronized (this.mItems) {
      reset();
    }
  }

  /**
   * Takes no lock itself; fetchRange and load call it while holding the mItems lock, and clear2
   * takes the lock first.
   */
  public void reset() {
    this.mItems.clear();
    this.mOffset = 0;
  }

  public ItemList getItems(int offset, int limit, boolean shuffled) {
    synchronized (this.mItems) {
      if (shuffled != this.mShuffle) {
        ContentApplication.assertFail();
      }
      // With mOffset 20 and 30 rows, offset 25 maps to index 5, while offsets below 20 or from 50
      // on return an empty list.
      int index = offset - this.mOffset;
      if (index < 0 || index >= this.mItems.size()) {
        if (ContentApplication.assertionsEnabled()) {
          Logger2.warn("MediaQueueItemCache", "get(): offset=" + offset + ", limit=" + limit + ", isShuffled=" + shuffled + ", mOffset=" + this.mOffset + ", mEntities.size()=" + this.mItems.size());
          ContentApplication.setUserId("MediaQueueItemCache error: see log");
        }
        return new ItemList();
      }
      int end = index + limit;
      if (end > this.mItems.size()) {
        end = this.mItems.size();
      }
      if (index > end) {
        if (ContentApplication.assertionsEnabled()) {
          Logger2.warn("MediaQueueItemCache", "get2(): offset=" + offset + ", limit=" + limit + ", isShuffled=" + shuffled + ", mOffset=" + this.mOffset + ", mEntities.size()=" + this.mItems.size());
          ContentApplication.setUserId("MediaQueueItemCache error: see log");
        }
        return new ItemList();
      }
      return new ItemList(this.mItems.subList(index, end));
    }
  }

  /**
   * Returns the live list, not a copy.
   */
  public List getList() {
    return this.mItems;
  }

  public int getMaxSize() {
    return this.mMaxSize;
  }

  public int getOffset() {
    return this.mOffset;
  }

  public boolean isComplete() {
    return this.mComplete;
  }

  public boolean isShuffled() {
    return this.mShuffle;
  }

  public FetchRange fetchRange(int offset, int limit, boolean shuffled) {
    synchronized (this.mItems) {
      if (shuffled != this.mShuffle) {
        ContentApplication.assertFail();
        reset();
        this.mShuffle = shuffled;
      }
      if (offset >= 0 && limit >= 0 && limit != 0) {
        // A request that starts before the window, or beyond its end with a gap, cannot be joined
        // to the cached rows, so the window empties and restarts at 0.
        if (offset < this.mOffset) {
          reset();
        }
        if (offset > this.mOffset + this.mItems.size()) {
          reset();
        }
        // The fetch starts at the later of the requested offset and the window end: window 10..14
        // with offset 12 and limit 10 gives start 15 and count 7.
        int iMax = Math.max(offset, this.mOffset + this.mItems.size());
        int count = Math.max(0, (limit + offset) - iMax);
        // Once the cache has grown beyond its maximum size, drop the items before the requested offset
        if (count > 0 && offset > 0 && offset > this.mOffset && this.mItems.size() > this.mMaxSize) {
          // For example, mOffset 0, 120 rows, max 100, offset 110 and limit 20 give count 10; rows
          // 0..109 are dropped and mOffset becomes 110, so the returned start 120 still equals the
          // window end.
          int dropCount = offset - this.mOffset;
          if (dropCount <= this.mItems.size() && dropCount >= 0) {
            this.mItems.subList(0, dropCount).clear();
            this.mOffset = offset;
          } else {
            ContentApplication.assertFail();
          }
        }
        return new FetchRange(iMax, count, shuffled);
      }
      ContentApplication.checkAssertion(offset >= 0 && limit >= 0);
      return new FetchRange(0, 0, shuffled);
    }
  }

  public void load(List list, int offset, boolean shuffled) {
    synchronized (this.mItems) {
      reset();
      this.mItems.addAll(list);
      this.mOffset = offset;
      this.mShuffle = shuffled;
      this.mComplete = shuffled;
    }
  }

  public void setMaxSize(int maxSize) {
    this.mMaxSize = maxSize;
  }

  public void setShuffled(boolean shuffled) {
    this.mShuffle = shuffled;
  }

  public void shuffle(Entry entity) {
    synchronized (this.mItems) {
      Collections.shuffle(this.mItems);
      // The given entity, if it is cached, is moved to the front after shuffling.
      if (entity != null && this.mItems.remove(entity)) {
        this.mItems.add(0, entity);
      }
      this.mShuffle = true;
    }
  }

  public void sortByTrackNumber() {
    synchronized (this.mItems) {
      Collections.sort(this.mItems, new Comparator<Entry>() { 

        @Override 
        public int compare(Entry entity, Entry entity2) {
          return (int) (entity.getDuration() - entity2.getDuration());
        }
      });
      this.mShuffle = false;
    }
  }
}
