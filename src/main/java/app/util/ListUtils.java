/*
 * Offers helpers on raw lists: viewing any collection as a List, copying it only when it is not
 * one already, and removing elements by index starting from the end.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ListUtils {
    public static List asList(Collection collection) {
        if (collection instanceof List) {
            return (List) collection;
        }
        return new ArrayList(collection);
    }

    /**
     * Removes from the tail down, so the indices still to visit stay valid. For example, a list of
     * 5 with size 2 loses indices 4, 3 and 2; a size at or above the list's size removes nothing.
     */
    public static void truncateList(List list, int size) {
        for (int i = list.size() - 1;
             (i < list.size()) && (i >= size) && (i >= 0); i--) {
            list.remove(i);
        }
    }

    public static void removeUpTo(List list, int index) {
        for (int i = index;
             (i < list.size()) && (i >= 0); i--) {
            list.remove(i);
        }
    }
}
