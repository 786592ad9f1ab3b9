/*
 * Builds a table of reference-site search links for the item shown on the details screen. Each
 * SearchProvider holds a base URL and up to four format strings. populateTable derives artist,
 * album, track and lyrics queries from the current Listing, and buildPair and buildUri fill a
 * format with the encoded query and append the result to the base URL. Providers with at least one
 * usable link get a title row and a links row in links_table, which onCreateView and refresh clear
 * and rebuild through populateSafely.
 */
package app.details;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

import app.http.UriUtils;
import app.media.Listing;
import app.media.TrackInfo;
import app.util.Logger2;

public class InfoLinksFragment extends TableRowBuilder {

   /**
    * The format arguments come in the order artist, album, track, lyrics. A null format marks a
    * search the site does not offer, and that slot's link is left out.
    */
   @NonNull
   private List<SearchProvider> createProviders() {
      List<SearchProvider> items = Arrays.asList(
            new SearchProvider("discogs", "Discogs", "https://www.discogs.com/search/?", "type=artist&q=%s", "type=release&q=%s", null, "type=artist&q=%s"),
            new SearchProvider("genius", "Genius (lyrics)", "https://genius.com/search?q=", "%s","%s", "%s", null),
            new SearchProvider("lastfm", "Last.fm", "https://www.last.fm/search/", "artists?q=%s", "albums?q=%s", "tracks?q=%s", "artists?q=%s"),
            new SearchProvider("lyricwiki", "LyricWiki", "https://lyrics.fandom.com/wiki/Special:Search?query=", "%s", "%s", "%s", null),
            new SearchProvider("musicbrainz", "MusicBrainz", "https://musicbrainz.org/search?method=indexed&", "type=artist&query=%s", "type=release&query=%s", "type=recording&query=%s", "type=artist&query=%s"),
            new SearchProvider("musixmatch", "Musixmatch (lyrics)", "https://www.musixmatch.com/search/", "%s", "%s", "%s", null),
            new SearchProvider("wikipedia", "Wikipedia", "https://en.wikipedia.org/w/index.php?title=Special%3ASearch&go=Go&search=", "%s", "%s", "%s", "%s")
      );

      return items;
   }

   @Nullable
   private Pair<String, Uri> buildPair(SearchProvider provider, String linkTitle, String format, String query) {
      Uri uri = buildUri(provider, format, query);
      if (uri == null) {
         return null;
      }
      return new Pair<>(linkTitle, uri);
   }

   @Nullable
   private  Uri buildUri(SearchProvider provider, String format, String query) {
      if (format == null || query == null || query.isEmpty()) {
         return null;
      }
      String search = String.format(format, Uri.encode(query));
      // The base URL is joined only after formatting, so percent signs inside it, such as %3A, are
      // never read as format specifiers.
      String url = provider.baseUrl + search;
      Uri uri = UriUtils.parseUri(url);
      return uri;
   }

   private void populateTable(View rootView) {
      Context context = getContext();
      if (context == null) return;

      Listing item = getDetailsItem();
      if (item == null) {
         return;
      }

      TableLayout tableLayout = rootView.findViewById(R.id.links_table);
      if (tableLayout == null) {
         return;
      }
      tableLayout.removeAllViews();

      boolean isTrack = item instanceof TrackInfo;
      String headline;
      String artistName;
      String albumName;
      String trackName;
      String lyrics;
      boolean isDownloaded = isTrack && ((TrackInfo) item).isDownloaded();
      if (isDownloaded) {
         headline = item.getSubtitle();
         artistName = null;
         albumName = null;
         trackName = null;
         lyrics = null;
      }
      else {
         artistName = item.getSortKey();
         albumName = isTrack ? ((TrackInfo) item).getComment() : null;
         trackName = item.getTitle();
         // The track query joins title and artist with a space, e.g. "So What Miles Davis", while
         // the caption row below joins them with " - ".
         headline = artistName != null && !artistName.isEmpty() ?  trackName + " " + artistName : trackName;
         lyrics = item.getSubtitle();
      }

      LayoutInflater inflater = getLayoutInflater();

      // headline is null only when the title is null and there is no artist, or when a downloaded
      // track has no subtitle.
      if (artistName == null && albumName == null && headline == null) {
         // Nothing to search for.
         String title = getString(R.string.no_link_info);
         addTextRow(tableLayout, inflater, 0, title);
         return;
      }

      int index = 0;
      index += isDownloaded
            ? addTextRow(tableLayout, inflater, 0, headline)
            : addTextRow(tableLayout, inflater, 0, artistName != null && !artistName.isEmpty() ? trackName + " - " + artistName : trackName);

      String artistLink = context.getString(R.string.artist_link);
      String albumLink = context.getString(R.string.album_link);
      String trackLink = context.getString(R.string.track_link);
      String lyricLink = context.getString(R.string.lyric_link);

      // Each provider's four formats are tried against the four queries. A provider gets its two
      // rows only when at least one link exists, and index carries forward the values the row
      // builders return.
      for (SearchProvider provider :createProviders()) {
         Pair<String, Uri> artistPair = buildPair(provider, artistLink, provider.artistFormat, artistName);
         Pair<String, Uri> albumPair = buildPair(provider, albumLink, provider.albumFormat, albumName);
         Pair<String, Uri> trackPair = buildPair(provider, trackLink, provider.trackFormat, headline);
         Pair<String, Uri> lyricPair = buildPair(provider, lyricLink, provider.lyricsFormat, lyrics);

         // Some searches are not supported. Only create a row if SOME are supported.
         if (artistPair != null || albumPair != null || trackPair != null || lyricPair != null) {
            List<Pair<String, Uri>> links = Arrays.asList(artistPair, albumPair, trackPair, lyricPair);
            index += addTitleRow(tableLayout, inflater, provider.title, index);
            index += addLinksRow(tableLayout, inflater, index, links, provider);
         }
      }
   }

   /**
    * Logs and swallows any exception, so a bad item cannot break view creation or refresh.
    */
   private void populateSafely(View rootView) {
      try {
         populateTable(rootView);
      } catch (Exception e) {
         Logger2.logError("a", e);
      }
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.fragment_details_links, container, false);
      populateSafely(rootView);
      return rootView;
   }

   @Override
   public void refresh() {
      View rootView = getView();
      if (rootView == null) {
         return;
      }
      populateSafely(rootView);
   }

   /**
    * Describes one site. slug is reported as the site name, and each format is either null or
    * holds one %s for the encoded query.
    */
   private static class SearchProvider implements TableRowBuilder.LinkActions {

      public final String slug;
      public final String title;
      public final String baseUrl;
      public final String artistFormat;
      public final String albumFormat;
      public final String trackFormat;
      public final String lyricsFormat;

      public SearchProvider(String slug, String title, String baseUrl, String artistFormat, String albumFormat, String trackFormat, String lyricsFormat) {
         this.slug = slug;
         this.title = title;
         this.baseUrl = baseUrl;
         this.artistFormat = artistFormat;
         this.albumFormat = albumFormat;
         this.trackFormat = trackFormat;
         this.lyricsFormat = lyricsFormat;
      }

      @Override
      public String getSiteName() {
         return slug;
      }

      @Override
      public String getAnalyticsAction() {
         return "MleDetailsLinks_ClickLink";
      }
   }
}
