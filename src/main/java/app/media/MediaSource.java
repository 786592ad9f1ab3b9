/*
 * Describes a media source: its owner, name, description, key, items, root record, visibility,
 * enable flag and update time. It also holds named groups that are added, found and removed by a
 * string id. The error codes and section titles are Android string resource ids.
 */
package app.media;

import com.evdelin.app.upnpcast.R;
import java.util.Set;

public interface MediaSource {

    /**
     * These codes are aliases of the R.string messages, so both names compare equal.
     */
    public static final int ERROR_GENERIC = R.string.ERROR_GENERIC;
    public static final int ERROR_NETWORK = R.string.ERROR_NETWORK;
    public static final int ERROR_NOT_FOUND = R.string.ERROR_NOT_FOUND;
    public static final int ERROR_TIMEOUT = R.string.ERROR_TIMEOUT;
    public static final int ERROR_UNAUTHORIZED = R.string.ERROR_UNAUTHORIZED;
    public static final int ERROR_SERVER = R.string.ERROR_SERVER;
    public static final int ERROR_UNSUPPORTED = R.string.ERROR_UNSUPPORTED;

    /** Titles of a server's sections, as the folder mapping and the auto-configuration name them. */
    int section_title_library = R.string.section_title_library;
    int section_title_albums = R.string.section_title_albums;
    int section_title_genres = R.string.section_title_genres;
    int section_title_artists = R.string.section_title_artists;
    int section_title_composers = R.string.section_title_composers;
    int section_title_songs = R.string.section_title_songs;
    int section_title_playlists = R.string.section_title_playlists;
    /**
     * These group-name constants are resource ids as well. The albums one uses the same resource
     * as section_title_albums, so the two compare equal.
     */
    int MUSIC_GROUP_NAME_RES_ID = R.string.section_title_music;
    int ALBUMS_GROUP_NAME_RES_ID = R.string.section_title_albums;

    /**
     * A group reports a location path, a path and a name; the source stores it under the id passed
     * to addGroup.
     */
    public interface Group {
        MediaLibraryPath getLocation();

        MediaLibraryPath getPath();

        String getName();
    }

    String getOwner();

    Set getItems();

    long getLastUpdated();

    void removeGroup(String groupId);

    DeviceRecord getRootItem();

    String getName();

    void setEnabled(boolean enabled);

    void setLastUpdated(long timestamp);

    void setDescription(String description);

    void setName(String name);

    boolean isVisible();

    Group findGroup(String groupId);

    String getDescription();

    String getKey();

    void addGroup(String groupId, Group group);
}
