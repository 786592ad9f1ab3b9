/*
 * Declares the title tests that sort a title string into album, artist, genre, playlist, track,
 * folder, composer or music, each returning true on a match.
 */
package app.upnp5;

public interface MediaTypeMatcher {

    boolean isAlbum(String title);

    boolean isAlbumName(String title);

    boolean isFolder(String title);

    boolean isArtist(String title);

    boolean isTrackName(String title);

    boolean isPlaylist(String title);

    boolean isArtistName(String title);

    boolean isGenre(String title);

    boolean isMusic(String title);

    boolean isGenreName(String title);

    boolean isComposer(String title);

    boolean isComposerAlias(String title);

    boolean isPlaylistKeyword(String title);

    boolean isTrackKeyword(String title);

}
