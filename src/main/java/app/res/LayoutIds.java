/*
 * A single int constant, which javac inlines into every class that reads it.
 */
package app.res;

public abstract class LayoutIds {
    @SuppressWarnings("ResourceType")
    public static final int layoutId = 2131361867;
}
