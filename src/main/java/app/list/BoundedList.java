/*
 * A raw ArrayList with a cap. Once size reaches max, add(Object) removes index 0 before appending,
 * so with max 3, [a, b, c] plus d becomes [b, c, d].
 */
package app.list;

import java.util.ArrayList;

/**
 * A list that keeps only the most recent items: adding to a full list drops the oldest.
 */
public class BoundedList extends ArrayList {
    private final int max;

    public BoundedList(int max) {
        super(max);
        this.max = max;
    }

    @Override
    public boolean add(Object item) {
        if (size() >= max) {
            remove(0);
        }
        return super.add(item);
    }
}
