/*
 * Runs predicate-driven searches over string arrays and lists, with two helpers that build a
 * suffix or prefix predicate and pass it to the generic search.
 */
package app.util;

import java.util.List;

import filter.ItemFilter;

public abstract class StringSearch {

    public static boolean anyMatch(String[] td, ItemFilter predicate) {
        for (String name : td) {
            if (predicate.accept(name)) return true;
        }
        return false;
    }

    /**
     * Scans from the end and returns the index of the last accepted element, or -1.
     */
    public static int findLastMatch(List text, ItemFilter predicate) {
        for (int i = text.size() - 1; i >= 0; i--) {
            if (predicate.accept((String)text.get(i))) return i;
        }

        return -1;
    }

    /**
     * A null list or suffix returns -1 instead of throwing.
     */
    public static int lastIndexOfSuffix(List text, final String suffix) {
        if (text == null || suffix == null) return -1;

        return findLastMatch(text, new ItemFilter() {
            @Override
            public boolean accept(Object name) {
                return ((String) name).endsWith(suffix);
            }
        });
    }

    /**
     * Checks whether the given prefix string begins with any array entry. For entries {"ab"} and
     * prefix "abc" the answer is true.
     */
    public static boolean hasPrefixIn(final String[] td, final String prefix) {
        if (td == null || prefix == null) {
            return false;
        }

        return anyMatch(td, new ItemFilter() {
            @Override
            public boolean accept(Object name) {
                return prefix.startsWith((String) name);
            }
        });
    }
}
