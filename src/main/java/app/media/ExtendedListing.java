/*
 * Listing that also exposes a sibling listing, a position and a last-modified time.
 */
package app.media;

public interface ExtendedListing extends Listing{
    Listing getSibling();

    int getPosition();

    long getLastModified();
}
