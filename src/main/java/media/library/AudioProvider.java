/*
 * Turns Android MediaStore audio rows into library items. Each query method builds a selection,
 * its arguments, a sort and an anonymous CursorMapper, then hands them to runQuery or
 * runQueryDispatch. The mapper's readColumns resolves column indexes from the cursor, and mapRow
 * receives that object back as its context. For track rows, buildSongFromCursor reads the metadata
 * and calls buildSources to attach two playable resources. Path lookups branch on API level: below
 * 29 they match the _data column, and from 29 on they match relative_path plus display_name. The
 * album queries project only album_id and emit one bare item per row.
 */
package media.library;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ContentApplication;
import app.ads.NamedTimestamp;
import app.cursor2.CursorReader;
import app.error.BrowseResponse.BrowseResult;
import app.provider.ProviderException;
import app.http.MimeType;
import app.http.UriSpec;
import app.media.Browsable;
import app.media.Listing;
import app.media.Session;
import app.media.TrackInfo;
import app.media2.BaseMediaItem;
import app.media2.LocalMediaItem;
import app.media2.TranscodedResource;
import app.media3.MediaLibraryProvider;
import app.streams.MyStreamsSource;
import app.util.LongParser;
import app.util.Logger2;
import app.httpserver.MediaStreamServlet;
import app.util.StringUtils;
import app.http.UriUtils;
import media.format.AudioFormats;
import paging.cursor.RowData;

/**
 * Every song-returning query here ends in buildSongFromCursor. The album-id queries at the end
 * instead build BaseMediaItem rows that carry only the album id.
 */
public class AudioProvider extends MediaQueryBase {

    private static final String TAG = Logger2.tagOf(AudioProvider.class);
    /**
     * Read once at class load. It gates the id cross-check in getMediaForGenre and the extra
     * assertions in hasMediaInFolder.
     */
    private static final boolean DEBUG_CHECKS = ContentApplication.assertionsEnabled();

    public static final Uri AUDIO_BASE_URI = Uri.parse("hfcmsq://audio");

    /**
     * Both flags are fixed at class load from the running API level and never change afterwards.
     * supportsAudiobooks decides whether the is_audiobook column is read and queried.
     * usesRelativePaths decides whether lookups and file sorting use relative_path/display_name
     * instead of the full _data path.
     */
    public static final boolean supportsAudiobooks;
    private static final boolean usesRelativePaths;
    private static final Uri externalAudioUri;

