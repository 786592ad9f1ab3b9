/*
 * Lists and looks up artists in MediaStore's artist table, turning each row into a folder item
 * whose key combines the type "ARTIST" with the row id. The paged queries go through runQuery with
 * an anonymous CursorMapper. That mapper resolves the column indices once, on the first row,
 * through readColumnIndices, then builds each item through buildArtist. getArtistById queries the
 * ContentResolver directly, closes the cursor before returning, and rethrows a SecurityException
 * as ProviderException.
 */
package media.library;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.ContentApplication;
import app.ads.NamedTimestamp;
import app.cursor2.CursorReader;
import app.error.BrowseResponse;
import app.media.Browsable;
import app.media.Collection2;
import app.media.Listing;
import app.media2.FolderMediaItem;
import app.media3.MediaLibraryProvider;
import app.provider.ProviderException;
import app.util.Logger2;

public class ArtistProvider extends MediaQueryBase {
    private static final String logTag3 = Logger2.getTag(ArtistProvider.class);

    /**
     * Column positions for the id and artist name. A position is -1 when the cursor lacks that
     * column.
     */
    private static class ArtistColumns {
        int idIndex;
        int artistIndex;
    }

    /**
     * The cursor must already be on its first row, as the assertion checks. The same indices are
     * then used for every row.
     */
    private ArtistColumns readColumnIndices(Cursor cursor) {
        ContentApplication.checkAssertion(cursor.isFirst());
        ArtistColumns indices = new ArtistColumns();
        indices.idIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
        indices.artistIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
        return indices;
    }

    /**
     * Build a new artist item.
     */
    private Collection2 buildArtist(MediaStoreProvider context, Cursor cursor, ArtistColumns indices) {
        // A missing id becomes 0 and a missing name becomes "???". The item is a folder with no
        // art and no counts.
        long id = CursorReader.getLong(cursor,indices.idIndex,0L);
        NamedTimestamp name = new NamedTimestamp("ARTIST",id);
        String title = CursorReader.getStringOrDefault(cursor,indices.artistIndex, "???");
        FolderMediaItem item = new FolderMediaItem(context.getSource(), name.serialize(), title);
        item.setExpanded(true);
     return item;
    }

    public BrowseResponse.BrowseResult getAllArtists(MediaStoreProvider context, int page, int size, boolean forceRemote, MediaLibraryProvider.QueryOptions options) throws ProviderException {
        // Artists are always sorted by name. options.query is not used to choose the sort here.
        MediaQueryBase.SortOptions sortOptions = new MediaQueryBase.SortOptions(new String[]{MediaStore.Audio.ArtistColumns.ARTIST});
        return runQuery(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, null, null,sortOptions,page, size, forceRemote, options, new MediaQueryBase.CursorMapper() {
            @Override
            public Listing mapRow(MediaStoreProvider context, Cursor cursor, Object data) { return buildItem(context,cursor,(ArtistProvider.ArtistColumns)data); }
            @Override
            public ArtistColumns readColumns(Cursor cursor) {
                return ArtistProvider.this.readColumnIndices(cursor);
            }
            public Listing buildItem(MediaStoreProvider context, Cursor cursor, ArtistProvider.ArtistColumns indices) {
                return ArtistProvider.this.buildArtist(context, cursor, indices);
            }
        });
    }

    public Collection2 getArtistById(MediaStoreProvider mediaStoreProvider, long id) throws ProviderException {
        try {
            ContentResolver resolver = mediaStoreProvider.getContext().getContentResolver();
            Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            // The id is bound as decimal text against the artist _ID, and only the first row is
            // used.
            Cursor cursor = resolver.query(uri, null, MediaStore.Audio.Artists._ID + "=?", new String[]{"" + id}, null);
            if (cursor == null) return null; // No cached results
            if (!cursor.moveToFirst()) {
                // No cached results
                cursor.close();
                return null;
            }
            ArtistColumns indices = readColumnIndices(cursor);
            Collection2 item = buildArtist(mediaStoreProvider, cursor, indices);
            cursor.close();
            return item;
        } catch (SecurityException e) {
            throw new ProviderException(e);
        }
    }

    public Browsable getArtistByName(MediaStoreProvider context, String artistName) throws Exception {
        // The match is on the exact artist name, and one row is requested from page 0 with no
        // sort.
        BrowseResponse.BrowseResult result = runQuery(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.ArtistColumns.ARTIST + "=?", new String[]{artistName}, null,0, 1,false, null, new MediaQueryBase.CursorMapper() {
            @Override
            public Listing mapRow(MediaStoreProvider context, Cursor cursor, Object data) { return buildItem(context,cursor,(ArtistColumns)data); }
            @Override
            public ArtistColumns readColumns(Cursor cursor) {
                return ArtistProvider.this.readColumnIndices(cursor);
            }
            public Listing buildItem(MediaStoreProvider context, Cursor cursor, ArtistColumns indices) {
                return ArtistProvider.this.buildArtist(context, cursor, indices);
            }
        });
        // An error result is turned into a plain Exception carrying the result's message, not a
        // ProviderException.
        if (result.hasError()) throw new Exception(result.getMessage());
        Listing item = MediaLibraryProvider.firstItemOf(result);
        // instanceof is false for null, so the method returns null both when nothing matched and
        // when the first item is not Browsable.
        return item instanceof Browsable ? (Browsable)item : null;
    }

    public BrowseResponse.BrowseResult searchArtists(MediaStoreProvider context, String text, int page, int size, boolean refresh, MediaLibraryProvider.QueryOptions options) throws ProviderException {
        Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        MediaQueryBase.SortOptions sortOptions = new MediaQueryBase.SortOptions(new String[]{MediaStore.Audio.ArtistColumns.ARTIST});
        // The name is wrapped in % on both sides, so any artist whose name contains the text
        // matches.
        BrowseResponse.BrowseResult result = runQuery(context, uri, null, MediaStore.Audio.ArtistColumns.ARTIST + " like ?", new String[]{"%" + text + "%"},sortOptions,page, size, refresh, options, new MediaQueryBase.CursorMapper() {
            @Override
            public Listing mapRow(MediaStoreProvider context, Cursor cursor, Object data) { return buildItem(context,cursor,(ArtistColumns)data); }
            @Override
            public ArtistColumns readColumns(Cursor cursor) {
                return ArtistProvider.this.readColumnIndices(cursor);
            }
            public Listing buildItem(MediaStoreProvider context, Cursor cursor, ArtistColumns indices) {
                return ArtistProvider.this.buildArtist(context, cursor, indices);
            }
        });
        if (result.hasError()) return result;
        return result;
    }

}
