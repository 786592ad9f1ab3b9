/*
 * Loads the device's audio playlists from MediaStore, sorted by name, and turns each cursor row
 * into an expanded ContainerItem. Each item's key serializes a PLAYLIST tag with the row id. The
 * anonymous CursorMapper passed to runQuery finds the column indexes in readColumns and maps each
 * row through buildPlaylistItem.
 */
package media.library;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.ads.NamedTimestamp;
import app.cursor2.CursorReader;
import app.error.BrowseResponse.BrowseResult;
import app.provider.ProviderException;
import app.media.Listing;
import app.media2.ContainerItem;
import app.media3.MediaLibraryProvider.QueryOptions;
import app.util.Logger2;

public class PlaylistLoader extends MediaQueryBase {

   private static final Uri PLAYLIST_URI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

   private static final String TAG = Logger2.tagFor(PlaylistLoader.class);

   public BrowseResult loadPlaylists(MediaStoreProvider handler, int offset, int limit, boolean forceUpdate, QueryOptions options) throws ProviderException {
      SortOptions sort = new SortOptions(new String[]{"name"});

      return runQuery(handler, PLAYLIST_URI, null, null, null, sort, offset, limit, forceUpdate, options, new CursorMapper() {

         @Override
         public Listing mapRow(MediaStoreProvider handler, Cursor cursor, Object extra) {
            // The extra argument is cast to PlaylistColumns, the type that readColumns returns.
            return buildItem(handler, cursor, (PlaylistColumns) extra);
         }

         @Override
         public PlaylistColumns readColumns(Cursor cursor) {
            PlaylistColumns columns = new PlaylistColumns();
            // Cursor.getColumnIndex returns -1 when a column is absent.
            columns.idIndex = cursor.getColumnIndex("_id");
            columns.nameIndex = cursor.getColumnIndex("name");
            return columns;
         }

         public Listing buildItem(MediaStoreProvider handler, Cursor cursor, PlaylistColumns columnIndexes) {
            return buildPlaylistItem(handler, cursor, columnIndexes);
         }
      });
   }

   private ContainerItem buildPlaylistItem(MediaStoreProvider handler, Cursor cursor, PlaylistColumns columns) {
      // 0 and "???" are the fallbacks passed for the id and the name.
      Long targetId = CursorReader.getLong(cursor, columns.idIndex, 0L);
      String name = CursorReader.getStringOrDefault(cursor, columns.nameIndex, "???");

      NamedTimestamp entityId = new NamedTimestamp("PLAYLIST", targetId);
      String identifier = entityId.serialize();

      ContainerItem result = new ContainerItem(handler.getSource(), identifier, 9, name);

      result.setExpanded(true);

      return result;
   }

   private static class PlaylistColumns {
      int idIndex;
      int nameIndex;
   }
}
