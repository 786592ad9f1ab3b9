/*
 * Sorts title strings into media categories with keyword tests. The "...Name" methods and
 * isPlaylist use matchesAny, which accepts only exact forms of each keyword. The other tests look
 * for a keyword anywhere in the title. All keywords are lowercase and every comparison is
 * case-sensitive, so "Albums" fails where "albums" matches. A null title throws
 * NullPointerException.
 */
package app.upnp5;

public class KeywordMediaTypeMatcher implements MediaTypeMatcher {

    private String[] albumNames = new String[]{"album", "alben", "albumy"};
    private String[] artistNames = new String[]{"artist", "interpreter", "interpreten", "wykonawcy", "wykonawca",
            "interpretenindex"};
    private String[] genreNames = new String[]{"genre", "gatunek"};
    /**
     * The same list serves the exact test in isPlaylist and the substring test in
     * isPlaylistKeyword. Multi-word entries such as "listas de reproducción" can match only titles
     * that keep the space.
     */
    private String[] playlistNames = new String[]{"playlist", "wiedergabeliste", "wiedergabelisten", "listyodtwarzaniamuzyki",
            "playlisten", "listas de reproducción",
            "playlisty", "listas de reprodução"};
    private String[] trackNames = new String[]{"song", "track", "title", "item", "titel", "wszystkieutworymuzyczne",
            "musiktitel"};
    private String[] folderNames = new String[]{"folder", "directory", "ordner", "carpeta", "dossier", "cartelle",
            "foldery", "pasta"};

    /**
     * Four exact forms are accepted. For the keyword "album", the titles "album", "albums",
     * "allalbums" and "allealbum" match, but "myalbum" does not.
     */
    private boolean matchesWithPlural(String title, String keyword) {
        if (title.equals(keyword)) {
            return true;
        }
        if (title.equals(keyword + "s")) {  // plural
            return true;
        }
        if (title.equals("all" + keyword + "s")) {
            return true;
        }
        if (title.equals("alle" + keyword)) {
            return true;
        }
        return false;
    }

    private boolean matchesAny(String title, String[] keywords) {
        for (String keyword : keywords) {
            if (matchesWithPlural(title, keyword)) {
                return true;
            }
        }
        return false;
    }

    private boolean containsText(String title, String keyword) {
        if (title.contains(keyword)) {
            return true;
        }
        return false;
    }

    private boolean containsAny(String title, String[] keywords) {
        for (String keyword : keywords) {
            if (title.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The exclusion is checked first, so "albumartists" gives false. "myalbums" and "albumartist"
     * (with no trailing "s") give true.
     */
    public boolean isAlbum(String title) {
        if (containsText(title, "albumartists")) {
            return false;
        }
        return containsText(title, "album");
    }

    public boolean isAlbumName(String title) {
        return matchesAny(title, this.albumNames);
    }

    /**
     * This is a substring test, so a title only has to contain a word such as "pasta" or "dossier"
     * somewhere.
     */
    public boolean isFolder(String title) {
        return containsAny(title, this.folderNames);
    }

    public boolean isArtist(String title) {
        return containsText(title, "artist");
    }

    public boolean isTrackName(String title) {
        return matchesAny(title, this.trackNames);
    }

    public boolean isPlaylist(String title) {
        return matchesAny(title, this.playlistNames);
    }

    public boolean isArtistName(String title) {
        return matchesAny(title, this.artistNames);
    }

    /**
     * Follows the same rule as isAlbum: "genreartists" is excluded before the plain "genre"
     * substring is tested.
     */
    public boolean isGenre(String title) {
        if (containsText(title, "genreartists")) {
            return false;
        }
        return containsText(title, "genre");
    }

    /**
     * String.matches must match the whole title, so "music" gives true but "mymusic" and "music
     * videos" give false.
     */
    public boolean isMusic(String title) {
        if (title.matches("(music|musik|música|musica|musique|muziek|musiikki|musikk|muzkya)")) {
            return true;
        }
        if (title.matches("(audio|lyd)")) {
            return true;
        }
        return false;
    }

    public boolean isGenreName(String title) {
        return matchesAny(title, this.genreNames);
    }

    public boolean isComposer(String title) {
        return containsText(title, "composer");
    }

    public boolean isComposerAlias(String title) {
        return containsText(title, "composer");
    }

    public boolean isPlaylistKeyword(String title) {
        return containsAny(title, this.playlistNames);
    }

    /**
     * These are substring tests, so "items" or "alltracks" match. "allmusic" is tested on its own
     * because it contains none of the other keywords.
     */
    public boolean isTrackKeyword(String title) {
        if (title.contains("allmusic")) {
            return true;
        }
        if (containsText(title, "song")) {
            return true;
        }
        if (containsText(title, "track")) {
            return true;
        }
        if (containsText(title, "title")) {
            return true;
        }
        if (containsText(title, "item")) {
            return true;
        }
        return false;
    }
}
