/*
 * Turns MediaStore audio genres into containers: each genre row becomes a folder whose id holds
 * "GENRE" with the genre _id. getGenres pages through all genres sorted by name, and
 * getGenreByName fetches at most one genre with an exact name. Both pass runQuery an identical
 * cursor mapper: readColumns resolves the column positions, and mapRow casts them back to
 * GenreColumns and hands the row to buildGenreFolder.
 */
package media.library;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.ads.NamedTimestamp;
import app.cursor2.CursorReader;
import app.error.BrowseResponse;
import app.media.Browsable;
import app.media.Listing;
import app.media2.ContainerItem;
import app.media3.MediaLibraryProvider;
import app.provider.ProviderException;

public class GenreProvider extends MediaQueryBase {
    /**
     * Genres are always read from the external volume.
     */
    private static final Uri genreUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;

    /**
     * Column positions read by readColumns. Cursor.getColumnIndex gives -1 for an absent column,
     * in which case CursorReader's defaults apply.
     */
    private static class GenreColumns {
        int idColumn;
        int nameColumn;
    }
    private ContainerItem buildGenreFolder(MediaStoreProvider mediaStoreProvider, Cursor cursor, GenreProvider.GenreColumns columnIndices) {
        // A missing id becomes 0 and a missing name becomes "???", so a listing is still built.
        Long genreId= CursorReader.getLong(cursor, columnIndices.idColumn, 0L);
        String genreName= CursorReader.getStringOrDefault(cursor, columnIndices.nameColumn, "???");
        // Type code 6 marks a genre container; the id form "GENRE" plus the row id is what callers
        // must parse.
        ContainerItem listing = new ContainerItem(mediaStoreProvider.getSource(), new NamedTimestamp("GENRE", genreId.longValue()).serialize(), 6, genreName);
        listing.setExpanded(true);
        return listing;
    }


    // =============================================================================================
    public BrowseResponse.BrowseResult getGenres(MediaStoreProvider mediaStoreProvider, int start, int count, boolean refresh, MediaLibraryProvider.QueryOptions queryOptions) throws ProviderException {
        // Genres are sorted by name only; the caller's start and count page the result.
        SortOptions sortOptions = new SortOptions(new String[] {MediaStore.Audio.Genres.NAME});
        // The null projection and selection return every column of every genre.
        return runQuery(mediaStoreProvider, genreUri, null, null, null, sortOptions,
                start, count, refresh, queryOptions,
                new MediaQueryBase.CursorMapper() {
                    @Override public Listing mapRow(MediaStoreProvider mediaStoreProvider, Cursor cursor, Object columnIdxs) {
                        GenreProvider.GenreColumns columnIndices= (GenreProvider.GenreColumns) columnIdxs;
                        return mapGenre(mediaStoreProvider, cursor, columnIndices);
                    }
                    // mapRow casts the object it receives back to GenreColumns, so it relies on
                    // runQuery handing it what this method returned.
                    @Override public GenreProvider.GenreColumns readColumns(Cursor cursor) {
                        GenreProvider.GenreColumns columnIndices = new GenreProvider.GenreColumns();
                        columnIndices.idColumn = cursor.getColumnIndex(MediaStore.Audio.Genres._ID);
                        columnIndices.nameColumn = cursor.getColumnIndex(MediaStore.Audio.Genres.NAME);
                        return columnIndices;
                    }
                    public Listing mapGenre(MediaStoreProvider mediaStoreProvider, Cursor cursor, GenreProvider.GenreColumns columnIndices) {
                        return buildGenreFolder(mediaStoreProvider, cursor, columnIndices);
                    }
                }
        );
    }
    // =============================================================================================
    public Browsable getGenreByName(MediaStoreProvider mediaStoreProvider, String genreName) throws Exception {
        // An exact, case-sensitive equality match, with the name bound as an argument rather than
        // spliced into the SQL.
        String selection = MediaStore.Audio.Genres.NAME+"=?";
        String[] selectionArgs = { genreName };
        // Reads one row from offset 0, unsorted and without query options, so with duplicate names
        // the one returned is whichever the provider lists first.
        BrowseResponse.BrowseResult queryResult= runQuery(mediaStoreProvider, genreUri, null, selection, selectionArgs, null,
                0, 1,false, null,
                new MediaQueryBase.CursorMapper() {
                    @Override public Listing mapRow(MediaStoreProvider mediaStoreProvider, Cursor cursor, Object columnIdxs) {
                        GenreProvider.GenreColumns columnIndices= (GenreProvider.GenreColumns) columnIdxs;
                        return mapGenre(mediaStoreProvider, cursor, columnIndices);
                    }
                    @Override public GenreProvider.GenreColumns readColumns(Cursor cursor) {
                        GenreProvider.GenreColumns columnIndices = new GenreProvider.GenreColumns();
                        columnIndices.idColumn = cursor.getColumnIndex(MediaStore.Audio.Genres._ID);
                        columnIndices.nameColumn = cursor.getColumnIndex(MediaStore.Audio.Genres.NAME);
                        return columnIndices;
                    }
                    public Listing mapGenre(MediaStoreProvider mediaStoreProvider, Cursor cursor, GenreProvider.GenreColumns columnIndices) {
                        return buildGenreFolder(mediaStoreProvider, cursor, columnIndices);
                    }
                }
        );
        // A query error is raised as an exception carrying the result's message, unlike the error
        // results returned by getGenres.
        if(queryResult.hasError()) throw new Exception(queryResult.getMessage());
        Listing listing= MediaLibraryProvider.firstItemOf(queryResult);
        // Returns the genre only when the first item is Browsable, and null otherwise.
        if (listing instanceof Browsable) return (Browsable) listing;
        return null;
    }

}
