/*
 * Getter and setter for the title a live stream currently reports.
 */
package media;

/**
 * A track of a live stream whose current title comes from the stream's own metadata (ICY).
 */
public interface StreamTrack {
    String getStreamTitle();

    void setStreamTitle(String title);
}
