/*
 * Two compile-time int constants, twenty apart, copied into the classes that use them.
 */
package app.res;

public abstract class DimenIds {
    @SuppressWarnings("ResourceType")
    public static final int dimenOne = 2131099734;

    @SuppressWarnings("ResourceType")
    public static final int dimenTwo = 2131099754;
}
