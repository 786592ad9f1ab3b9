/*
 * Loads each named native library through System.loadLibrary and remembers complete success, so
 * later calls return at once.
 */
package jni;

/**
 * Loads a fixed list of native libraries, in the order given, once. loadAll answers whether all of
 * them are loaded; a library that fails stops the list and the next call tries again.
 */
public class NativeLibraryLoader {

    private final String[] names;
    private boolean loaded;

    public NativeLibraryLoader(String... names) {
        this.names = names;
    }

    public synchronized boolean loadAll() {
        if (!loaded) {
            try {
                for (String name : names) {
                    System.loadLibrary(name);
                }
                // Set only after every name has loaded; after a failure, the next call starts over
                // from the first name.
                loaded = true;
            } catch (UnsatisfiedLinkError e) {
                return false;
            }
        }
        return loaded;
    }
}
