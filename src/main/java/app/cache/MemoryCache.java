/*
 * Wraps android.util.LruCache with Object keys and values; clear empties it through evictAll,
 * which reports each dropped entry to entryRemoved.
 */
package app.cache;

import android.util.LruCache;

/** A small least-recently-used cache of loaded pages, holding at most the given number of entries. */
public class MemoryCache extends LruCache<Object, Object> {

    public MemoryCache(int maxEntries) {
        super(maxEntries);
    }

    public void clear() {
        evictAll();
    }
}
