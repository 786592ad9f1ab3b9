/*
 * Single-method predicate; accept returns true for items to keep.
 */
package filter;

/**
 * Tells whether an item is accepted; StringSearch's matches test their Strings through it.
 */
public interface ItemFilter {
    boolean accept(Object item);
}
