/*
 * Listing that can be browsed. It reports how its contents are obtained (container children or a
 * kind of search), whether it is searchable, and its container id.
 */
package app.media;

public interface Browsable extends Listing {
    public enum BrowseType {

        NONE,
        CONTAINER_CHILDREN,
        SEARCH_SUMMARY,
        SEARCH_TRACKS,
        SEARCH_ALBUMS,
        SEARCH_ARTISTS;
        /**
         * values() returns a new array on each call; this one is built once and shared.
         */
        public static final BrowseType[] ALL = values();


    }

    BrowseType getBrowseType();

    boolean isSearchable();

    String getContainerId();
}
