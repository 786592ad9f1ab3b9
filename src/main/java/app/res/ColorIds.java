/*
 * Two adjacent int constants, 2131034118 and 2131034119, which javac copies into each class that
 * reads them.
 */
package app.res;

public abstract class ColorIds {
    @SuppressWarnings("ResourceType")
    public static final int colorOne = 2131034118;

    @SuppressWarnings("ResourceType")
    public static final int colorTwo = 2131034119;
}
