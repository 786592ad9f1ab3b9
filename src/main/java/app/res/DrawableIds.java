/*
 * Two consecutive int constants; callers hold inlined copies, so they see a changed value only
 * after they are recompiled.
 */
package app.res;

public abstract class DrawableIds {
    @SuppressWarnings("ResourceType")
    public static final int drawableOne = 2130837507;

    @SuppressWarnings("ResourceType")
    public static final int drawableTwo = 2130837508;
}
