/*
 * Supplies the recent-items part of the media library: two fixed group containers plus the album
 * and track lists behind them. The lists come from the handler's audio and media loaders with
 * fixed page sizes.
 */
package media.library;

import com.evdelin.app.upnpcast.R;
import android.content.Context;

import app.ContentApplication;
import app.ads.DelimitedPair;
import app.error.BrowseResponse.BrowseResult;
import app.provider.ProviderException;
import app.media2.ContainerItem;
import app.media3.MediaLibraryProvider;
import app.media3.MediaLibraryProvider.QueryOptions;

public class RecentLoader extends MediaQueryBase {

   BrowseResult loadLatest(MediaStoreProvider handler, boolean forceUpdate, QueryOptions options) throws ProviderException {
      // Always requests the first 50 cached albums, since this method takes no offset or limit.
      return handler.audioHandler.getCachedAlbums(handler, 0, 50, forceUpdate, options);
   }

   BrowseResult loadRecentGroups(MediaStoreProvider handler, int offset, int limit, boolean forceUpdate, QueryOptions options) {
      Context appContext = ContentApplication.getAppContext();

      // Both keys carry the same parameter "0", so the two identifiers differ only by their tag.
      String parameter = "0";
      DelimitedPair key = new DelimitedPair("RCNTALBMS", parameter);
      ContainerItem albumItem = new ContainerItem(handler.getSource(), key.serialize(), 3, appContext.getString(R.string.RECENT_ALBUMS_TITLE));
      albumItem.setExpanded(true);

      key = new DelimitedPair("RCNTRTRCKS", parameter);
      // Unlike the albums container, this one is not marked expanded.
      ContainerItem trackItem = new ContainerItem(handler.getSource(), key.serialize(), 8, appContext.getString(R.string.RECENT_TRACKS_TITLE));

      return MediaLibraryProvider.createResultFromItems(2, albumItem, trackItem);
   }

   BrowseResult loadRecentTracks(MediaStoreProvider handler, boolean forceUpdate, QueryOptions options) throws ProviderException {
      if (options == null) {
         options = new QueryOptions();
      }
      // Changes the caller's options object in place, so the query and hidden values remain after
      // the call. Only the first 100 songs are requested.
      options.query = "dateadded";
      options.hidden = true;
      BrowseResult result = handler.mediaHandler.getAllSongs(handler, 0, 100, forceUpdate, options);
      return result;
   }

}
