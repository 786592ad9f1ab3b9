/*
 * Holds fixed start and end bounds. reset, which the constructor also calls, puts the current
 * position one before the start, so a start of 10 gives 9.
 */
package app.media.chunk;

public abstract class RangeTracker implements EmptyMarker {
    private final long startPosition;
    private final long endPosition;

    private long currentPosition;

    public RangeTracker(long startPosition, long endPosition) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        reset();
    }

    public void reset() {
        currentPosition = startPosition - 1;
    }
}
