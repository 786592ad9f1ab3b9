/*
 * Builds album items from Android's MediaStore album table, either by querying that table directly
 * (all albums, text search, year, artist id) or in two steps. In the two-step path the media
 * handler first returns a page of album keys, and those keys are then re-read from MediaStore and
 * put back into the handler's order. Every runQuery call passes an anonymous CursorMapper:
 * readColumns resolves the column indices once, on the first row, through readColumnIndices, and
 * mapRow then builds one item per row through buildAlbum. The single-album lookups query the
 * ContentResolver themselves, close the cursor before returning, and rethrow a SecurityException
 * as ProviderException.
 */
package media.library;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ContentApplication;
import app.ads.NamedTimestamp;
import app.cursor2.CursorReader;
import app.error.BrowseResponse;
import app.http.UriSpec;
import app.media.Browsable;
import app.media.Listing;
import app.media.Metadata2;
import app.media2.PlayableMediaItem;
import app.media3.MediaLibraryProvider;
import app.provider.ProviderException;
import app.util.Logger2;
import app.util.StringUtils;
import paging.cursor.RowData;
import paging.cursor.SerializableRowIndex;

public class AlbumProvider extends MediaQueryBase {
    private static final String logTag2 = Logger2.getTag(AlbumProvider.class);
    private static final boolean debugEnabled2 = ContentApplication.assertionsEnabled();
    /**
     * buildAlbum appends the album id to this base URI to form each album's local cover URI; for
     * example, id 42 gives the albumart path ending in /42.
     */
    public static Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");

    /**
     * The sort column list is chosen by the exact string in options.query. For example,
     * "artist,year" sorts by artist, then first year, then album title. A null options, a null
     * query or any other string falls back to album title, then artist.
     */
    private MediaQueryBase.SortOptions getSortSpec(MediaLibraryProvider.QueryOptions options, boolean isArtistQuery) {
        String searchSortOrder = options==null ? null : options.query;
        String[] sortColumns = null;
        if (searchSortOrder!=null) {
            switch (searchSortOrder) {
                case "artist,year": sortColumns = new String[] { MediaStore.Audio.AlbumColumns.ARTIST, MediaStore.Audio.AlbumColumns.FIRST_YEAR, MediaStore.Audio.AlbumColumns.ALBUM }; break;
                case "artist": sortColumns = new String[] {MediaStore.Audio.AlbumColumns.ARTIST,MediaStore.Audio.AlbumColumns.ALBUM}; break;
                case "title": sortColumns = new String[] {MediaStore.Audio.AlbumColumns.ALBUM,MediaStore.Audio.AlbumColumns.ARTIST}; break;
            }
        }
        if (sortColumns==null)
            sortColumns = new String[] {MediaStore.Audio.AlbumColumns.ALBUM,MediaStore.Audio.AlbumColumns.ARTIST};
        return new MediaQueryBase.SortOptions(sortColumns);
    }

    /**
     * Holds the cursor column positions that buildAlbum reads from. A column the cursor lacks is
     * stored as -1, because Cursor.getColumnIndex returns that value.
     */
    static class AlbumColumns {
        int idIndex;
        int albumIndex;
        int albumArtIndex;
        int artistIndex;
        int numSongsIndex;
        int minYearIndex;
    }

