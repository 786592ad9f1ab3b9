/*
 * One compile-time int constant; the abstract class cannot be instantiated directly.
 */
package app.res;

public abstract class StringIds {
    @SuppressWarnings("ResourceType")
    public static final int stringId = 2131951911;
}
