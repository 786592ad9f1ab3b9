package audio.output;

/**
 * Base class for a filter in a ByteSink chain
 */
public abstract class FilterWriter implements ByteSink {
    /**
     * Every filter hands its output on to this sink; a chain ends at a sink that is not a filter,
     * such as StreamSink.
     */
    protected final ByteSink next;

    public FilterWriter(final ByteSink next) {
        this.next = next;
    }
}
