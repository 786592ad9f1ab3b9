/*
 * Four shared numeric values; volatile makes a write from one thread visible to the others.
 */
package app.keys;

public abstract class Keys {

    public static volatile long firstKey = 4151061513L;
    public static volatile long secondKey = 816173152L;
    public static volatile long thirdKey = 327277194L;
    public static volatile long fourthKey = 905650902L;

}
