/*
 * Start index and count, both starting at zero; MovieInfo preallocates sixteen.
 */
package quicktime;

class IndexRange {
    public int index = 0;
    public int count = 0;
}
