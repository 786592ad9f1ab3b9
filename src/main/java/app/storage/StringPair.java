/*
 * Holds two strings fixed at construction; either may be null, because the constructor stores both
 * as given.
 */
package app.storage;

public class StringPair {
    public final String first;
    public final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
