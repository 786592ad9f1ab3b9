/*
 * Exposes the device's local media store as a browsable library of containers whose keys take the
 * form "TYPE:value". Keys are split on their first colon, and the type prefix picks one of several
 * handler objects (albums, tracks, genres, artists, folders, playlists, composers, recent, years).
 * loadDefaultPage returns a container's browse page. loadGenericPage returns its flat track list
 * and falls back to loadDefaultPage for other types. The root page is built by buildRootItems,
 * then filtered and ordered by stored ContainerFilter entries in getRootChildren. Static, volatile
 * fields hold the local server port and a proxy host and port; they are written through
 * setProxyAddress and resetProxyAddress and read when local and proxy URLs are built. resolveItem
 * maps a stored listing back to a current entry by title or by file path.
 */
package media.library;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import app.ContentApplication;
import app.ads.NamedTimestamp;
import app.error.BrowseResponse.BrowseResult;
import app.http.UriSpec;
import app.http.UriUtils;
import app.media.Browsable;
import app.media.Collection2;
import app.media.DeviceRecord;
import app.media.ExtendedListing;
import app.media.Item2;
import app.media.Listing;
import app.media.Metadata2;
import app.media.Session;
import app.media.Timed;
import app.media2.BaseMediaItem;
import app.media2.ContainerItem;
import app.media2.DeviceLookup;
import app.media2.LocalMediaItem;
import app.media3.MediaLibraryHelper;
import app.media3.MediaLibraryProvider;
import app.media3.PlaybackOptions;
import app.player.RendererRegistry;
import app.provider.ProviderException;
import app.tree.ContainerFilter;
import app.util.AndroidUtils;
import app.util.LongParser;
import app.util.Logger2;
import app.util.SyncHolders;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStoreProvider extends MediaLibraryProvider {
    /**
     * Port of the local server; zero means none is running, and getLocalServerUrl then returns
     * null.
     */
    public static volatile int localPort;

    static {
        // Static initializers run in textual order, so providerId is assigned before the second
        // block runs and before any constructor passes it to super.
        providerId = DeviceLookup.of("MEDIASTOREPROVIDER", "0");
    }

    /**
     * Proxy host and port used by getProxyUrl and buildPlayQueueUri; a port of 0 means no proxy
     * address has been set.
     */
    private static volatile String proxyHost;
    private static volatile int proxyPort;
    /**
     * Receives every onItemAdded call forwarded by this provider.
     */
    private final MediaScanQueue deleter;
    AlbumProvider audioHandler;
    AudioProvider mediaHandler;
    GenreProvider genreHandler;
    ArtistProvider artistHandler;
    FileFolderProvider legacyFolderHandler;
    PlaylistLoader playlistHandler;
    /**
     * Created only when scopedStorageEnabled is true and null otherwise, so the FLDRQ paths and
     * the scoped FOLDERS path depend on that flag.
     */
    AudioFolderProvider scopedFolderHandler;
    /**
     * Fixed once at class initialization from the running API level (29 or higher); it selects the
     * folder handler and turns on the read-media permission check in loadDefaultPage.
     */
    private static final boolean scopedStorageEnabled;
    ComposerQuery composerHandler;
    RecentLoader recentHandler;
    YearLoader yearHandler;
    public static final DeviceRecord providerId;

    static {
        MediaStoreProvider.proxyHost = "127.0.0.1";
        MediaStoreProvider.proxyPort = 0;
        MediaStoreProvider.scheme = "http";
        // Each category id has timestamp 0. createContainer compares these exact instances by
        // reference, and their serialized forms become the container keys.
        rootId = new NamedTimestamp("ROOT", 0L);
        allAlbumsId = new NamedTimestamp("ALLALBUMS", 0L);
        allMusicId = new NamedTimestamp("ALLMUSIC", 0L);
        allGenresId = new NamedTimestamp("ALLGENRES", 0L);
        allArtistsId = new NamedTimestamp("ALLARTISTS", 0L);
        allPlaylistsId = new NamedTimestamp("ALLPLAYLISTS", 0L);
        foldersId = new NamedTimestamp("FOLDERS", 0L);
        composersId = new NamedTimestamp("COMPOSERS", 0L);
        recentId = new NamedTimestamp("RCNT", 0L);
        yearsId = new NamedTimestamp("YEARS", 0L);
        podcastsId = new NamedTimestamp("PDCSTS", 0L);
        audiobooksId = new NamedTimestamp("ABOOKS", 0L);
        scopedStorageEnabled = (Build.VERSION.SDK_INT >= 29);
    }

    static final NamedTimestamp rootId;
    static final NamedTimestamp allAlbumsId;
    static final NamedTimestamp allMusicId;
    static final NamedTimestamp allGenresId;
    static final NamedTimestamp allArtistsId;
    static final NamedTimestamp allPlaylistsId;
    static final NamedTimestamp foldersId;
    static final NamedTimestamp composersId;
    static final NamedTimestamp recentId;
    static final NamedTimestamp yearsId;
    static final NamedTimestamp podcastsId;
    static final NamedTimestamp audiobooksId;
    public static String scheme;

    /**
     * Every handler is built up front except scopedFolderHandler, which exists only on API 29 and
     * above; the display name and description come from string resources.
     */
    public MediaStoreProvider(final Context context) {
        super(MediaStoreProvider.providerId, context.getString(R.string.providerName), context.getString(R.string.providerDescription));
        this.deleter = new MediaScanQueue();
        this.audioHandler = new AlbumProvider();
        this.mediaHandler = new AudioProvider();
        this.genreHandler = new GenreProvider();
        this.artistHandler = new ArtistProvider();
        this.playlistHandler = new PlaylistLoader();
        if (MediaStoreProvider.scopedStorageEnabled) {
            this.scopedFolderHandler = new AudioFolderProvider();
        }
        this.legacyFolderHandler = new FileFolderProvider();
        this.composerHandler = new ComposerQuery();
        this.recentHandler = new RecentLoader();
        this.yearHandler = new YearLoader();
    }

    /**
     * The volatile port is copied to a local once, so the zero check and the formatted value use
     * the same port even if another thread changes it in between. Example: localPort 8080 formats
     * host "localhost" with port 8080.
     */
    public static String getLocalServerUrl() {
        final int localPort = MediaStoreProvider.localPort;
        return (localPort == 0) ? null : UriUtils.HostPort.formatHostPort("localhost", localPort);
    }

    /**
     * Returns null until setProxyAddress stores a non-zero port. Otherwise the URI has scheme
     * http, the formatted proxy host and port as its authority, and the path
     * mediaproxy/queue/play.
     */
    public static Uri buildPlayQueueUri() {
        return (MediaStoreProvider.proxyPort == 0) ? null : new Uri.Builder().scheme("http").encodedAuthority(UriUtils.HostPort.formatHostPort(MediaStoreProvider.proxyHost, MediaStoreProvider.proxyPort)).appendEncodedPath("mediaproxy/queue/play").build();
    }

    /**
     * An album is matched only by the listing's title, not by any id in its key.
     */
    private Listing resolveAlbum(final Listing listing) throws ProviderException {
        return this.audioHandler.getAlbumByName(this, listing.getTitle());
    }

    /**
     * Finds the current track for a stored session. It first uses the path of the first child
     * whose artwork URI has the file scheme. Failing that, it parses the session detail as an
     * "hfcmsq" URI whose vn, rp and dn query parameters must all be present. If neither source
     * yields a location, it asserts and returns null. Exactly one of path and pathInfo is non-null
     * when findSongForPath is reached.
     */
    private Listing resolveFileItem(final Session session) throws ProviderException {
        final CopyOnWriteArrayList children = session.getChildren();
        if (children == null) {
            return null;
        }
        String path = null;
        final Iterator iterator = children.iterator();
        while (iterator.hasNext()) {
            final Uri uri = ((Item2) iterator.next()).getArtwork().getUri();
            // Iteration stops at the first file-scheme artwork, so later children are never
            // consulted.
            if (TextUtils.equals("file", uri.getScheme())) {
                path = uri.getPath();
                break;
            }
        }
        MediaPaths.PathInfo pathInfo = null;
        if (path == null) {
            final Uri uri = UriUtils.parseUri(session.getDetail());
            if (uri != null && TextUtils.equals("hfcmsq", uri.getScheme())) {
                final String volumeName = uri.getQueryParameter("vn");
                final String relativePath = uri.getQueryParameter("rp");
                final String displayName = uri.getQueryParameter("dn");
                // A missing parameter leaves pathInfo null, which falls through to the assertion
                // below.
                if (volumeName != null && relativePath != null && displayName != null) {
                    pathInfo = new MediaPaths.PathInfo(volumeName, relativePath, displayName);
                }
            }
        }
        if (path == null && pathInfo == null) {
            ContentApplication.assertFail();
            return null;
        }
        return this.mediaHandler.findSongForPath(this, path, pathInfo, session.getTitle());
    }

    /**
     * May return null; buildRootItems then leaves the entry out.
     */
    private Timed createRecentList() {
        return this.database.findById(this, 50);
    }

    /**
     * Unlike buildPlayQueueUri, this does not check the port, so it formats the address even while
     * proxyPort is 0.
     */
    public static String getProxyUrl() {
        return UriUtils.HostPort.formatHostPort(MediaStoreProvider.proxyHost, MediaStoreProvider.proxyPort);
    }

    /**
     * A key qualifies only if it contains ":-" anywhere and its prefix before the first colon is
     * MEDIA, GENRE, ARTIST or ALBUM. Example: "ALBUM:-5" is true, "ALBUM:5" is false because it
     * has no ":-", and "FLDR:-3" is false because of its prefix.
     */
    public static boolean isLocalMediaId(final Listing listing) {
        final String s = listing.getKey();
        if (!s.contains(":-")) {
            return false;
        }
        final String[] split = s.split(":", 2);
        if (split.length != 2) {
            return false;
        }
        switch (split[0]) {
            default: {
                return false;
            }
            case "MEDIA":
            case "GENRE":
            case "ARTIST":
            case "ALBUM":
                return true;
        }
    }

    public static boolean isLocalhostUri(final Uri uri) {
        final String authority = uri.getAuthority();
        return authority != null && authority.startsWith("localhost:");
    }

    /**
     * A non-zero port makes buildPlayQueueUri return a URI; resetProxyAddress restores the
     * defaults set in the static block.
     */
    public static void setProxyAddress(final String proxyHost, final int proxyPort) {
        MediaStoreProvider.proxyHost = proxyHost;
        MediaStoreProvider.proxyPort = proxyPort;
    }

    public static void resetProxyAddress() {
        MediaStoreProvider.proxyHost = "127.0.0.1";
        MediaStoreProvider.proxyPort = 0;
    }

    @Override
    public void resetItem(final Listing listing) {
    }

    /**
     * Delegates to the album handler's id lookup. Any exception is logged and turned into null, so
     * callers must expect null.
     */
    @Override
    public Metadata2 getTrackById(final long n) {
        try {
            return this.audioHandler.getAlbumById(this, n);
        } catch (Exception ex) {
            Logger2.logError("XXX", ex, "getAlbumById failed");
            return null;
        }
    }

    /**
     * Delegates to the artist handler's id lookup; any exception is logged and null is returned.
     */
    @Override
    public Collection2 getPlaylistById(final long n) {
        try {
            return this.artistHandler.getArtistById(this, n);
        } catch (Exception ex) {
            Logger2.logError("XXX", ex, "getArtistById failed");
            return null;
        }
    }

    @Override
    public boolean hasSortOrder() {
        return true;
    }

    @Override
    public void onItemAdded(final Listing listing) {
        this.deleter.onItemAdded(listing);
    }

    /**
     * The browsable argument is not consulted. A ProviderException becomes an access-denied
     * result, while other exceptions propagate to the caller; queryArtists and queryTracks below
     * follow the same pattern.
     */
    @Override
    public BrowseResult queryAlbums(final Browsable browsable, final String s, final int n, final int n2, final boolean b, final QueryOptions queryOptions) {
        try {
            return this.audioHandler.searchAlbumsByText(this, s, n, n2, b, queryOptions);
        } catch (ProviderException ex) {
            return new BrowseResult(R.string.accessDenied);
        }
    }

    @Override
    public BrowseResult queryArtists(final Browsable browsable, final String s, final int n, final int n2, final boolean b, final QueryOptions queryOptions) {
        try {
            return this.artistHandler.searchArtists(this, s, n, n2, b, queryOptions);
        } catch (ProviderException ex) {
            return new BrowseResult(R.string.accessDenied);
        }
    }

    @Override
    public BrowseResult queryTracks(final Browsable browsable, final String s, final int n, final int n2, final boolean b, final QueryOptions queryOptions) {
        try {
            return this.mediaHandler.searchMedia(this, s, n, n2, b, queryOptions);
        } catch (ProviderException ex) {
            return new BrowseResult(R.string.accessDenied);
        }
    }

    /**
     * Insertion order in the LinkedHashMap is the default root order, and keys come from each
     * item's getKey. With b false, all albums and all music come first. With b true, all music is
     * omitted and all albums moves after the recent list. Audiobooks are added only when
     * AudioProvider.supportsAudiobooks is set. The initial capacity of 10 is only a sizing hint;
     * the map grows past it.
     */
    public LinkedHashMap buildRootItems(final Context context, final boolean b) {
        final LinkedHashMap linkedHashMap = new LinkedHashMap(10);
        if (!b) {
            final ContainerItem container = this.createContainer(context, MediaStoreProvider.allAlbumsId);
            linkedHashMap.put(container.getKey(), container);
        }
        if (!b) {
            final ContainerItem container2 = this.createContainer(context, MediaStoreProvider.allMusicId);
            linkedHashMap.put(container2.getKey(), container2);
        }
        final ContainerItem container3 = this.createContainer(context, MediaStoreProvider.allGenresId);
        linkedHashMap.put(container3.getKey(), container3);
        final ContainerItem container4 = this.createContainer(context, MediaStoreProvider.allArtistsId);
        linkedHashMap.put(container4.getKey(), container4);
        final ContainerItem container5 = this.createContainer(context, MediaStoreProvider.allPlaylistsId);
        linkedHashMap.put(container5.getKey(), container5);
        // This entry comes from the database rather than createContainer and is skipped when null.
        final Timed recentList = this.createRecentList();
        if (recentList != null) {
            linkedHashMap.put(recentList.getKey(), recentList);
        }
        if (b) {
            final ContainerItem container6 = this.createContainer(context, MediaStoreProvider.allAlbumsId);
            linkedHashMap.put(container6.getKey(), container6);
        }
        final ContainerItem container7 = this.createContainer(context, MediaStoreProvider.foldersId);
        linkedHashMap.put(container7.getKey(), container7);
        final ContainerItem container8 = this.createContainer(context, MediaStoreProvider.composersId);
        linkedHashMap.put(container8.getKey(), container8);
        final ContainerItem container9 = this.createContainer(context, MediaStoreProvider.recentId);
        linkedHashMap.put(container9.getKey(), container9);
        final ContainerItem container10 = this.createContainer(context, MediaStoreProvider.yearsId);
        linkedHashMap.put(container10.getKey(), container10);
        final ContainerItem container11 = this.createContainer(context, MediaStoreProvider.podcastsId);
        linkedHashMap.put(container11.getKey(), container11);
        if (AudioProvider.supportsAudiobooks) {
            final ContainerItem container12 = this.createContainer(context, MediaStoreProvider.audiobooksId);
            linkedHashMap.put(container12.getKey(), container12);
        }
        return linkedHashMap;
    }

    @Override
    public String getLibraryTitle() {
        return null;
    }

    @Override
    public String getLibraryId() {
        return MediaStoreProvider.rootId.serialize();
    }

    /**
     * Splits the key at the first colon only, so the value part may itself contain colons; FLDRQ
     * and composer keys pass it on as the raw string s3. On API 29 and above, every type except
     * ROOT requires the read-media permission. A result other than 0 (PERMISSION_GRANTED) yields
     * access denied, so the root list can still be shown without the permission.
     */
    @Override
    public BrowseResult loadDefaultPage(final Browsable browsable, final int n, final int n2, final boolean b, final QueryOptions queryOptions) {
        final String s = browsable.getKey();
        final String[] split = s.split(":", 2);
        if (split.length != 2) {
            return new BrowseResult("Invalid containerId=" + browsable);
        }
        final String s2 = split[0];
        if (MediaStoreProvider.scopedStorageEnabled) {
            if (!s2.equals("ROOT")) {
                if (this.getContext().checkSelfPermission(AndroidUtils.getReadMediaPermission()) != 0) {
                    return new BrowseResult(R.string.accessDenied);
                }
            }
        }
        final String s3 = split[1];
        // Non-numeric values become -1. Example: "ALBUM:42" gives 42, and "CMPSR:x" gives -1,
        // though composer cases use s3 instead.
        final long long1 = LongParser.parseOrDefault(s3, -1L);
        BrowseResult browseResult;
        try {
            // Each matched case leaves the labeled block with break dispatch, which skips the
            // fallback assignment. Only an unknown prefix falls out of the switch and produces the
            // invalid-entityType result.
            dispatch:
            {
                switch (s2) {
                    case "PDCSTS": {
                        browseResult = this.mediaHandler.getAllPodcasts(this, n, n2, b, queryOptions);
                        break dispatch;
                    }
                    case "FLDRQ": {
                        browseResult = this.scopedFolderHandler.getFolderPage(this, s3, n, n2, b, queryOptions);
                        break dispatch;
                    }
                    case "FLDR": {
                        browseResult = this.legacyFolderHandler.getChildFolders(this, long1, n, n2, b, queryOptions);
                        break dispatch;
                    }
                    case "FOLDERS": {
                        // The same FOLDERS key is served by the scoped handler on API 29 and above
                        // and by the legacy file handler below that.
                        if (MediaStoreProvider.scopedStorageEnabled) {
                            browseResult = this.scopedFolderHandler.getTopLevelFolders3(this);
                            break dispatch;
                        }
                        browseResult = this.legacyFolderHandler.getTopLevelFolders2(this);
                        break dispatch;
                    }
                    case "CMPSRTRCKS": {
                        browseResult = this.composerHandler.queryComposerSourceB(this, s3, n, n2, b, queryOptions);
                        break dispatch;
                    }
                    case "CMPSRALBMS": {
                        browseResult = this.composerHandler.queryComposerSourceA(this, s3, n, n2, b, queryOptions);
                        break dispatch;
                    }
                    case "CMPSR": {
                        browseResult = this.composerHandler.buildComposerAlbumsAndTracks(this, s3, n, n2, b, queryOptions);
                        break dispatch;
                    }
                    case "COMPOSERS": {
                        browseResult = this.composerHandler.queryComposers(this, n, n2, b, queryOptions);
                        break dispatch;
                    }
                    case "PLAYLIST": {
                        browseResult = this.mediaHandler.getMediaForPlaylist(this, long1, n, n2, b, queryOptions);
                        break dispatch;
                    }
                    case "ALLPLAYLISTS": {
                        browseResult = this.playlistHandler.loadPlaylists(this, n, n2, b, queryOptions);
                        break dispatch;
                    }
                    case "ABOOKS": {
                        browseResult = this.mediaHandler.getAllAudiobooks(this, n, n2, b, queryOptions);
                        break dispatch;
                    }
                    case "ALBUM": {
                        browseResult = this.mediaHandler.getMediaForAlbum2(this, long1, n, n2, b, queryOptions);
                        break dispatch;
                    }
                    case "GENRE": {
                        browseResult = this.audioHandler.getCachedAlbumsById(this, long1, n, n2, b, queryOptions);
                        break dispatch;
                    }
                    case "ALLGENRES": {
                        browseResult = this.genreHandler.getGenres(this, n, n2, b, queryOptions);
                        break dispatch;
                    }
                    case "RCNTALBMS": {
                        browseResult = this.recentHandler.loadLatest(this, b, queryOptions);
                        break dispatch;
                    }
                    case "RCNTRTRCKS": {
                        browseResult = this.recentHandler.loadRecentTracks(this, b, queryOptions);
                        break dispatch;
                    }
                    case "RCNT": {
                        browseResult = this.recentHandler.loadRecentGroups(this, n, n2, b, queryOptions);
                        break dispatch;
                    }
                    case "YEAR": {
                        browseResult = this.yearHandler.loadYearAlbums(this, long1, n, n2, b, queryOptions);
                        break dispatch;
                    }
                    case "YEARS": {
                        browseResult = this.yearHandler.loadYears(this, n, n2, b, queryOptions);
                        break dispatch;
                    }
                    case "ALLARTISTS": {
                        browseResult = this.artistHandler.getAllArtists(this, n, n2, b, queryOptions);
                        break dispatch;
                    }
                    case "ARTIST": {
                        browseResult = this.audioHandler.getAlbumsByArtistId(this, long1, n, n2, b, queryOptions);
                        break dispatch;
                    }
                    case "ALLMUSIC": {
                        browseResult = this.mediaHandler.getAllSongs(this, n, n2, b, queryOptions);
                        break dispatch;
                    }
                    case "ALLALBUMS": {
                        browseResult = this.audioHandler.getAllAlbums2(this, n, n2, b, queryOptions);
                        break dispatch;
                    }
                    case "ROOT": {
                        browseResult = this.getRootChildren(queryOptions);
                        break dispatch;
                    }
                }
                browseResult = new BrowseResult("Invalid entityType=" + s2);
            }
        } catch (ProviderException ex) {
            return new BrowseResult(R.string.accessDenied);
        } catch (Exception ex2) {
            return new BrowseResult(ex2.toString());
        }
        return browseResult;
    }

    /**
     * Ids are matched by reference, so only the static instances above are accepted; any other
     * NamedTimestamp, even one with equal fields, throws IllegalArgumentException. Each container
     * gets the id's serialized form as its key, an integer type code and a localized title.
     * Playlists, folders, podcasts and audiobooks start collapsed; the rest start expanded.
     */
    ContainerItem createContainer(final Context context, final NamedTimestamp id) {
        if (id == MediaStoreProvider.allAlbumsId) {
            final ContainerItem container = new ContainerItem(MediaStoreProvider.providerId, MediaStoreProvider.allAlbumsId.serialize(), 3, context.getString(R.string.allAlbums));
            container.setExpanded(true);
            return container;
        }
        if (id == MediaStoreProvider.allMusicId) {
            final ContainerItem container = new ContainerItem(MediaStoreProvider.providerId, MediaStoreProvider.allMusicId.serialize(), 8, context.getString(R.string.allMusic));
            container.setExpanded(true);
            return container;
        }
        if (id == MediaStoreProvider.allGenresId) {
            final ContainerItem container = new ContainerItem(MediaStoreProvider.providerId, MediaStoreProvider.allGenresId.serialize(), 7, context.getString(R.string.genres));
            container.setExpanded(true);
            return container;
        }
        if (id == MediaStoreProvider.allArtistsId) {
            final ContainerItem container = new ContainerItem(MediaStoreProvider.providerId, MediaStoreProvider.allArtistsId.serialize(), 5, context.getString(R.string.artists));
            container.setExpanded(true);
            return container;
        }
        if (id == MediaStoreProvider.allPlaylistsId) {
            final ContainerItem container = new ContainerItem(MediaStoreProvider.providerId, MediaStoreProvider.allPlaylistsId.serialize(), 10, context.getString(R.string.playlists));
            container.setExpanded(false);
            return container;
        }
        if (id == MediaStoreProvider.foldersId) {
            final ContainerItem container = new ContainerItem(MediaStoreProvider.providerId, MediaStoreProvider.foldersId.serialize(), 15, context.getString(R.string.folders));
            container.setExpanded(false);
            return container;
        }
        if (id == MediaStoreProvider.composersId) {
            final ContainerItem container = new ContainerItem(MediaStoreProvider.providerId, MediaStoreProvider.composersId.serialize(), 20, context.getString(R.string.composers));
            container.setExpanded(true);
            return container;
        }
        if (id == MediaStoreProvider.recentId) {
            final ContainerItem container = new ContainerItem(MediaStoreProvider.providerId, MediaStoreProvider.recentId.serialize(), 14, context.getString(R.string.recent));
            container.setExpanded(true);
            return container;
        }
        if (id == MediaStoreProvider.yearsId) {
            final ContainerItem container = new ContainerItem(MediaStoreProvider.providerId, MediaStoreProvider.yearsId.serialize(), 13, context.getString(R.string.years));
            container.setExpanded(true);
            return container;
        }
        if (id == MediaStoreProvider.podcastsId) {
            final ContainerItem container = new ContainerItem(MediaStoreProvider.providerId, MediaStoreProvider.podcastsId.serialize(), 22, context.getString(R.string.podcasts));
            container.setExpanded(false);
            return container;
        }
        if (id != MediaStoreProvider.audiobooksId) {
            throw new IllegalArgumentException("MSPML[431]");
        }
        final ContainerItem container = new ContainerItem(MediaStoreProvider.providerId, MediaStoreProvider.audiobooksId.serialize(), 24, context.getString(R.string.audiobooks));
        container.setExpanded(false);
        return container;
    }

    /**
     * Returns the tracks beneath a container rather than its child containers. All top-level
     * categories, including ROOT, map to the full song list, and the recent variants map to recent
     * tracks. Types not listed, such as PLAYLIST, PDCSTS, ABOOKS and ALLPLAYLISTS, go through
     * loadDefaultPage, and only those get its permission check. Error results here use getMessage,
     * not toString.
     */
    @Override
    protected BrowseResult loadGenericPage(final Browsable browsable, final int n, final int n2, final boolean b, final QueryOptions queryOptions) {
        final String s = browsable.getKey();
        final String[] split = s.split(":", 2);
        if (split.length != 2) {
            return new BrowseResult("Invalid containerId=" + browsable);
        }
        final String s2 = split[0];
        final String s3 = split[1];
        final long long1 = LongParser.parseOrDefault(s3, -1L);
        try {
            switch (s2) {
                case "ROOT":
                case "ALLMUSIC":
                case "ALLALBUMS":
                case "ALLGENRES":
                case "ALLARTISTS":
                case "COMPOSERS":
                case "FOLDERS":
                case "YEARS":
                    return this.mediaHandler.getAllSongs(this, n, n2, b, queryOptions);
                case "RCNT":
                case "RCNTRTRCKS":
                case "RCNTALBMS":
                    return this.recentHandler.loadRecentTracks(this, b, queryOptions);
                case "ALBUM":
                    return this.mediaHandler.getMediaForAlbum2(this, long1, n, n2, b, queryOptions);
                case "ARTIST":
                    return this.mediaHandler.getMediaForArtist(this, long1, n, n2, b, queryOptions);
                case "GENRE":
                    return this.mediaHandler.getMediaForGenre(this, long1, n, n2, b, queryOptions);
                case "FLDR":
                    // A legacy folder listing needs the stored sort order for this browsable. It
                    // is written into queryOptions.query, which is expected to be empty
                    // beforehand; with null options the call asserts and proceeds without a sort
                    // order.
                    if (queryOptions != null) {
                        ContentApplication.checkAssertion(queryOptions.query == null);
                        queryOptions.query = MediaLibraryHelper.getSortOrder(this.getContext(), browsable);
                    } else {
                        ContentApplication.assertFail();
                    }
                    return this.legacyFolderHandler.getFolderByFileId(this, long1, n, n2, b, queryOptions);
                case "FLDRQ":
                    // Below API 29 scopedFolderHandler is null. The IllegalStateException thrown
                    // here is caught below and returned as an error result.
                    if (!MediaStoreProvider.scopedStorageEnabled) {
                        throw new IllegalStateException();
                    }
                    return this.scopedFolderHandler.getFolderEntries(this, s3, n, n2, b, queryOptions);
                case "CMPSR":
                case "CMPSRALBMS":
                case "CMPSRTRCKS":
                    // All three composer types return the same track query on the raw value
                    // string.
                    return this.composerHandler.queryComposerSourceB(this, s3, n, n2, b, queryOptions);
                case "YEAR":
                    return this.yearHandler.loadYearTracks(this, long1, n, n2, b, queryOptions);
                default:
                    return this.loadDefaultPage(browsable, n, n2, b, queryOptions);
            }
        } catch (ProviderException ex) {
            return new BrowseResult(R.string.accessDenied);
        } catch (Exception ex2) {
            return new BrowseResult(ex2.getMessage());
        }
    }

    /**
     * Both arguments are ignored; the result is always the current proxy address string.
     */
    @Override
    public String getImagePath(final UriSpec requestContext, final SyncHolders.ObjectRef holder) {
        return getProxyUrl();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getEmptyMessage() {
        return MediaStoreProvider.rootId.serialize();
    }

    /**
     * Root entries are always built with b false, then ordered and filtered by the stored
     * ContainerFilter entries for this provider. The output follows the entry order, not the map
     * order.
     */
    protected BrowseResult getRootChildren(final QueryOptions queryOptions) {
        // Root items are always built with b false. Stored entries keyed by this provider's id
        // then decide which items are shown and in what order. toSelectionMap supplies the current
        // items so loadEntries can match them. The output follows the entry order, not the map's
        // insertion order.
        final Context context = ContentApplication.getAppContext();
        final LinkedHashMap linkedHashMap = this.buildRootItems(context, false);
        final List entries = ContainerFilter.loadEntries(context, MediaStoreProvider.providerId.toString(), this.toSelectionMap(linkedHashMap));
        final List children = new ArrayList(entries.size());
        for (final ContainerFilter.ChoiceItem entry : (List<ContainerFilter.ChoiceItem>) entries) {
            if (entry.isVisible()) {
                // An entry id with no matching root item asserts and is skipped rather than added
                // as null.
                final Browsable container = (Browsable) linkedHashMap.get(entry.getId());
                if (container != null) {
                    children.add(container);
                    continue;
                }
                ContentApplication.assertFail();
            }
        }
        return MediaLibraryProvider.createResultOf((Listing[]) children.toArray(new Listing[0]));
    }

    /**
     * Checks run in order and stop at the first hit. The all-albums key must match exactly, while
     * the others match by prefix, so "FLDR" also covers "FLDRQ" keys. Keys such as ALBUM or
     * PLAYLIST fall through to null.
     */
    @Override
    public PlaybackOptions getItemMetadata(final Listing listing) {
        final String s = listing.getKey();
        if (TextUtils.equals(s, MediaStoreProvider.allAlbumsId.serialize())) {
            return new PlaybackOptions(false, true, true, false, false, false, true);
        }
        if (s.startsWith("FLDR")) {
            return new PlaybackOptions(true, true, true, true, true, false, false);
        }
        if (s.startsWith("ALLMUSIC")) {
            return new PlaybackOptions(false, true, true, false, false, true, false);
        }
        if (s.startsWith("ARTIST")) {
            return new PlaybackOptions(false, true, false, false, false, false, true);
        }
        if (s.startsWith("GENRE")) {
            return new PlaybackOptions(false, true, true, false, false, false, false);
        }
        if (s.startsWith("PDCSTS")) {
            return new PlaybackOptions(false, true, true, true, false, true, false);
        }
        if (s.startsWith("ABOOKS")) {
            return new PlaybackOptions(false, true, true, true, false, true, false);
        }
        return null;
    }

    public LocalMediaItem getLocalItem(final Uri uri) {
        return this.mediaHandler.getSongByUri(this, uri);
    }

    @Override
    public boolean canRemove(final Listing listing) {
        return false;
    }

    /**
     * The prefix is the text before the first colon. An index of -1 (no colon) or 0 (empty prefix)
     * asserts and returns null. MEDIA keys are resolved only for Session listings; other MEDIA
     * listings and FLDR keys break out and return null. Unknown prefixes return the listing
     * unchanged. Exceptions are logged as warnings and also yield null. The b and n arguments are
     * not used.
     */
    @Override
    protected Listing resolveItem(final Listing listing, final boolean b, final int n) {
        final String s = listing.getKey();
        final int index = s.indexOf(':');
        if (index <= 0) {
            ContentApplication.assertFail();
            return null;
        }
        final String prefix = s.substring(0, index);
        try {
            switch (prefix) {
                case "MEDIA":
                    // A MEDIA listing that is not a Session breaks out of the switch, skipping the
                    // default branch, and ends at the final null.
                    if (listing instanceof Session) {
                        return this.resolveFileItem((Session) listing);
                    }
                    break;
                case "ALBUM":
                    return this.resolveAlbum(listing);
                case "GENRE":
                    return this.genreHandler.getGenreByName(this, listing.getTitle());
                case "ARTIST":
                    return this.artistHandler.getArtistByName(this, listing.getTitle());
                case "FLDR":
                    break;
                default:
                    return listing;
            }
        } catch (Exception ex) {
            Logger2.logWarning("MSPML[817]", ex.toString());
        }
        return null;
    }

    /**
     * An ExtendedListing is unwrapped to its sibling, and only BaseMediaItem targets are changed.
     * A key that NamedTimestamp.parse cannot read leaves the item untouched. The key keeps its
     * name and replaces the timestamp with the negated position, for example position 3 gives
     * timestamp -3.
     */
    public void moveItem(final Browsable browsable, final Listing listing, final int position, final boolean notify) {
        final boolean extended = listing instanceof ExtendedListing;
        final Listing target;
        if (extended) {
            target = ((ExtendedListing) listing).getSibling();
        } else {
            target = listing;
        }
        if (!(target instanceof BaseMediaItem)) {
            return;
        }
        final NamedTimestamp current = NamedTimestamp.parse(target.getKey());
        if (current == null) {
            return;
        }
        // the new position is stored as a negative timestamp in the key
        final NamedTimestamp updated = new NamedTimestamp(current.getName(), position * -1);
        ((BaseMediaItem) target).setInternalId(updated.serialize());
        // For a plain listing, only the in-memory key changes. For an extended listing, the
        // relation is also written to the database of the provider registered under providerId,
        // which may be a different instance from this one. That database entry records the
        // listing's last-modified value and 0L.
        if (extended) {
            // If the registry returns null or another provider type, nothing is stored and no
            // notification is sent.
            final MediaLibraryProvider provider = RendererRegistry.getRenderer(MediaStoreProvider.providerId);
            if (!(provider instanceof MediaStoreProvider)) {
                return;
            }
            ((MediaStoreProvider) provider).database.insertRelation(provider, ((ExtendedListing) listing).getLastModified(), listing, 0L);
            // Clearing the cache before notifying means observers that reload the browsable get
            // fresh data rather than cached pages.
            if (notify) {
                provider.clearCache();
                provider.notifyChange(browsable);
            }
        }
    }

    @Override
    public boolean isAutoRefresh() {
        return true;
    }

    /**
     * This is answered separately from hasSortOrder, which returns true.
     */
    @Override
    public boolean isSortable() {
        return false;
    }
}
