/*
 * Browsable listing with a tag, summary, rating, creation time and a settable update time.
 */
package app.media;

public interface Metadata2 extends Browsable {
    String getTag();

    String getSummary();

    short getRating();

    long getCreated();

    void setUpdated(long lastModified);
}
