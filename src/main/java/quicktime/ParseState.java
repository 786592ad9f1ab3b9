/*
 * Per-parse state passed to readHeaders: a fresh AtomReader, a depth counter and a strict flag.
 */
package quicktime;

class ParseState {
    public AtomReader reader = new AtomReader();
    public MovieInfo movie;
    public int depth = 0;
    public boolean strict;

    public ParseState() {}
}
