/*
 * Browsable listing that may be timed and reports a duration.
 */
package app.media;

public interface Timed extends Browsable {
    boolean isTimed();

    long getDuration();
}