    /**
     * Must be called with the cursor already on its first row, as the assertion checks. The
     * indices found here are reused for every later row of the same cursor.
     */
    private AlbumColumns readColumnIndices(Cursor cursor) {
        ContentApplication.checkAssertion(cursor.isFirst());
        AlbumColumns indices = new AlbumColumns();
        indices.idIndex = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
        indices.albumIndex = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM);
        indices.albumArtIndex = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART);
        indices.artistIndex = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST);
        indices.numSongsIndex = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS);
        indices.minYearIndex = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.FIRST_YEAR);
        return indices;
    }

    /**
     * Each row is expected to hold a Listing in column 0. Only its key is kept, in page order, so
     * later steps can re-read the albums and restore this order.
     */
    private List collectAlbumNames(BrowseResponse.BrowseResult browseResult) {
        RowData[] albums = browseResult.getItems();
        List albumNames = new ArrayList(albums.length);
        for (RowData row : albums) {
            Listing item = (Listing)row.getObject(0);
            albumNames.add(item.getKey());
        }
        return albumNames;
    }

    /**
     * An error from the handler is returned unchanged. Otherwise the handler's keys are re-read
     * from MediaStore, and the result keeps the handler's cursor id and source.
     */
    public BrowseResponse.BrowseResult getCachedAlbumsById(MediaStoreProvider context,long genreId, int page, int size, boolean refresh, MediaLibraryProvider.QueryOptions options) throws ProviderException {
        BrowseResponse.BrowseResult browseResult = context.mediaHandler.getAlbumsForGenre(context,genreId, page, size, refresh, options);
        if (browseResult.hasError()) return browseResult;
        List albumNames = collectAlbumNames(browseResult);
        int cursorId = browseResult.requireValue();
        return getAlbumsByNames(context, albumNames,cursorId,browseResult.getSource());
    }

    /**
     * The text is wrapped in % on both sides and bound twice, so a row matches when the album
     * title or the artist contains it. For example, "moon" matches the album "Dark Side of the
     * Moon".
     */
    public BrowseResponse.BrowseResult searchAlbumsByText(MediaStoreProvider context,String text, int page, int size, boolean refresh, MediaLibraryProvider.QueryOptions options) throws ProviderException {
        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        MediaQueryBase.SortOptions sortOptions = getSortSpec(options,false);
        BrowseResponse.BrowseResult result = runQuery(context, uri, null, MediaStore.Audio.AlbumColumns.ALBUM + " like ? OR " + MediaStore.Audio.AlbumColumns.ARTIST + " like ?", new String[]{"%" + text + "%", "%" + text + "%"},sortOptions,page, size, refresh, options, new MediaQueryBase.CursorMapper() {
            @Override
            public Listing mapRow(MediaStoreProvider context, Cursor cursor, Object data) { return buildItem(context,cursor,(AlbumColumns)data); }
            @Override
            public AlbumColumns readColumns(Cursor cursor) {
                return AlbumProvider.this.readColumnIndices(cursor);
            }
            public Listing buildItem(MediaStoreProvider context, Cursor cursor, AlbumColumns indices) {
                return AlbumProvider.this.buildAlbum(context, cursor, indices);
            }
        });
        if (result.hasError()) return result;
        return result;
    }

    public BrowseResponse.BrowseResult getAlbumsByYear(MediaStoreProvider context, long year, int page, int size, boolean refresh, MediaLibraryProvider.QueryOptions options) throws ProviderException {
        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        // Year is a long, so the concatenated selection holds only a number, for example
        // FIRST_YEAR=1973. Sorting here is by album title alone and does not consult
        // options.query.
        String filter = MediaStore.Audio.AlbumColumns.FIRST_YEAR + "=" + year;
        String[] column = new String[] { MediaStore.Audio.Albums.ALBUM };
        MediaQueryBase.SortOptions sortOptions = new MediaQueryBase.SortOptions(column);
        BrowseResponse.BrowseResult result = runQuery(context, uri, null, filter, null,sortOptions,page, size, refresh, options, new MediaQueryBase.CursorMapper() {
            @Override
            public Listing mapRow(MediaStoreProvider context, Cursor cursor, Object data) { return buildItem(context,cursor,(AlbumColumns)data); }
            @Override
            public AlbumColumns readColumns(Cursor cursor) {
                return AlbumProvider.this.readColumnIndices(cursor);
            }
            public Listing buildItem(MediaStoreProvider context, Cursor cursor, AlbumColumns indices) {
                return AlbumProvider.this.buildAlbum(context, cursor, indices);
            }
        });
        return result;
    }

    public BrowseResponse.BrowseResult getAllAlbums2(MediaStoreProvider mediaStoreProvider, int page, int size, boolean refresh, MediaLibraryProvider.QueryOptions options) throws ProviderException {
        if (debugEnabled2) Logger2.i(logTag2, "getAllAlbums()");
        // Unlike the year query, this sort follows options.query through getSortSpec.
        MediaQueryBase.SortOptions sortOptions = getSortSpec(options,false);
        return runQuery(mediaStoreProvider, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null,sortOptions,page, size, refresh, options, new MediaQueryBase.CursorMapper() {
            @Override
            public Listing mapRow(MediaStoreProvider context, Cursor cursor, Object data) { return buildItem(context,cursor,(AlbumColumns)data); }
            @Override
            public AlbumColumns readColumns(Cursor cursor) {
                return AlbumProvider.this.readColumnIndices(cursor);
            }
            public Listing buildItem(MediaStoreProvider context, Cursor cursor, AlbumColumns indices) {
                return AlbumProvider.this.buildAlbum(context, cursor, indices);
            }
        });
    }
    /**
     * Same two-step lookup as getCachedAlbumsById, over all albums instead of one genre's.
     */
    public BrowseResponse.BrowseResult getCachedAlbums(MediaStoreProvider mediaStoreProvider, int page, int size, boolean refresh, MediaLibraryProvider.QueryOptions options) throws ProviderException {
        BrowseResponse.BrowseResult browseResult = mediaStoreProvider.mediaHandler.getAlbumsByDateAdded(mediaStoreProvider,page, size, refresh, options);
        if (browseResult.hasError()) return browseResult;
        List albumNames = collectAlbumNames(browseResult);
        // The cursor id and source come from the handler's page, not from the MediaStore re-query,
        // and getAlbumsByNames carries both into the final result.
        int cursorId = browseResult.requireValue();
        return getAlbumsByNames(mediaStoreProvider, albumNames,cursorId,browseResult.getSource());
    }

    /**
     * The id is matched against the album table's _ID column, and only the first row is turned
     * into an item.
     */
    Browsable getAlbumContainerById(MediaStoreProvider context, long playlistId) throws ProviderException {
        try {
            ContentResolver resolver = context.getContext().getContentResolver();
            Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            Cursor cursor = resolver.query(uri, null, MediaStore.Audio.Albums._ID + "=?", new String[]{Long.valueOf(playlistId).toString()}, null);
            // A null cursor from the resolver yields null, the same as an album that does not
            // exist.
            if (cursor==null) return null; // No cached results
            if (!cursor.moveToFirst()) {
                // No cached results
                cursor.close();
                return null;
            }
            AlbumColumns indices = readColumnIndices(cursor);
            Metadata2 item = buildAlbum(context, cursor,indices);
            cursor.close();
            return item;
        } catch (SecurityException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Read a single album summary only (not its track listing).
     */
    public Metadata2 getAlbumById(MediaStoreProvider mediaStoreProvider, long id) throws ProviderException {
        try {
            ContentResolver resolver = mediaStoreProvider.getContext().getContentResolver();
            Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            // Concatenating the long with an empty string gives its decimal text, which is bound
            // as the selection argument.
            Cursor cursor = resolver.query(uri, null, MediaStore.Audio.Albums._ID + "=?", new String[]{""+id}, null);
            if (cursor==null) return null; // No cached results
            if (!cursor.moveToFirst()) {
                // No cached results
                cursor.close();
                return null;
            }
            AlbumColumns indices = readColumnIndices(cursor);
            Metadata2 item = buildAlbum(mediaStoreProvider, cursor,indices);
            cursor.close();
            return item;
        } catch (SecurityException e) {
            throw new ProviderException(e);
        }
    }

    public Browsable getAlbumByName(MediaStoreProvider context, String title) throws ProviderException {
        try {
            ContentResolver resolver = context.getContext().getContentResolver();
            Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            // The match is on the exact album title and no sort order is passed. If several albums
            // share that title, only the first row the resolver returns is used.
            Cursor cursor = resolver.query(uri, null, MediaStore.Audio.AlbumColumns.ALBUM + "=?", new String[]{title}, null);
            if (cursor==null) return null; // No cached results
            if (!cursor.moveToFirst()) {
                // No cached results
                cursor.close();
                return null;
            }
            AlbumColumns indices = readColumnIndices(cursor);
            Metadata2 item = buildAlbum(context, cursor,indices);
            cursor.close();
            return item;
        } catch (SecurityException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Builds one album item from the cursor's current row. The key is built from type "ALBUM" and
     * the row id. filterAlbumsByNames looks items up by "ALBUM:" followed by each requested value,
     * so it finds an item only when this serialized key has that form. A missing id becomes 0 and
     * a missing title becomes "???".
     */
    private Metadata2 buildAlbum(MediaStoreProvider context, Cursor cursor, AlbumColumns indices) {
        long id = CursorReader.getLong(cursor,indices.idIndex,0L);
        NamedTimestamp name = new NamedTimestamp("ALBUM",id);
        String title = CursorReader.getStringOrDefault(cursor,indices.albumIndex,"???");
        PlayableMediaItem item = new PlayableMediaItem(context.getSource(), name.serialize(), title);
        item.setSubtitle(CursorReader.readString(cursor,indices.artistIndex,null));
        item.setExpanded(true);
        // The small and large art both point at the same local albumart URI for this id.
        Uri localCoverUri = ContentUris.withAppendedId(albumArtUri, id);
        item.setArtSmallUri(new UriSpec(localCoverUri, /* isLocal = */ true));
        item.setArtLargeUri(new UriSpec(localCoverUri, /* isLocal = */ true));

        // buildMediaUri can return null, and in that case no remote art URI is set.
        Uri remoteCoverUri = buildMediaUri(context,"ALBUM", id, "album_art", null, "jpg",null);
        if (remoteCoverUri!=null)
            item.setArtRemoteSmallUri(new UriSpec(remoteCoverUri,/* isLocal = */ false));
        // The track-number field carries the album's song count, narrowed to short. A count above
        // 32767 wraps; for example, 40000 becomes -25536.
        Integer numSongs = CursorReader.getInteger(cursor,indices.numSongsIndex,-1);
        if (numSongs!=null) {
            item.setTrackNumber((short) numSongs.intValue());
        }
        Integer minYear = CursorReader.getInteger(cursor,indices.minYearIndex,0);
        // Only years from 1 to 9998 are stored, as decimal text. The default of 0 for a missing
        // year is therefore skipped.
        if (minYear >0 && minYear <9999) item.setSecondaryUri(""+minYear);
        return item;
    }

    /**
     * Restores the requested order. The returned rows are first indexed by key, then looked up
     * once per requested value, in order. For example, if "7" and "3" are requested and rows come
     * back as 3 then 7, the result is 7, 3. A value with no row is dropped, and a value requested
     * twice adds the same item twice.
     */
    private BrowseResponse.BrowseResult filterAlbumsByNames(BrowseResponse.BrowseResult albumsCursorResult, String[] albumNames, String rootEntityPrefix, int cursorId) {
        // The cursor query does not preserve search order, restore the correct order.
        Map<String,Listing> albumIds = new HashMap<>(albumNames.length);
        for (RowData row : albumsCursorResult.getItems()) {
            Listing item = (Listing)row.getObject(0);
            albumIds.put(item.getKey(),item);
        }
        // Copy the albums in the correct order (some may be missing since they may not be available)
        List newItems = new ArrayList(albumNames.length);
        for (String name : albumNames) {
            String key = rootEntityPrefix + ":" + name;
            Listing entry = albumIds.get(key);
            if (entry != null)
                newItems.add(entry);
        }
        return MediaLibraryProvider.createResult(cursorId,newItems);
    }

    /**
     * The values are album keys collected from the handler. They are bound one per placeholder
     * against _ID, with the placeholder list sized to their count. The query asks for one page, as
     * large as the number of values, with no sort, because filterAlbumsByNames reorders the rows
     * afterwards.
     */
    BrowseResponse.BrowseResult getAlbumsByNames(MediaStoreProvider context, List albumNames, int cursorId, SerializableRowIndex source) throws ProviderException {
        String[] albumArray = (String[]) albumNames.toArray(new String[albumNames.size()]);
        String idList = "(" + StringUtils.extractOrEmpty("?",", ",albumArray.length) + ")";
        String filter = MediaStore.Audio.Albums._ID + " IN " + idList;
        BrowseResponse.BrowseResult albumsCursorId = runQuery(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, filter, albumArray,null, 0,albumArray.length,false, null, new MediaQueryBase.CursorMapper() {
            @Override
            public Listing mapRow(MediaStoreProvider context, Cursor cursor, Object data) { return buildItem(context,cursor,(AlbumColumns)data); }
            @Override
            public AlbumColumns readColumns(Cursor cursor) {
                return AlbumProvider.this.readColumnIndices(cursor);
            }
            public Listing buildItem(MediaStoreProvider context, Cursor cursor, AlbumColumns indices) {
                return AlbumProvider.this.buildAlbum(context, cursor, indices);
            }
        });
        if (albumsCursorId.hasError()) return albumsCursorId;
        // Only debug builds check that every requested album came back. Otherwise, missing albums
        // are simply left out by the filter below.
        if (debugEnabled2) if (albumsCursorId.getItems().length != albumArray.length) ContentApplication.assertFail();
        // The prefix must match the type name buildAlbum gives its keys, or no rows would be
        // found.
        BrowseResponse.BrowseResult albums = filterAlbumsByNames(albumsCursorId,albumArray,"ALBUM",cursorId);
        // The handler's source is attached only to a successful result, so an error result keeps
        // whatever it already carries.
        if (!albums.hasError())
            albums.setSource(source);
        return albums;
    }

    public BrowseResponse.BrowseResult getAlbumsByArtistId(MediaStoreProvider context, long artistId, int page, int size, boolean refresh, MediaLibraryProvider.QueryOptions options) throws ProviderException {
        Uri uri = MediaStore.Audio.Artists.Albums.getContentUri("external",artistId);
        MediaQueryBase.SortOptions sortOptions = getSortSpec(options,true);
        // Artist albums come from the per-artist album table. The page size is fixed at 500
        // regardless of the size argument.
        return runQuery(context, uri, null, null, null,sortOptions,page, 500, refresh, options, new MediaQueryBase.CursorMapper() {
            @Override
            public Listing mapRow(MediaStoreProvider context, Cursor cursor, Object data) { return buildItem(context,cursor,(AlbumColumns)data); }
            @Override
            public AlbumColumns readColumns(Cursor cursor) {
                AlbumColumns indices = AlbumProvider.this.readColumnIndices(cursor);
                // When this table has no _ID column, the id is read from its album_id column
                // instead. Debug builds assert this happens only from Android Q onward.
                if (indices.idIndex<0) {
                    // Fall back to the album_id column when _id is missing
                    indices.idIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ID);
                    if (debugEnabled2)
                        ContentApplication.checkAssertion(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
                }
                return indices;
            }
            public Listing buildItem(MediaStoreProvider context, Cursor cursor, AlbumColumns indices) { return AlbumProvider.this.buildAlbum(context, cursor, indices); }
        });
    }

    public BrowseResponse.BrowseResult getAlbumsByArtistName(MediaStoreProvider context, String artistName, int page, int size, boolean forceRemote, MediaLibraryProvider.QueryOptions options) throws ProviderException {
        // forceRemote is passed to the handler in the same position the other two-step lookups use
        // for refresh; the keys it returns are then re-read in order as in getCachedAlbumsById.
        BrowseResponse.BrowseResult albumNames = context.mediaHandler.queryAlbumsForArtistName(context,artistName, page, size, forceRemote,options);
        if (albumNames.hasError()) return albumNames;
        List albumIds = collectAlbumNames(albumNames);
        int cursorId = albumNames.requireValue();
        return getAlbumsByNames(context, albumIds, cursorId,albumNames.getSource());
    }
}
