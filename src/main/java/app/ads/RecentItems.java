/*
 * Keeps recent objects in a BoundedList created with the given maximum. Every access takes that
 * list's own lock, so push, snapshot and peekLast can be called from different threads.
 */
package app.ads;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.list.BoundedList;

/**
 * Shared mechanism for holding recent items.
 */
public class RecentItems {
    
    private final BoundedList items;
    
    public RecentItems(int max) {
        items = new BoundedList(max);
    }

    public void push(Object obj) {
        synchronized(items) {
            items.add(obj);
        }
    }
    
    /**
     * Returns a copy of the held items in iteration order
     */
    public List snapshot() {
        synchronized(items) {
            // The copy is made under the lock, so callers can iterate it while other threads push.
            List list = new ArrayList();
            for (Iterator iter = items.iterator(); iter.hasNext();) {
                Object item = iter.next();
                list.add(item);
            }
            return list;
        }
    }
    
    public Object peekLast() {
        synchronized(items) {
            if(items.size() > 0) {
                return items.get(items.size()-1);
            }
            return null;
        }
    }
}