    static {
        // The is_audiobook and relative_path columns are only used at API 29 and above, so both
        // flags share the same threshold.
        supportsAudiobooks = Build.VERSION.SDK_INT >= 29;
        usesRelativePaths = Build.VERSION.SDK_INT >= 29;
        // Every query on the whole external audio table uses this content URI. The genre, playlist
        // and relative-path lookups use other URIs.
        externalAudioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Caches cursor column positions so that each row is read by index rather than by name. A
     * field holds -1 when the cursor lacks that column, which is what Cursor.getColumnIndex
     * returns. One instance is built per query and passed to each mapRow call as its context.
     */
    static class ColumnIndexes {
        int artistColumn;
        int artistIdColumn;
        int durationColumn;
        int dataPathColumn;
        int idColumn;
        int titleColumn;
        int mimeTypeColumn;
        int isMusicColumn;
        /**
         * Not a column index. getMediaForAlbum2 stores the album record here on the first row, so
         * that later rows of the same query reuse it instead of looking the album up again.
         */
        Browsable albumArtRef;
        int albumIdColumn;
        int volumeNameColumn;
        int relativePathColumn;
        int displayNameColumn;
        int albumColumn;
        int composerColumn;
        int trackColumn;
        int yearColumn;
        int genreNameColumn;
        int bitDepthColumn;
        int samplingRateColumn;
        int isPodcastColumn;
        int isAudiobookColumn;
    }

    /**
     * Passing null selects the usual _ID column. Genre and playlist member tables instead pass
     * their audio_id column, so that idColumn points at the real audio id. The assertion requires
     * the cursor to sit on its first row when this runs, so callers must invoke readColumns only
     * after moving to the first row.
     */
    private ColumnIndexes buildColumnIndexes(Cursor cursor, String idColumn) {
        if (idColumn == null) idColumn = MediaStore.MediaColumns._ID;

        // Failing this check means the indexes were built at a point in the cursor the mapper does
        // not expect.
        ContentApplication.checkAssertion(cursor.isFirst());
        ColumnIndexes indexes = new ColumnIndexes();
        indexes.artistColumn = cursor.getColumnIndex("artist");
        indexes.artistIdColumn = cursor.getColumnIndex("artist_id");
        indexes.composerColumn = cursor.getColumnIndex("composer");
        indexes.durationColumn = cursor.getColumnIndex("duration");
        indexes.dataPathColumn = cursor.getColumnIndex("_data");
        indexes.idColumn = cursor.getColumnIndex(idColumn);
        indexes.titleColumn = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
        indexes.mimeTypeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
        indexes.isMusicColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_MUSIC);
        indexes.albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
        indexes.albumColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
        indexes.trackColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK);
        indexes.yearColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.YEAR);

        // The volume_name, relative_path, is_audiobook and sampling/bit-depth columns may be
        // absent on older API levels. Their indexes are then -1.
        indexes.volumeNameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.VOLUME_NAME);
        indexes.relativePathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH);
        indexes.displayNameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
        indexes.isPodcastColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_PODCAST);
        indexes.isAudiobookColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_AUDIOBOOK);
        indexes.genreNameColumn = cursor.getColumnIndex("genre_name");
        indexes.bitDepthColumn = cursor.getColumnIndex("bit_depth");
        indexes.samplingRateColumn = cursor.getColumnIndex("sampling_rate");

        return indexes;
    }

    /**
     * Maps the queryOptions.query key to a list of sort columns, falling back to defaultSort when
     * the key is null or unknown. Only "dateadded" flips the order to descending. For example,
     * "artist" gives ARTIST then TITLE ascending, while "dateadded" gives DATE_ADDED descending so
     * the newest rows come first. A key such as "year" hits no case and returns defaultSort
     * ascending.
     */
    private SortOptions getSortColumns(MediaLibraryProvider.QueryOptions queryOptions, String[] defaultSort) {

        String query = queryOptions == null ? null : queryOptions.query;
        boolean ascending = true;
        String[] columns = null;

        if (query != null) {
            switch (query) {
                case "title":
                    columns = new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM};
                    break;
                case "artist":
                    columns = new String[]{MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE};
                    break;
                case "dateadded":
                    columns = new String[]{MediaStore.Audio.Media.DATE_ADDED};
                    ascending = false;
                    break;
                case "fname":
                    columns = new String[]{MediaStore.Audio.Media.DATA};
                    break;
                case "tracknum":
                    columns = new String[]{MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA};
                    break;
            }
        }

        // The default sort is used as given and always ascending, because ascending is only
        // cleared inside the "dateadded" case.
        if (columns == null) columns = defaultSort;
        return new SortOptions(columns, ascending);
    }

    private BrowseResult queryTrackByUri(MediaStoreProvider core, Uri uri) throws ProviderException {
        return runQuery(core, uri, null, null, null, null,
                0, 1, false, null, new CursorMapper() {
                    @Override
                    public Listing mapRow(MediaStoreProvider core, Cursor cursor, Object context) {
                        return buildItem(core, cursor, (ColumnIndexes) context);
                    }

                    @Override
                    public ColumnIndexes readColumns(Cursor cursor) {
                        return getColumnIndexes(cursor);
                    }

                    public Listing buildItem(MediaStoreProvider core, Cursor cursor, ColumnIndexes indexes) {
                        return buildSongFromCursor(core, cursor, indexes, null);
                    }
                });
    }

    /**
     * Builds the playable resources for one row. The MIME type is resolved first from the row,
     * then from the path if needed, and the format and codec are derived from it. Up to two
     * entries are added: a direct file URI without replay gain, then a media URI for the same
     * content with replay gain. The result is null when _data is empty. It is an empty list when
     * no MIME type could be found, because both sources are only added inside the mimeType != null
     * branch.
     */
    private CopyOnWriteArrayList buildSources(MediaStoreProvider core, Cursor cursor, ColumnIndexes indexes, long audioId) {
        String path = CursorReader.readString(cursor, indexes.dataPathColumn, null);
        if (path == null || TextUtils.isEmpty(path)) {
            ContentApplication.assertFail();
            return null;
        }
        CopyOnWriteArrayList sources = new CopyOnWriteArrayList();

        File file = new File(path);
        // --- determine stream type ---
        String mimeType = CursorReader.readString(cursor, indexes.mimeTypeColumn, null);
        // Lowercasing with Locale.US keeps the comparisons below independent of the device locale,
        // so "Audio/MPEG" and "audio/mpeg" are handled alike.
        if (mimeType != null) mimeType = mimeType.toLowerCase(Locale.US);
        if (mimeType != null) {
            // These two stored MIME values are discarded, which forces the type to be derived from
            // the file path in the next branch.
            if ("audio/quicktime".equals(mimeType) || "audio/cedara".equals(mimeType)) mimeType = null;
        }
        AudioFormats.FileFormat format = null;
        if (mimeType == null) {
            // A null row MIME type falls back to a path-based lookup, so the file extension
            // decides the format in that case.
            mimeType = MimeType.getMimeTypeFromPath(file.getPath());
            format = AudioFormats.FileFormat.fromMimeString(mimeType);
        } else {
            format = AudioFormats.FileFormat.fromMimeString(mimeType);
            // If a stored type is not recognised and contains "/ext-", it is retried with that
            // marker removed. For example, "audio/ext-flac" becomes "audio/flac" and is looked up
            // again.
            if (format == AudioFormats.FileFormat.UNKNOWN && mimeType.contains("/ext-")) {
                mimeType = mimeType.replace("/ext-", "/");
                format = AudioFormats.FileFormat.fromMimeString(mimeType);
            }
        }
        AudioFormats.Codec codec = null;
        if (mimeType != null) {
            // detect m4a
            if (path.endsWith(".m4a") && format == AudioFormats.FileFormat.MP3) {
                // A path ending in .m4a whose MIME resolved to MP3 is reclassified as MP4 with an
                // ALAC codec and MIME "audio/m4a". Every other case asks Codec.resolve to derive
                // the codec from the format and MIME type.
                format = AudioFormats.FileFormat.MP4;
                codec = AudioFormats.Codec.ALAC; // assume
                mimeType = "audio/m4a";
            } else {
                codec = AudioFormats.Codec.resolve(format, mimeType);
            }
        }
        if (mimeType != null) {
            // The defaults apply when the column is missing: SR_UNKNOWN's own Hz value for the
            // sample rate, and -2 bits for the bit depth, which BitDepth.fromBits then maps.
            AudioFormats.SampleRate sampleRate = AudioFormats.SampleRate.fromLong(CursorReader.getLong(cursor, indexes.samplingRateColumn, AudioFormats.SampleRate.SR_UNKNOWN.getHz()));
            AudioFormats.BitDepth bitDepth = AudioFormats.BitDepth.fromBits(CursorReader.getInteger(cursor, indexes.bitDepthColumn, -2));
            // The size comes from the file on disk rather than from a MediaStore column.
            long size = file.length();

            // --- original file uri ---
            UriSpec spec = new UriSpec(Uri.fromFile(file), true);
            // The true flag on this UriSpec distinguishes the direct file URI from the media URI
            // built below, which passes false.
            TranscodedResource stream = createSource(spec, mimeType, size, format, codec, bitDepth, sampleRate);
            stream.setReplayGain(false);
            sources.add(stream);
            // --- same content through a media uri, with replay gain ---
            Uri mediaUri = buildMediaUri(core, "MEDIA", audioId, MediaStore.Audio.Media.DATA, path, null, mimeType);
            // buildMediaUri receives the audio id together with the _data column name and path, so
            // the second source refers to the same file through the "MEDIA" kind. When it returns
            // null, only the direct file source is kept and an assertion is raised.
            if (mediaUri != null) {
                TranscodedResource stream2 = createSource(new UriSpec(mediaUri, false), mimeType, size, format, codec, bitDepth, sampleRate);
                stream2.setReplayGain(true);
                stream2.setSize(file.length());
                sources.add(stream2);
                ContentApplication.assertionsEnabled();
            } else {
                ContentApplication.assertFail();
            }
        }
        return sources;
    }

    /**
     * Builds one LocalMediaItem from the current cursor row. The cidx indexes must come from the
     * same cursor. albumRecord is optional and only supplies the album title. The id is "MEDIA:"
     * plus the _data path when the row has no audio id (0). Otherwise it is the NamedTimestamp
     * serialisation of ("MEDIA", audioId). Streams, subtype, timing, track number, tags, artist,
     * composer and album art are then copied onto the item.
     */
    private Session buildSongFromCursor(MediaStoreProvider core, Cursor cursor, ColumnIndexes cidx, Browsable albumRecord) {
        // Rows without a title still produce an item, titled "???".
        String title = CursorReader.getStringOrDefault(cursor, cidx.titleColumn, "???");
        long audioId = CursorReader.getLong(cursor, cidx.idColumn, 0);
        String id;
        // A missing id column or a stored 0 both yield 0 here, so such rows are keyed by path
        // instead.
        if (audioId == 0) {
            String path = CursorReader.readString(cursor, cidx.dataPathColumn, null);
            id = "MEDIA:" + path;
        } else {
            id = new NamedTimestamp("MEDIA", audioId).serialize();
        }
        CopyOnWriteArrayList streams = buildSources(core, cursor, cidx, audioId);

        // 2 = podcast, 3 = audiobook
        int subType = 0;
        // Podcast is tested first, so a row flagged as both podcast and audiobook gets subtype 2.
        // Audiobook is only checked when supportsAudiobooks is true, so below API 29 the subtype
        // is 0 or 2.
        if (CursorReader.getInteger(cursor, cidx.isPodcastColumn, 0) != 0) subType = 2;
        else if (supportsAudiobooks && CursorReader.getInteger(cursor, cidx.isAudiobookColumn, 0) != 0)
            subType = 3;

        // The item is tagged with the provider's source, so ids built above are only unique within
        // that source.
        LocalMediaItem song = new LocalMediaItem(core.getSource(), id, title);
        song.setSubType((byte) subType);
        song.setChildren(streams);
        song.setArtistName(CursorReader.readString(cursor, cidx.albumColumn, null));
        // Only the album-scoped query passes a record, so the album name is set there and nowhere
        // else in this class.
        if (albumRecord != null) song.setAlbumName(albumRecord.getTitle());
        long duration = CursorReader.getLong(cursor, cidx.durationColumn, -1);
        // MediaStore durations are in milliseconds and are stored here in whole seconds. For
        // example, 215480 ms becomes 215. A missing column (-1) leaves the timestamp unset, while
        // a stored 0 still sets 0.
        if (duration >= 0) song.setTimestamp(duration / 1000);
        long track_no = 0;
        try {
            // Any Error thrown while reading the column as an integer falls through to the string
            // parsing below. A failure there leaves track_no at 0.
            track_no = CursorReader.getInteger(cursor, cidx.trackColumn, 0); // number of the track in its original album
        } catch (Error ignored) {
            // the track column may hold a string; keep its leading digits
            try {
                int type = cursor.getType(cidx.trackColumn);
                if (type == Cursor.FIELD_TYPE_STRING) {
                    String track = cursor.getString(cidx.trackColumn);
                    if (track != null) {
                        // For example, "3/12" matches (\d+) as "3" and .+ as "/12", so the
                        // replacement yields "3". LongParser then returns 3, or 0 if the text
                        // cannot be parsed.
                        track_no = LongParser.parseLong(track.replaceAll("(\\d+).+", "$1"), 0);
                    }
                }
            } catch (Exception ignorem) {
            }
        }
        song.setTimestamp2(track_no);
        // MediaStore.Audio.Media.YEAR
        Integer year = CursorReader.getInteger(cursor, cidx.yearColumn, 0);
        // Only a positive year is stored, so a missing column or a 0 year leaves the field unset.
        if (year != null && year > 0) song.setCoverUrl(year + "");
        String genre = CursorReader.readString(cursor, cidx.genreNameColumn, null);
        // An empty genre string is treated like a missing one, and the existing genre is left
        // untouched.
        if (!TextUtils.isEmpty(genre)) song.setGenre(genre);
        // artist
        song.setSubtitle(CursorReader.readString(cursor, cidx.artistColumn, null));
        // -1 is stored as the artist id when the artist_id column is missing.
        song.setArtistId(CursorReader.getLong(cursor, cidx.artistIdColumn, -1));
        String composer = CursorReader.readString(cursor, cidx.composerColumn, null);
        // The literal "<unknown>" placeholder is stored as null, so it never shows up as a
        // composer name.
        if (TextUtils.equals(composer, "<unknown>")) composer = null;
        song.setComposer(composer);
        // --- album art ---
        long albumId = CursorReader.getLong(cursor, cidx.albumIdColumn, -1);
        // -1 means no album_id column or no value; such songs get no album id and no art URIs. For
        // albumId 42 the art URI is AlbumProvider.albumArtUri with /42 appended. It serves as both
        // the small and the large local art, while the remote small art goes through buildMediaUri
        // with the "ALBUM" kind and a jpg extension.
        if (albumId != -1) {
            song.setAlbumId(albumId);
            Uri albumArtUri = ContentUris.withAppendedId(AlbumProvider.albumArtUri, albumId);
            song.setArtSmallUri(new UriSpec(albumArtUri,true));
            song.setArtLargeUri(new UriSpec(albumArtUri,true));
            Uri albumArtMedia = buildMediaUri(core, "ALBUM", albumId, MediaStore.Audio.Albums.ALBUM_ART, null, "jpg", null);
            if (albumArtMedia != null) {
                song.setArtRemoteSmallUri(new UriSpec(albumArtMedia,false));
            }
        }

        return song;
    }

    public static Uri buildMspUri(Uri fileUri, String mimeType, AudioFormats.FileFormat format, boolean useProxy) {
        String proxyHostPort = useProxy ? MediaStoreProvider.getProxyUrl() : "localhost:" + MediaStoreProvider.localPort;
        String id = "URI";
        String idEncoded = StringUtils.encodeBase64String(MediaStreamServlet.allowSource(fileUri.toString()));
        String mime = mimeType;
        String mimeEncoded = StringUtils.encodeBase64String(mime);
        String extensionSafe = UriUtils.getFileExtension(fileUri.getPath());
        // For a path such as /storage/x/song.flac the extension "flac" is used, and format is only
        // consulted when the path has no extension.
        if (StringUtils.isNullOrEmpty(extensionSafe)) extensionSafe = format.getFileExtension();
        String path;
        if (extensionSafe != null && !TextUtils.isEmpty(extensionSafe)) {
            path = String.format("%s/%s/%s/%s/file.%s", "msp", id, idEncoded, mimeEncoded, extensionSafe);
        } else {
            path = String.format("%s/%s/%s/%s", "msp", id, idEncoded, mimeEncoded);
        }
        // encodedAuthority and appendEncodedPath put the host and the joined path into the URI
        // exactly as built above.
        Uri mspUri = new Uri.Builder()
                .scheme(MediaStoreProvider.scheme)
                .encodedAuthority(proxyHostPort)
                .appendEncodedPath(path)
                .build();
        return mspUri;
    }

    /**
     * Copies the row's size, format, codec, sample rate and bit depth onto a fresh resource for
     * uriSpec. Both sources in buildSources share these values and differ only in URI and
     * replay-gain flag.
     */
    private TranscodedResource createSource(UriSpec uriSpec, String mimeType, long size, AudioFormats.FileFormat format, AudioFormats.Codec codec, AudioFormats.BitDepth bitDepth, AudioFormats.SampleRate sampleRate) {
        TranscodedResource stream = new TranscodedResource(uriSpec, mimeType);
        stream.setSize(size);
        stream.setCodec(format);
        stream.setEncoding(codec);
        stream.setQuality(sampleRate);
        stream.setState(bitDepth);
        return stream;
    }

    /**
     * Lists music and podcasts under one folder of one volume, matched by the relative_path
     * column, so it relies on the API 29+ columns. The recursive mode matches every path starting
     * with relPath, so a relPath of "Music/" gives the pattern "Music/%". A relPath of "/" becomes
     * "%" and matches every row on the volume. The non-recursive mode needs an exact relative_path
     * match.
     */
    public BrowseResult getMediaForDirectory(MediaStoreProvider core, String volumeName, String relPath, int offset, int limit, boolean debug, boolean recursiveQuery, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        String whereClause;
        String[] selectionArgs;

        if (recursiveQuery) {
            whereClause = "(is_music != 0 OR is_podcast != 0) AND volume_name=? AND relative_path LIKE ?";

            String likeFilter = relPath.equals("/") ? "%" : relPath + "%";
            selectionArgs = new String[]{volumeName, likeFilter};
        } else {
            whereClause = "(is_music != 0 OR is_podcast != 0) AND volume_name=? AND relative_path =?";
            selectionArgs = new String[]{volumeName, relPath};
        }
        // Folder listings use getSortOrder, whose default is album, track, then the file key. The
        // other song lists use getSortColumns with a title default.
        SortOptions sortOrder = getSortOrder(queryOptions);
        BrowseResult result = runQuery(core, externalAudioUri, null, whereClause, selectionArgs, sortOrder,
                offset, limit, debug, queryOptions, new CursorMapper() {
                    @Override
                    public Listing mapRow(MediaStoreProvider core, Cursor cursor, Object context) {
                        return buildItem(core, cursor, (ColumnIndexes) context);
                    }

                    @Override
                    public ColumnIndexes readColumns(Cursor cursor) {
                        return getColumnIndexes(cursor);
                    }

                    public Listing buildItem(MediaStoreProvider core, Cursor cursor, ColumnIndexes indexes) {
                        return buildSongFromCursor(core, cursor, indexes, null);
                    }
                });
        result.hasError();
        return result;
    }

    /**
     * Matches _data (the Video constant names the same _data column) against path2 + "/%". This
     * keeps every music file at any depth under the folder, but podcasts are not included. For
     * example, path2 "/storage/emulated/0/Music" matches ".../Music/a.mp3" and
     * ".../Music/Rock/b.mp3".
     */
    public BrowseResult getMediaInFolder(MediaStoreProvider core, String path2, int offset, int limit, boolean debug, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        String name_selection = "is_music != 0 AND " + MediaStore.Video.Media.DATA + " LIKE ?";
        String select_args[] = {
                path2 + "/%",
        };
        SortOptions sortOptions = getSortOrder(queryOptions);
        BrowseResult result = runQuery(core, externalAudioUri, null, name_selection, select_args, sortOptions,
                offset, limit, debug, queryOptions, new CursorMapper() {
                    @Override
                    public Listing mapRow(MediaStoreProvider core, Cursor cursor, Object context) {
                        return buildItem(core, cursor, (ColumnIndexes) context);
                    }

                    @Override
                    public ColumnIndexes readColumns(Cursor cursor) {
                        return getColumnIndexes(cursor);
                    }

                    public Listing buildItem(MediaStoreProvider core, Cursor cursor, ColumnIndexes indexes) {
                        return buildSongFromCursor(core, cursor, indexes, null);
                    }
                });
        return result;
    }

    /**
     * Shared runner for the selection-based lists: it always queries the external audio table and
     * maps each row through buildSongFromCursor.
     */
    public BrowseResult queryMedia(MediaStoreProvider core, String volumePath, String selection, String[] selectionArgs, SortOptions sortOrder,
                                   int offset, int limit, boolean debug, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        BrowseResult result = runQuery(core, externalAudioUri, null, selection, selectionArgs, sortOrder,
                offset, limit, debug, queryOptions, new CursorMapper() {
                    @Override
                    public Listing mapRow(MediaStoreProvider core, Cursor cursor, Object context) {
                        return buildItem(core, cursor, (ColumnIndexes) context);
                    }

                    @Override
                    public ColumnIndexes readColumns(Cursor cursor) {
                        return getColumnIndexes(cursor);
                    }

                    public Listing buildItem(MediaStoreProvider core, Cursor cursor, ColumnIndexes indexes) {
                        return buildSongFromCursor(core, cursor, indexes, null);
                    }
                });
        return result;
    }

    /**
     * Uses the default _ID column. Only the genre and playlist mappers call buildColumnIndexes
     * directly with an audio_id column.
     */
    ColumnIndexes getColumnIndexes(Cursor cursor) {
        return buildColumnIndexes(cursor, null);
    }

    /**
     * Lists an album's tracks in TRACK order. Rows without a _data path are excluded. queryOptions
     * is not used to pick the sort here.
     */
    public BrowseResult getMediaForAlbum2(MediaStoreProvider core, long albumId,
                                          int offset, int limit, boolean loadMedia, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        Logger2.info(TAG, "getMediaForAlbum(): albumId=" + albumId);
        String name_selection = MediaStore.Audio.Media.ALBUM_ID + "=? AND " + MediaStore.Audio.Media.DATA + " IS NOT NULL";
        String select_args[] = new String[]{
                Long.valueOf(albumId).toString()
        };
        SortOptions sortOrder = new SortOptions(new String[]{MediaStore.Audio.Media.TRACK});
        BrowseResult result = runQuery(core, externalAudioUri, null, name_selection, select_args, sortOrder,
                offset, limit, loadMedia, queryOptions, new CursorMapper() {
                    @Override
                    public Listing mapRow(MediaStoreProvider core, Cursor cursor, Object context) throws ProviderException {
                        return buildItem(core, cursor, (ColumnIndexes) context);
                    }

                    @Override
                    public ColumnIndexes readColumns(Cursor cursor) {
                        return getColumnIndexes(cursor);
                    }

                    public Listing buildItem(MediaStoreProvider core, Cursor cursor, ColumnIndexes indexes) throws ProviderException {
                        // look the album up once, on the first row
                        if (indexes.albumArtRef == null && cursor.isFirst()) {
                            // The album is only fetched while the cursor is on its first row. If
                            // that lookup returns null, later rows do not retry, because isFirst
                            // is false for them, and every song then gets no album name.
                            indexes.albumArtRef = core.audioHandler.getAlbumContainerById(core, albumId);
                        }
                        Session song = buildSongFromCursor(core, cursor, indexes, indexes.albumArtRef);
                        return song;
                    }
                });
        return result;
    }

    /**
     * The composer is matched exactly, and the results are sorted by album and then track so each
     * album's tracks stay together in order.
     */
    public BrowseResult getMediaForComposer2(MediaStoreProvider core, String composer,
                                             int offset, int limit, boolean loadMedia, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        Logger2.info(TAG, "getMediaForComposer(): composerId=" + composer);
        String name_selection = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.COMPOSER + "=? AND " + MediaStore.Audio.Media.DATA + " IS NOT NULL";
        String select_args[] = new String[]{
                composer
        };
        SortOptions sortOptions = new SortOptions(new String[]{MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Media.TRACK});
        BrowseResult result = runQuery(core, externalAudioUri, null, name_selection, select_args, sortOptions,
                offset, limit, loadMedia, queryOptions, new CursorMapper() {
                    @Override
                    public Listing mapRow(MediaStoreProvider core, Cursor cursor, Object context) {
                        return buildItem(core, cursor, (ColumnIndexes) context);
                    }

                    @Override
                    public ColumnIndexes readColumns(Cursor cursor) {
                        return getColumnIndexes(cursor);
                    }

                    public Listing buildItem(MediaStoreProvider core, Cursor cursor, ColumnIndexes indexes) {
                        return buildSongFromCursor(core, cursor, indexes, null);
                    }
                });
        return result;
    }

    /**
     * The fixed filter keeps music only, dropping notifications, alarms, ringtones and podcasts,
     * plus rows without a path. A caller's selection is wrapped in parentheses and ANDed on. For
     * example, selection "a=? OR b=?" becomes "... AND (a=? OR b=?)", so its OR cannot widen the
     * fixed filter. selectionArgs must line up with the placeholders in selection alone, because
     * the fixed part has none.
     */
    public BrowseResult getMediaForSelection(MediaStoreProvider core, String selection, String selectionArgs[],
                                             SortOptions sortOptions, int offset, int limit, boolean loadMedia, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        StringBuilder name_selection = new StringBuilder("is_music != 0 AND is_notification=0 AND is_alarm=0 AND is_ringtone=0 AND is_podcast=0 AND " + MediaStore.Audio.Media.DATA + " IS NOT NULL");
        if (!StringUtils.isNullOrEmpty(selection)) {
            name_selection.append(" AND (");
            name_selection.append(selection);
            name_selection.append(")");
        }
        return queryMedia(core, null, name_selection.toString(), selectionArgs, sortOptions, offset, limit, loadMedia, queryOptions);
    }

    /**
     * Matches artist_id exactly and sorts the songs by title.
     */
    public BrowseResult getMediaForArtist(MediaStoreProvider core, long artistId,
                                          int offset, int limit, boolean loadMedia, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        String name_selection = "is_music != 0 AND " + MediaStore.Audio.Media.ARTIST_ID + " = ?  AND " + MediaStore.Audio.Media.DATA + " IS NOT NULL";
        String select_args[] = new String[]{
                Long.valueOf(artistId).toString()
        };
        SortOptions sortOptions = new SortOptions(new String[]{MediaStore.Audio.Media.TITLE});
        BrowseResult result = runQuery(core, externalAudioUri, null, name_selection, select_args, sortOptions,
                offset, limit, loadMedia, queryOptions, new CursorMapper() {
                    @Override
                    public Listing mapRow(MediaStoreProvider core, Cursor cursor, Object context) {
                        return buildItem(core, cursor, (ColumnIndexes) context);
                    }

                    @Override
                    public ColumnIndexes readColumns(Cursor cursor) {
                        return getColumnIndexes(cursor);
                    }

                    public Listing buildItem(MediaStoreProvider core, Cursor cursor, ColumnIndexes indexes) {
                        return buildSongFromCursor(core, cursor, indexes, null);
                    }
                });
        result.hasError();
        return result;
    }

    /**
     * Queries the genre members table, where each row's audio id lives in the audio_id column, and
     * sorts by title.
     */
    public BrowseResult getMediaForGenre(MediaStoreProvider core, long genreId,
                                         int offset, int limit, boolean getSiblings, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        Uri genreMembersUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
        String where_clause = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0 " +
                " AND " + MediaStore.Audio.Media.DATA + " IS NOT NULL";
        SortOptions sortOptions = new SortOptions(new String[]{MediaStore.Audio.Media.TITLE});
        // ** genre member rows are keyed by audio_id, so read the id from that column
        BrowseResult result = runQuery(core, genreMembersUri, null, where_clause, null, sortOptions,
                offset, limit, getSiblings, queryOptions, new CursorMapper() {
                    @Override
                    public Listing mapRow(MediaStoreProvider core, Cursor cursor, Object context) {
                        return buildItem(core, cursor, (ColumnIndexes) context);
                    }

                    @Override
                    public ColumnIndexes readColumns(Cursor cursor) {
                        return buildColumnIndexes(cursor, MediaStore.Audio.Genres.Members.AUDIO_ID);
                    }

                    public Listing buildItem(MediaStoreProvider core, Cursor cursor, ColumnIndexes indexes) {
                        Listing song = buildSongFromCursor(core, cursor, indexes, null);
                        // In debug builds, a row whose _ID differs from its audio_id logs two
                        // warnings and then throws, which stops the whole mapping.
                        if (DEBUG_CHECKS) {
                            long id = CursorReader.getLong(cursor, cursor.getColumnIndex(MediaStore.Audio.Media._ID), -1);
                            long audioId = CursorReader.getLong(cursor, cursor.getColumnIndex(MediaStore.Audio.Genres.Members.AUDIO_ID), -1);
                            if (id != audioId) {
                                Logger2.warn(TAG, "Check id vs audioid for " + song.getTitle());
                                Logger2.warn(TAG, " id=" + id + ", audioId=" + audioId);
                                throw new RuntimeException("Check id vs audioid for " + song.getTitle() + " :  id=" + id + ", audioId=" + audioId);
                            }
                        }
                        return song;
                    }
                });
        result.hasError();
        return result;
    }

    /**
     * Queries the playlist members table and keeps the playlist's own order via PLAY_ORDER. Ids
     * are read from audio_id, as for genres.
     */
    public BrowseResult getMediaForPlaylist(MediaStoreProvider core, long playlistId,
                                            int offset, int limit, boolean getSiblings, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        Uri playlistMembersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        String where_clause = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0 " +
                " AND " + MediaStore.Audio.Media.DATA + " IS NOT NULL";
        SortOptions sortOptions = new SortOptions(new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER});
        // ** playlist member rows are keyed by audio_id, so read the id from that column
        BrowseResult result = runQuery(core, playlistMembersUri, null, where_clause, null, sortOptions,
                offset, limit, getSiblings, queryOptions, new CursorMapper() {
                    @Override
                    public Listing mapRow(MediaStoreProvider core, Cursor cursor, Object context) {
                        return buildItem(core, cursor, (ColumnIndexes) context);
                    }

                    @Override
                    public ColumnIndexes readColumns(Cursor cursor) {
                        return buildColumnIndexes(cursor, MediaStore.Audio.Playlists.Members.AUDIO_ID);
                    }

                    public Listing buildItem(MediaStoreProvider core, Cursor cursor, ColumnIndexes indexes) {
                        return buildSongFromCursor(core, cursor, indexes, null);
                    }
                });
        result.hasError();
        return result;
    }

    /**
     * The search text is wrapped in % and bound three times, so "love" matches any title, artist
     * or composer containing "love". The LIKE comparison is made by the database, so its case
     * rules apply.
     */
    public BrowseResult searchMedia(MediaStoreProvider core, String text,
                                    int offset, int limit, boolean loadMedia, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        String name_selection = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0 AND (" +
                MediaStore.Audio.AudioColumns.TITLE + " like ? OR " +
                MediaStore.Audio.AudioColumns.ARTIST + " like ? OR " +
                MediaStore.Audio.AudioColumns.COMPOSER + " like ?" +
                ") AND " + MediaStore.Audio.Media.DATA + " IS NOT NULL";
        text = "%" + text + "%";
        String[] args = {text, text, text};
        SortOptions sortOptions = new SortOptions(new String[]{MediaStore.Audio.Media.TITLE});
        BrowseResult result = runQuery(core, externalAudioUri, null, name_selection, args, sortOptions,
                offset, limit, loadMedia, queryOptions, new CursorMapper() {
                    @Override
                    public Listing mapRow(MediaStoreProvider core, Cursor cursor, Object context) {
                        return buildItem(core, cursor, (ColumnIndexes) context);
                    }

                    @Override
                    public ColumnIndexes readColumns(Cursor cursor) {
                        return getColumnIndexes(cursor);
                    }

                    public Listing buildItem(MediaStoreProvider core, Cursor cursor, ColumnIndexes indexes) {
                        return buildSongFromCursor(core, cursor, indexes, null);
                    }
                });
        result.hasError();
        return result;
    }

    /**
     * ids must hold Strings, because toArray into a String[] fails for any other element type.
     * idArray.length is passed so the number of "?" placeholders in the IN list matches the ids
     * bound to them. The selection then goes through getMediaForSelection, which adds the
     * music-only filter.
     */
    public BrowseResult getMediaForAlbums(MediaStoreProvider core, List ids, int offset, int limit, boolean loadMedia, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        String idArray[] = (String[]) ids.toArray(new String[ids.size()]);
        String name_selection = MediaStore.Audio.Media.ALBUM_ID + " IN (";
        name_selection += StringUtils.extractOrEmpty("?", ", ", idArray.length);
        name_selection += ")";
        SortOptions sortOrder = getSortColumns(queryOptions, new String[]{MediaStore.Audio.Media.TITLE});
        return getMediaForSelection(core, name_selection, idArray, sortOrder, offset, limit, loadMedia, queryOptions);
    }

    /**
     * Below API 29 this returns an empty result through getAudiobooks.
     */
    public BrowseResult getAllAudiobooks(MediaStoreProvider core, int offset, int limit, boolean loadMedia, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        SortOptions sortColumns = getSortColumns(queryOptions, new String[]{MediaStore.Audio.Media.TITLE});
        return getAudiobooks(core, null, null, sortColumns, offset, limit, loadMedia, queryOptions);
    }

    /**
     * With no extra selection, this lists every row that passes getMediaForSelection's fixed
     * music-only filter.
     */
    public BrowseResult getAllSongs(MediaStoreProvider core, int offset, int limit, boolean loadMedia, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        SortOptions sortColumns = getSortColumns(queryOptions, new String[]{MediaStore.Audio.Media.TITLE});
        return getMediaForSelection(core, null, null, sortColumns, offset, limit, loadMedia, queryOptions);
    }

    public BrowseResult getAllPodcasts(MediaStoreProvider core, int offset, int limit, boolean loadMedia, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        SortOptions sortColumns = getSortColumns(queryOptions, new String[]{MediaStore.Audio.Media.TITLE});
        return getPodcasts(core, null, null, sortColumns, offset, limit, loadMedia, queryOptions);
    }

    /**
     * The selection wrapping is the same as in getMediaForSelection, but the base filter keeps
     * only podcast rows that have a path.
     */
    public BrowseResult getPodcasts(MediaStoreProvider core, String selection, String selectionArgs[],
                                    SortOptions sortOptions, int offset, int limit, boolean loadMedia, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        StringBuilder name_selection = new StringBuilder("is_podcast != 0 AND " + MediaStore.Audio.Media.DATA + " IS NOT NULL");
        if (!StringUtils.isNullOrEmpty(selection)) {
            name_selection.append(" AND (");
            name_selection.append(selection);
            name_selection.append(")");
        }
        return queryMedia(core, null, name_selection.toString(), selectionArgs, sortOptions, offset, limit, loadMedia, queryOptions);
    }

    /**
     * Returns an empty result below API 29 without querying, because the is_audiobook column is
     * only used from that level.
     */
    public BrowseResult getAudiobooks(MediaStoreProvider core, String selection, String selectionArgs[],
                                      SortOptions sortOptions, int offset, int limit, boolean loadMedia, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        if (!supportsAudiobooks) {
            return BrowseResult.empty();
        }
        StringBuilder name_selection = new StringBuilder("is_audiobook != 0 AND " + MediaStore.Audio.Media.DATA + " IS NOT NULL");
        if (!StringUtils.isNullOrEmpty(selection)) {
            name_selection.append(" AND (");
            name_selection.append(selection);
            name_selection.append(")");
        }
        return queryMedia(core, null, name_selection.toString(), selectionArgs, sortOptions, offset, limit, loadMedia, queryOptions);
    }

    // direct children of the folder only; deeper paths are excluded by the NOT LIKE clause
    public BrowseResult getMediaInFolderRecursive(MediaStoreProvider core, String path2, int offset, int limit, boolean debug, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        // The first pattern accepts anything below path2, and the second rejects anything with one
        // more slash. For example, with path2 "/m", "/m/a.mp3" is kept and "/m/sub/b.mp3" is
        // dropped.
        String name_selection = "(is_music != 0 OR is_podcast != 0) AND " + MediaStore.Video.Media.DATA + " LIKE ? AND " + MediaStore.Video.Media.DATA + " NOT LIKE ?";
        String select_args[] = {
                path2 + "/%",
                path2 + "/%/%"
        };
        SortOptions sortOptions = getSortOrder(queryOptions);
        BrowseResult result = runQuery(core, externalAudioUri, null, name_selection, select_args, sortOptions,
                offset, limit, debug, queryOptions, new CursorMapper() {
                    @Override
                    public Listing mapRow(MediaStoreProvider core, Cursor cursor, Object context) {
                        return buildItem(core, cursor, (ColumnIndexes) context);
                    }

                    @Override
                    public ColumnIndexes readColumns(Cursor cursor) {
                        return getColumnIndexes(cursor);
                    }

                    public Listing buildItem(MediaStoreProvider core, Cursor cursor, ColumnIndexes indexes) {
                        return buildSongFromCursor(core, cursor, indexes, null);
                    }
                });
        result.hasError();
        return result;
    }

    /**
     * Chooses folder-listing sort columns from queryOptions.query. fileKey is display_name on API
     * 29+ and _data below, so "fname" sorts by file name or by full path depending on the device.
     * There is no "dateadded" case here, so that key and any unknown key fall back to album,
     * track, fileKey ascending.
     */
    SortOptions getSortOrder(MediaLibraryProvider.QueryOptions queryOptions) {
        String fileKey = usesRelativePaths ? MediaStore.Audio.Media.DISPLAY_NAME : MediaStore.Audio.Media.DATA;
        String query = queryOptions == null ? null : queryOptions.query;
        String[] columns = null;
        if (query != null) {
            switch (query) {
                case "title":
                    columns = new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM};
                    break;
                case "artist":
                    columns = new String[]{MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TITLE};
                    break;
                case "fname":
                    columns = new String[]{fileKey};
                    break;
                case "tracknum":
                    columns = new String[]{MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, fileKey};
                    break;
            }
        }
        // default sort
        if (columns == null) {
            columns = new String[]{MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TRACK, fileKey};
        }
        return new SortOptions(columns);
    }

    /**
     * Only file: URIs and content URIs under the external audio media path are resolved. Any other
     * URI returns null.
     */
    public LocalMediaItem getSongByUri(MediaStoreProvider core, Uri uri) {
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            return getSongForFileUri(core, uri);
        } else if (uri.toString().startsWith("content://media/external/audio/media/")) {
            return getSongForContentUri(core, uri);
        }
        return null;
    }

    /**
     * Returns null below API 29, where relative_path lookups are not used.
     */
    TrackInfo getSongByRelativePath(MediaStoreProvider core, MediaPaths.PathInfo pathInfo) throws ProviderException {
        if (!usesRelativePaths) return null;

        return querySongByRelativePath(core, pathInfo);
    }

    /**
     * Looks up a single row on the volume-specific audio URI, matching directory and file name
     * exactly. The first mapped item is returned only when it is a TrackInfo.
     */
    TrackInfo querySongByRelativePath(MediaStoreProvider core, MediaPaths.PathInfo pathInfo) throws ProviderException {
        String whereClause = "(" + MediaStore.Audio.Media.IS_MUSIC + "!=0 OR " + MediaStore.Audio.Media.IS_PODCAST + "!=0) AND " +
                MediaStore.Audio.Media.RELATIVE_PATH + " = ? AND " + MediaStore.Audio.Media.DISPLAY_NAME + " = ?";
        Uri uri = MediaStore.Audio.Media.getContentUri(pathInfo.volumeName);
        String[] selectionArgs = {pathInfo.directory, pathInfo.fileName};
        BrowseResult result = runQuery(core, uri, null, whereClause, selectionArgs, null, 0, 1,
                false, null, new CursorMapper() {
                    @Override
                    public Listing mapRow(MediaStoreProvider core, Cursor cursor, Object context) {
                        return buildItem(core, cursor, (ColumnIndexes) context);
                    }

                    @Override
                    public ColumnIndexes readColumns(Cursor cursor) {
                        return getColumnIndexes(cursor);
                    }

                    public Listing buildItem(MediaStoreProvider core, Cursor cursor, ColumnIndexes indexes) {
                        return buildSongFromCursor(core, cursor, indexes, null);
                    }
                });
        Listing child = MediaLibraryProvider.firstItemOf(result);
        if (child instanceof TrackInfo) {
            return (TrackInfo) child;
        }
        return null;
    }

    /**
     * On API 29+ the path is parsed into volume, directory and file name. Below that it is
     * compared directly to _data.
     */
    TrackInfo getSongByPath(MediaStoreProvider core, String path) throws ProviderException {
        if (usesRelativePaths) {
            return getSongByMspUriPath(core, path);
        } else {
            return querySongByDataPath(core, path);
        }
    }

    /**
     * Finds a song by its full path or by relative path info; if neither matches directly,
     * retries with the leading folders removed one at a time, matching on title.
     */
    TrackInfo findSongForPath(MediaStoreProvider core, String path, MediaPaths.PathInfo pathInfo, String title) throws ProviderException {

        // The exact lookup uses path when it is given and falls back to pathInfo otherwise. When
        // both are null, the method returns null without querying.
        TrackInfo existingSong = null;
        if (path != null) {
            existingSong = getSongByPath(core, path);
        } else if (pathInfo != null) {
            existingSong = getSongByRelativePath(core, pathInfo);
        }

        if (existingSong != null) {
            return existingSong;
        }

        LinkedList searchPath = null;
        if (path != null) {
            // buildRelativePath receives the split path list. The title-matching loop below then
            // works on that list.
            searchPath = new LinkedList(Arrays.asList(path.split("/")));
            MediaPaths.buildRelativePath(searchPath);
        } else if (pathInfo != null) {
            searchPath = new LinkedList(Arrays.asList(pathInfo.directory.split("/")));
            // An empty string as the last element, as an empty directory splits to, is dropped
            // before the file name is appended.
            if (searchPath.size() > 0 && ((String) searchPath.getLast()).isEmpty()) searchPath.removeLast();
            searchPath.add(pathInfo.fileName);
        } else {
            return null;
        }
        // Each retry drops the leading folder. For example, [Music, Rock, Album, 01.mp3] is tried,
        // then [Rock, Album, 01.mp3], then [Album, 01.mp3], then [01.mp3]. The loop stops once a
        // song is found or one element remains.
        existingSong = querySongByPathList(core, searchPath, title);
        int iterations = 15;
        // remove top folder one at a time, until remaining folder path length=1 or we find the song
        while (existingSong == null && searchPath.size() > 1) {
            // At most 15 leading folders are removed before giving up.
            if (iterations-- <= 0) break;
            searchPath.remove(0);
            existingSong = querySongByPathList(core, searchPath, title);
        }
        // The assertion fires whenever the 15-removal budget has been used up, whether or not a
        // song was found on the last try.
        if (iterations <= 0) {
            ContentApplication.assertFail();
        }
        return existingSong;
    }

    /**
     * Exact _data match with limit 1, used below API 29. Music and podcast rows both qualify.
     */
    TrackInfo querySongByDataPath(MediaStoreProvider core, String path) throws ProviderException {
        String whereClause = "(" + MediaStore.Audio.Media.IS_MUSIC + "!=0 OR " + MediaStore.Audio.Media.IS_PODCAST + "!=0) AND " + MediaStore.Audio.Media.DATA + " = ?";
        String[] selectionArgs = {path};
        BrowseResult result = runQuery(core, externalAudioUri, null, whereClause, selectionArgs, null, 0, 1,
                false, null, new CursorMapper() {
                    @Override
                    public Listing mapRow(MediaStoreProvider core, Cursor cursor, Object context) {
                        return buildItem(core, cursor, (ColumnIndexes) context);
                    }

                    @Override
                    public ColumnIndexes readColumns(Cursor cursor) {
                        return getColumnIndexes(cursor);
                    }

                    public Listing buildItem(MediaStoreProvider core, Cursor cursor, ColumnIndexes indexes) {
                        return buildSongFromCursor(core, cursor, indexes, null);
                    }
                });
        Listing child = MediaLibraryProvider.firstItemOf(result);
        if (child instanceof TrackInfo) return (TrackInfo) child;
        return null;
    }

    // Parse volume, relative path and file name from the path and query the song
    TrackInfo getSongByMspUriPath(MediaStoreProvider core, String uriPath) throws ProviderException {
        // A path that parseStoragePath cannot split into volume, directory and file name yields
        // null without querying.
        MediaPaths.PathInfo pathInfo = MediaPaths.parseStoragePath(uriPath);
        if (pathInfo == null) {
            return null;
        }
        String whereClause = "(" + MediaStore.Audio.Media.IS_MUSIC + "!=0 OR " + MediaStore.Audio.Media.IS_PODCAST + "!=0) AND " +
                MediaStore.Audio.Media.RELATIVE_PATH + " = ? AND " + MediaStore.Audio.Media.DISPLAY_NAME + " = ?";
        Uri uri = MediaStore.Audio.Media.getContentUri(pathInfo.volumeName);
        String[] selectionArgs = {pathInfo.directory, pathInfo.fileName};
        BrowseResult result = runQuery(core, uri, null, whereClause, selectionArgs, null, 0, 1, false, null,
                new CursorMapper() {
                    @Override
                    public Listing mapRow(MediaStoreProvider core, Cursor cursor, Object context) {
                        return buildItem(core, cursor, (ColumnIndexes) context);
                    }

                    @Override
                    public ColumnIndexes readColumns(Cursor cursor) {
                        return getColumnIndexes(cursor);
                    }

                    public Listing buildItem(MediaStoreProvider core, Cursor cursor, ColumnIndexes indexes) {
                        return buildSongFromCursor(core, cursor, indexes, null);
                    }
                });
        Listing child = MediaLibraryProvider.firstItemOf(result);
        if (child instanceof TrackInfo) return (TrackInfo) child;
        return null;
    }

    /**
     * Chooses the relative-path variant on API 29+ and the _data suffix variant below. Both also
     * require an exact title match.
     */
    TrackInfo querySongByPathList(MediaStoreProvider core, List pathParts, String songTitle) throws ProviderException {
        if (usesRelativePaths) {
            return querySongByRelativePathPrefix(core, pathParts, songTitle);
        } else {
            return querySongByPathSuffix(core, pathParts, songTitle);
        }
    }

    /**
     * Builds the suffix by joining the parts with "/" and prefixing "%/". For example, [Album,
     * 01.mp3] becomes "%/Album/01.mp3". That pattern matches any _data ending in that folder and
     * file.
     */
    TrackInfo querySongByPathSuffix(MediaStoreProvider core, List pathParts, String title) throws ProviderException {

        final String whereClause = "(" + MediaStore.Audio.Media.IS_MUSIC + "!=0 OR " + MediaStore.Audio.Media.IS_PODCAST + "!=0) AND " +
                MediaStore.Audio.Media.DATA + " LIKE ? AND " + MediaStore.Audio.Media.TITLE + " = ?";

        String suffix = "%/" + StringUtils.joinList("/", pathParts);
        String[] selectionArgs = {suffix, title};
        BrowseResult result = runQuery(core, externalAudioUri, null, whereClause, selectionArgs, null, 0, 1,
                false, null, new CursorMapper() {
                    @Override
                    public Listing mapRow(MediaStoreProvider core, Cursor cursor, Object context) {
                        return buildItem(core, cursor, (ColumnIndexes) context);
                    }

                    @Override
                    public ColumnIndexes readColumns(Cursor cursor) {
                        return getColumnIndexes(cursor);
                    }

                    public Listing buildItem(MediaStoreProvider core, Cursor cursor, ColumnIndexes indexes) {
                        return buildSongFromCursor(core, cursor, indexes, null);
                    }
                });
        Listing child = MediaLibraryProvider.firstItemOf(result);
        if (child instanceof TrackInfo) return (TrackInfo) child;
        return null;
    }

    /**
     * Splits the parts into a folder ending in "/" and a file name. A single part means no folder.
     * The row must then match the folder either as a suffix (LIKE "%/folder") or exactly, plus the
     * display name and the title. Only one row is taken, so the sort decides which match wins.
     */
    TrackInfo querySongByRelativePathPrefix(MediaStoreProvider core, List pathParts, String title) throws ProviderException {
        if (pathParts.size() < 1) {
            ContentApplication.assertFail();
            return null;
        }
        String folder;
        String fileName;
        SortOptions sortOrder;
        // [song.mp3] gives folder "/" and file "song.mp3". [Rock, Album, 01.mp3] gives folder
        // "Rock/Album/" and file "01.mp3".
        if (pathParts.size() == 1) {
            // no folders, just a single filename
            fileName = (String) pathParts.get(0);
            folder = "/";
        } else {
            folder = StringUtils.joinList("/", pathParts.subList(0, pathParts.size() - 1)) + "/";
            fileName = (String) pathParts.get(pathParts.size() - 1);
        }
        String likeFilter = "%/";
        if ("/".equals(folder)) {
            // With no folder, the pattern "%/" accepts any relative path ending in a slash.
            // Ascending relative_path order then decides which match is returned first.
            sortOrder = new SortOptions(new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, true);
        } else {
            likeFilter = "%/" + folder;
            // With a folder, the pattern becomes "%/Rock/Album/", and rows are ordered by volume
            // name descending so that one volume's match comes first.
            sortOrder = new SortOptions(new String[]{MediaStore.MediaColumns.VOLUME_NAME}, false);
        }
        String[] selectionArgs = {likeFilter, folder, fileName, title};
        final String whereClause = "(" + MediaStore.Audio.Media.IS_MUSIC + "!=0 OR " + MediaStore.Audio.Media.IS_PODCAST + "!=0) AND (" +
                MediaStore.Audio.Media.RELATIVE_PATH + " LIKE ? OR " + MediaStore.Audio.Media.RELATIVE_PATH + " = ?) AND " +
                MediaStore.Audio.Media.DISPLAY_NAME + " = ? AND " + MediaStore.Audio.Media.TITLE + " = ?";

        // The external volume URI is used here rather than a specific volume, so matches on any
        // external volume count.
        Uri uri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        BrowseResult result = runQuery(core, uri, null, whereClause, selectionArgs, sortOrder, 0, 1, false, null,
                new CursorMapper() {
                    @Override
                    public Listing mapRow(MediaStoreProvider core, Cursor cursor, Object context) {
                        return buildItem(core, cursor, (ColumnIndexes) context);
                    }

                    @Override
                    public ColumnIndexes readColumns(Cursor cursor) {
                        return getColumnIndexes(cursor);
                    }

                    public Listing buildItem(MediaStoreProvider core, Cursor cursor, ColumnIndexes indexes) {
                        return buildSongFromCursor(core, cursor, indexes, null);
                    }
                });
        Listing child = MediaLibraryProvider.firstItemOf(result);
        if (child instanceof TrackInfo) return (TrackInfo) child;
        return null;
    }

    public LocalMediaItem getSongForContentUri(MediaStoreProvider core, Uri uri) {
        LocalMediaItem song = null;
        // the last path segment must be a numeric media id
        Uri mediaUri = uri;
        String[] segments = mediaUri.toString().split("/");
        if (segments.length < 6) {
            return song;
        }
        long id = LongParser.parseLong(segments[segments.length - 1], -1);
        if (id < 0) return song;
        try {
            BrowseResult result = queryTrackByUri(core, uri);
            if (result.hasError()) {
                Logger2.warn(TAG, "Error getting track by uri path: " + result.getMessage());
                return song;
            }
            // An error result or zero rows both return null. A first object that is not a
            // LocalMediaItem raises an assertion and then returns null.
            RowData[] dataRows = result.getItems();
            if (dataRows.length < 1) return song;
            Object object = dataRows[0].getObject(0);
            if (object instanceof LocalMediaItem) {
                song = (LocalMediaItem) object;
                song.setDeviceId(MyStreamsSource.sourceId);
                song.setDirty(false);
                return song;
            } else {
                ContentApplication.assertFail();
            }
        } catch (ProviderException err) {
        }
        return null;
    }

    /**
     * Delegates to getSongByPath with the URI's path. Any exception is logged and gives null. A
     * result that is not a LocalMediaItem (including null) raises an assertion and gives null.
     */
    public LocalMediaItem getSongForFileUri(MediaStoreProvider core, Uri fileUri) {
        LocalMediaItem song = null;
        try {
            if (fileUri.getPath() == null) return song;
            Listing child = getSongByPath(core, fileUri.getPath());
            if (child instanceof LocalMediaItem) {
                song = (LocalMediaItem) child;
                song.setDeviceId(MyStreamsSource.sourceId);
                child.setDirty(false);
            } else {
                ContentApplication.assertFail();
            }
        } catch (Exception err) {
            Logger2.warn("a", err.toString());
        }
        return song;
    }

    /**
     * Returns true if the audio table has music or podcasts below the given folder.
     * <p>
     * The limit=0,1 query on the AUDIO table is only expected below API 30.
     *
     * @param path media store _data path (/storage/....)
     * @throws ProviderException
     */
    public boolean hasMediaInFolder(MediaStoreProvider core, String path) throws ProviderException {
        // Matches every music or podcast row whose _data lies anywhere below path. For example,
        // "/storage/x" matches "/storage/x/a.mp3" and "/storage/x/y/b.mp3".
        String select_where = "(is_music!=0 OR is_podcast!=0) AND _data LIKE ?";
        String select_args[] = new String[]{
                path + "/%",
        };
        Uri uri = externalAudioUri;
        ContentResolver resolver = core.getContext().getContentResolver();
        Cursor cursor = null;
        try {
            if (DEBUG_CHECKS) {
                // In debug builds this asserts the device is below API 30, matching the javadoc.
                ContentApplication.checkAssertion(Build.VERSION.SDK_INT < 30);
            }
            // The limit=0,1 query parameter asks the provider for at most one row, so the check
            // only needs to learn whether any row exists.
            Uri limitingUri = uri.buildUpon().encodedQuery("limit=" + 0 + "," + 1).build();
            cursor = resolver.query(limitingUri, null, select_where, select_args, null);
        } catch (SecurityException err) {
            // A permission failure is rethrown as ProviderException, while a null cursor is
            // reported as no media.
            throw new ProviderException(err);
        }
        if (cursor == null) {
            Logger2.warn(TAG, "null cursor");
            return false;
        }
        int count = cursor.getCount();
        if (DEBUG_CHECKS && count > 1) {
            ContentApplication.assertFail();
        }
        cursor.close();
        return count > 0;
    }

    /**
     * Returns one BaseMediaItem per row, carrying only its album_id. The id string is used as both
     * id and title, and a missing value becomes "0". The sort is artist then album when
     * queryOptions.query is "artist", and album then artist otherwise. The projection holds only
     * album_id.
     */
    BrowseResult getAlbumsForComposer(MediaStoreProvider core, String composerId, int offset, int limit, boolean remote, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        String where_clause = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0 AND " + MediaStore.Audio.AudioColumns.COMPOSER + "=?" +
                " AND " + MediaStore.Audio.Media.DATA + " IS NOT NULL";
        String[] whereArgs = new String[]{
                composerId
        };
        String[] columns = queryOptions != null && TextUtils.equals(queryOptions.query, "artist") ? new String[]{MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM} : null;
        if (columns == null) columns = new String[]{MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.ARTIST};
        SortOptions sortOpts = new SortOptions(columns);
        Uri uri = externalAudioUri;
        String[] projection = new String[]{MediaStore.Audio.AudioColumns.ALBUM_ID};
        BrowseResult result = runQueryDispatch(core, uri, projection, where_clause, whereArgs,
                sortOpts, offset, limit, remote, true, queryOptions, new CursorMapper() {
                    @Override
                    public Listing mapRow(MediaStoreProvider core, Cursor cursor, Object context) {
                        return buildItem(core, cursor, (ColumnIndexes) context);
                    }

                    @Override
                    public ColumnIndexes readColumns(Cursor cursor) {
                        ColumnIndexes indexes = new ColumnIndexes();
                        indexes.albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                        return indexes;
                    }

                    public Listing buildItem(MediaStoreProvider core, Cursor cursor, ColumnIndexes indexes) {
                        // The album_id column is looked up by name again on each row rather than
                        // taken from the indexes built in readColumns.
                        long albumId = CursorReader.getLong(cursor, cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID), 0);
                        String albumIdStr = "" + albumId;
                        BaseMediaItem album = new BaseMediaItem(core.getSource(), albumIdStr, 0, albumIdStr);
                        return album;
                    }
                });
        result.hasError();
        return result;
    }

    /** The distinct album ids of the artist's music, sorted as getAlbumsForComposer sorts them. */
    BrowseResult queryAlbumsForArtistName(MediaStoreProvider core, String artistName, int offset, int limit, boolean remote, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        // This mapper returns null from readColumns and reads album_id by name in mapRow, so it
        // never uses its context argument.
        String where_clause = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0 AND " + MediaStore.Audio.AudioColumns.ARTIST + "=?" +
                " AND " + MediaStore.Audio.Media.DATA + " IS NOT NULL";
        String[] columns = queryOptions != null && TextUtils.equals(queryOptions.query, "artist") ? new String[]{MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM} : null;
        if (columns == null) columns = new String[]{MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.ARTIST};
        return runQueryDispatch(core, externalAudioUri, new String[]{MediaStore.Audio.AudioColumns.ALBUM_ID}, where_clause, new String[]{artistName},
                new SortOptions(columns), offset, limit, remote, true, queryOptions, new CursorMapper() {
                    @Override
                    public Listing mapRow(MediaStoreProvider core, Cursor cursor, Object context) {
                        String albumIdStr = "" + CursorReader.getLong(cursor, cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID), 0);
                        return new BaseMediaItem(core.getSource(), albumIdStr, 0, albumIdStr);
                    }

                    @Override
                    public Object readColumns(Cursor cursor) {
                        return null;
                    }
                });
    }

    /**
     * Same album-id listing as getAlbumsForComposer, but drawn from the genre members table, with
     * no selection arguments.
     */
    BrowseResult getAlbumsForGenre(MediaStoreProvider core, long genreId, int offset, int limit, boolean recursiveLoad, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        Uri genreMembersUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
        String where_clause = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0 " +
                " AND " + MediaStore.Audio.Media.DATA + " IS NOT NULL";
        String[] columns = queryOptions != null && TextUtils.equals(queryOptions.query, "artist") ? new String[]{MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM} : null;
        if (columns == null) columns = new String[]{MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.ARTIST};
        SortOptions sortOrder = new SortOptions(columns);
        Uri uri = genreMembersUri;
        String[] projection = new String[]{MediaStore.Audio.AudioColumns.ALBUM_ID};
        BrowseResult result = runQueryDispatch(core, uri, projection, where_clause, null,
                sortOrder, offset, limit, recursiveLoad, true, queryOptions, new CursorMapper() {
                    @Override
                    public Listing mapRow(MediaStoreProvider core, Cursor cursor, Object context) {
                        return buildItem(core, cursor, (ColumnIndexes) context);
                    }

                    @Override
                    public ColumnIndexes readColumns(Cursor cursor) {
                        ColumnIndexes indexes = new ColumnIndexes();
                        indexes.albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                        return indexes;
                    }

                    public Listing buildItem(MediaStoreProvider core, Cursor cursor, ColumnIndexes indexes) {
                        long albumId = CursorReader.getLong(cursor, cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID), 0);
                        String albumIdStr = "" + albumId;
                        BaseMediaItem album = new BaseMediaItem(core.getSource(), albumIdStr, 0, albumIdStr);
                        return album;
                    }
                });
        result.hasError();
        return result;
    }

    /**
     * Lists album ids from music rows with a path, newest first (DATE_ADDED descending), and
     * always sets the hidden flag.
     */
    BrowseResult getAlbumsByDateAdded(MediaStoreProvider core, int offset, int limit, boolean recursiveLoad, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        String where_clause = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.DATA + " IS NOT NULL";
        String[] columns = new String[]{MediaStore.Audio.AudioColumns.DATE_ADDED};
        SortOptions sortOrder = new SortOptions(columns, false);
        Uri uri = externalAudioUri;
        String[] projection = new String[]{MediaStore.Audio.AudioColumns.ALBUM_ID};
        // A null queryOptions is replaced with a fresh one. A caller's object is changed in place,
        // so hidden stays true on it after this call.
        if (queryOptions == null) queryOptions = new MediaLibraryProvider.QueryOptions();
        queryOptions.hidden = true;
        BrowseResult result = runQueryDispatch(core, uri, projection, where_clause, null,
                sortOrder, offset, limit, recursiveLoad, true, queryOptions, new CursorMapper() {
                    @Override
                    public Listing mapRow(MediaStoreProvider core, Cursor cursor, Object context) {
                        return buildItem(core, cursor, (ColumnIndexes) context);
                    }

                    @Override
                    public ColumnIndexes readColumns(Cursor cursor) {
                        ColumnIndexes indexes = new ColumnIndexes();
                        indexes.albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                        return indexes;
                    }

                    public Listing buildItem(MediaStoreProvider core, Cursor cursor, ColumnIndexes indexes) {
                        long albumId = CursorReader.getLong(cursor, cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID), 0);
                        String albumIdStr = "" + albumId;
                        BaseMediaItem album = new BaseMediaItem(core.getSource(), albumIdStr, 0, albumIdStr);
                        return album;
                    }
                });
        result.hasError();
        return result;
    }

}
