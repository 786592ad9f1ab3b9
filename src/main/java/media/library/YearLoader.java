/*
 * Lists album years from MediaStore, and the albums and tracks filed under a given year. loadYears
 * reads the minyear column of albums with a positive year and maps each row to an expanded
 * ContainerItem through buildYearItem. loadYearAlbums delegates to the audio handler.
 * loadYearTracks collects album names from that album list before asking the media handler for
 * their tracks.
 */
package media.library;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import app.ContentApplication;
import app.ads.NamedTimestamp;
import app.cursor2.CursorReader;
import app.error.BrowseResponse.BrowseResult;
import app.provider.ProviderException;
import app.media.Browsable;
import app.media.Listing;
import app.media2.ContainerItem;
import app.media3.MediaLibraryProvider.QueryOptions;
import paging.cursor.RowData;

public class YearLoader extends MediaQueryBase {

   private ContainerItem buildYearItem(MediaStoreProvider handler, Cursor cursor, AlbumProvider.AlbumColumns columns) {
      int targetId = CursorReader.getInteger(cursor, columns.minYearIndex, 0);
      // A non-positive year shows as "Unknown", and 1997 shows as "1997". The same number goes
      // into the YEAR key either way.
      String name = targetId <= 0 ? "Unknown" : targetId + "";

      NamedTimestamp entityId = new NamedTimestamp("YEAR", targetId);
      String identifier = entityId.serialize();

      ContainerItem result = new ContainerItem(handler.getSource(), identifier, 14, name);

      result.setExpanded(true);

      return result;
   }

   BrowseResult loadYearAlbums(MediaStoreProvider handler, long minYear, int offset, int limit, boolean forceUpdate, QueryOptions options) throws ProviderException {
      return handler.audioHandler.getAlbumsByYear(handler, minYear, offset, limit, forceUpdate, options);
   }

   BrowseResult loadYears(MediaStoreProvider handler, int offset, int limit, boolean forceUpdate, QueryOptions options) throws ProviderException {
      Uri mediaUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
      String[] projection = new String[]{"minyear"};
      // Only positive years are queried, and the single projected column also serves as the sort
      // key.
      String where = "minyear> 0";

      SortOptions sort = new SortOptions(projection);

      BrowseResult result = runQueryDispatch(handler, mediaUri, projection, where, null, sort, offset, limit, forceUpdate, true, options, new CursorMapper() {

         @Override
         public Listing mapRow(MediaStoreProvider handler, Cursor cursor, Object extra) {
            return buildItem(handler, cursor, (AlbumProvider.AlbumColumns) extra);
         }

         @Override
         public AlbumProvider.AlbumColumns readColumns(Cursor cursor) {
            AlbumProvider.AlbumColumns columns = new AlbumProvider.AlbumColumns();
            columns.minYearIndex = cursor.getColumnIndex("minyear");
            return columns;
         }

         public Listing buildItem(MediaStoreProvider handler, Cursor cursor, AlbumProvider.AlbumColumns columnIndexes) {
            return buildYearItem(handler, cursor, columnIndexes);
         }
      });
      if (result.hasError()) {
         return result;
      }
      return result;
   }

   BrowseResult loadYearTracks(MediaStoreProvider handler, long minYear, int offset, int limit, boolean forceUpdate, QueryOptions options) throws ProviderException {
      BrowseResult trackResult;
      int trackLimit;
      {
         // Find albums that match the filter (minimum year).
         BrowseResult albumResult = loadYearAlbums(handler, minYear, 0, 1000, false, options);
         if (albumResult.hasError()) {
            return albumResult;
         }

         RowData[] rows = albumResult.getItems();
         List albumNames = new ArrayList(rows.length);

         for (RowData row : rows) {
            Listing item = (Listing) row.getObject(0);
            if (item instanceof Browsable) {
               String key = item.getKey();
               // With limit 2 the split happens only at the first colon, so a key such as "a:b:c"
               // yields the name "b:c". A key without a colon triggers assertFail and is skipped.
               String[] parts = key.split(":", 2);
               if (parts.length != 2) {
                  ContentApplication.assertFail();
                  continue;
               }
               String albumName = parts[1];
               albumNames.add(albumName);
            }
         }

         // With forceUpdate the caller's limit is used as given. Otherwise at least 100 tracks are
         // requested, e.g. a limit of 20 becomes 100 while 250 stays 250.
         trackLimit = forceUpdate ? limit : Math.max(limit, 100);
         trackResult = handler.mediaHandler.getMediaForAlbums(handler, albumNames, offset, trackLimit, forceUpdate, options);
      }

      return trackResult;
   }
}
