/*
 * Builds the composer level of a MediaStore-backed browse tree. A distinct query over external
 * music rows, sorted by composer, runs through the base class's query dispatch. An anonymous
 * CursorMapper turns each row into an expandable container whose serialized id carries the
 * composer. For one composer, the class offers a fixed pair of Albums and Tracks subfolders, and
 * two methods hand that composer's album and media lookups to the provider's media handler.
 */
package media.library;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.ContentApplication;
import app.cursor2.CursorReader;
import app.provider.ProviderException;
import app.media2.ContainerItem;
import app.ads.DelimitedPair;
import app.media3.MediaLibraryProvider;
import app.media3.MediaLibraryProvider.QueryOptions;
import app.media.Listing;
import media.library.AudioProvider.ColumnIndexes;
import app.error.BrowseResponse.BrowseResult;

public class ComposerQuery extends MediaQueryBase {
    BrowseResult queryComposers(MediaStoreProvider msp, int offset, int limit, boolean shuffle, QueryOptions queryOpts) throws ProviderException {
        Uri uri = MediaStore.Audio.Media.getContentUri("external");
        // Projecting exactly one column, together with the distinct flag passed below, is the only
        // shape besides a null projection for which the base class builds position labels; adding
        // a column would make that step fail.
        String[] projection = new String[1];
        projection[0] = MediaStore.Audio.Media.COMPOSER;
        //only music rows with a composer and a file path
        String where = "is_music != 0 AND " + MediaStore.Audio.Media.COMPOSER + " IS NOT NULL AND " + MediaStore.Audio.Media.DATA + " IS NOT NULL";
        String selection = where;
        String[] sortCols = new String[1];
        sortCols[0] = MediaStore.Audio.Media.COMPOSER;
        SortOptions sortOpts = new SortOptions(sortCols);
        // Passing true as the distinct flag adds distinct=1 to the query, so each composer value
        // comes back once, not once per track.
        BrowseResult result = runQueryDispatch(msp, uri, projection, selection, null, sortOpts, offset, limit, shuffle, true, queryOpts, new CursorMapper() {
            @Override
            public ColumnIndexes readColumns(Cursor cursor) {
                ColumnIndexes columns = new ColumnIndexes();
                // The index is read once per cursor and reused by mapRow for every row on the
                // page.
                columns.composerColumn = cursor.getColumnIndex(MediaStore.Audio.Media.COMPOSER);
                return columns;
            }

            @Override
            public Listing mapRow(MediaStoreProvider msp, Cursor cursor, Object colsObj) {
                ColumnIndexes columns = (ColumnIndexes) colsObj;
                return buildItem(msp, cursor, columns);
            }

            private Listing buildItem(MediaStoreProvider msp, Cursor cursor, ColumnIndexes columns) {
                return buildComposerItem(msp, cursor, columns);
            }
        });
        result.hasError();
        return result;
    }

    private ContainerItem buildComposerItem(MediaStoreProvider msp, Cursor cursor, ColumnIndexes columns) {
        // A null composer becomes "UNKNOWN". The title is trimmed but the id keeps the untrimmed
        // value, so " Bach " shows as "Bach" while its id is built from " Bach ".
        String composer = CursorReader.getStringOrDefault(cursor, columns.composerColumn, "UNKNOWN");
        String name = composer.trim();
        DelimitedPair value = new DelimitedPair("CMPSR", composer);
        ContainerItem item = new ContainerItem(msp.getSource(), value.serialize(), 21, name);
        item.setExpanded(true);

        return item;
    }

    /**
     * Delegates to the media handler with the arguments unchanged.
     */
    BrowseResult queryComposerSourceA(MediaStoreProvider msp, String composer, int offset, int limit, boolean shuffle, QueryOptions queryOpts) throws ProviderException {
        return msp.mediaHandler.getAlbumsForComposer(msp, composer, offset, limit, shuffle, queryOpts);
    }

    //Returns a BrowseResult object with 2 items, the Albums and Tracks subfolders of a composer
    BrowseResult buildComposerAlbumsAndTracks(MediaStoreProvider msp, String composer, int offset, int limit, boolean shuffle, QueryOptions queryOpts) {
        // Offset, limit, shuffle and queryOpts are not used, so every call yields the same two
        // containers; only the Albums one is marked expanded.
        int numInResult = 2;
        Context cntx = ContentApplication.getAppContext();
        ContainerItem item0 = new ContainerItem(msp.getSource(), new DelimitedPair("CMPSRALBMS", composer).serialize(), 3, cntx.getString(R.string.albumsTitle));
        item0.setExpanded(true);
        ContainerItem item1 = new ContainerItem(msp.getSource(), new DelimitedPair("CMPSRTRCKS", composer).serialize(), 8, cntx.getString(R.string.tracksTitle));

        return MediaLibraryProvider.createResultFromItems(numInResult, item0, item1);
    }

    /**
     * Delegates to the media handler's getMediaForComposer2 with the arguments unchanged.
     */
    BrowseResult queryComposerSourceB(MediaStoreProvider msp, String composer, int offset, int limit, boolean shuffle, QueryOptions queryOpts) throws ProviderException {
        return msp.mediaHandler.getMediaForComposer2(msp, composer, offset, limit, shuffle, queryOpts);
    }
}
