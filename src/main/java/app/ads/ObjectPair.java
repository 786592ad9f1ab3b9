/*
 * Holds two objects in private fields with no accessors.
 */
package app.ads;

public class ObjectPair {
    
    private Object first;
    private Object second;
    
    public ObjectPair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
