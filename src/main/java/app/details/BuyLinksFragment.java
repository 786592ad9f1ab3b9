/*
 * Builds a table of shopping-search links for the item shown on the details screen. populateTable
 * reads the current Listing from the base class and picks query strings from it. It then asks each
 * BuyLink from createProviders to turn those strings into search URIs, and adds a title row and a
 * links row for every provider that yields at least one link. onCreateView and refresh both go
 * through populateSafely, which clears and refills the same links_table. Each BuyLink also acts as
 * its row's LinkActions, supplying a slug and an analytics action.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.media.Listing;
import app.media.TrackInfo;
import app.util.Logger2;

public class BuyLinksFragment extends TableRowBuilder {

   /**
    * Builds a fresh list on each call, and its order is the order of the provider sections in the
    * table.
    */
   @NonNull
   private List<BuyLinksFragment.BuyLink> createProviders() {
      List<BuyLinksFragment.BuyLink> items = new ArrayList<BuyLinksFragment.BuyLink>(10);
      items.add(new HdTracksLink());
      items.add(new PrestoClassicalLink());
      items.add(new PrestoJazzLink());
      items.add(new AmazonCdVinylLink());
      items.add(new AmazonClassicalLink());
      items.add(new AmazonDigitalLink());
      items.add(new EbayLink());
      return items;
   }

   /**
    * Returns silently when there is no context, no current item or no links_table, leaving the
    * view as it was.
    */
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
      // Clearing the table first keeps a repeated refresh from stacking a second copy of every
      // row.
      tableLayout.removeAllViews();

      boolean isTrack = item instanceof TrackInfo;
      String headline;
      String artistName;
      String albumName;
      String trackName;
      String lyrics;
      // A downloaded track gets only a headline query, taken from its subtitle, and every other
      // query stays null.
      boolean isDownloaded = isTrack && ((TrackInfo) item).isDownloaded();
      if (isDownloaded) {
         headline = item.getSubtitle();
         artistName = null;
         albumName = null;
         trackName = null;
         lyrics = null;
      }
      else {
         // In this branch the sort key is the artist query, the track comment is the album query
         // (tracks only) and the subtitle is the lyrics query, while headline stays null.
         artistName = item.getSortKey();
         albumName = isTrack ? ((TrackInfo) item).getComment() : null;
         trackName = item.getTitle();
         headline = null;
         lyrics = item.getSubtitle();
      }

      LayoutInflater inflater = getLayoutInflater();

      // When all three checked queries are null, no provider can build a link, so a single
      // placeholder row is shown instead.
      if (artistName == null && albumName == null && headline == null) {
         // Nothing to search for.
         String title = getString(R.string.no_link_info);
         addTextRow(tableLayout, inflater, 0, title);
         return;
      }

      // index adds up the values returned by the row builders and passes the total to each later
      // call as its position. The caption row shows the headline for downloaded items; otherwise
      // it shows "title - artist", e.g. "So What - Miles Davis", or just the title when the sort
      // key is null or empty.
      int index = 0;
      index += isDownloaded
            ? addTextRow(tableLayout, inflater, 0, headline)
            : addTextRow(tableLayout, inflater, 0, artistName != null && !artistName.isEmpty() ? trackName + " - " + artistName : trackName);

      String artistLink = context.getString(R.string.artist_link);
      String albumLink = context.getString(R.string.album_link);
      String trackLink = context.getString(R.string.track_link);
      String lyricLink = context.getString(R.string.lyric_link);

      // The four queries map to search types 1 artist, 2 album, 3 track and 4 lyrics. A null or
      // empty query, or a null URI, gives a null pair for that slot.
      for (BuyLinksFragment.BuyLink buyLink :createProviders()) {
         Pair<String, Uri> artistPair = buyLink.buildPair(artistLink, 1, artistName);
         Pair<String, Uri> albumPair = buyLink.buildPair(albumLink, 2, albumName);
         Pair<String, Uri> trackPair = buyLink.buildPair(trackLink, 3, headline);
         Pair<String, Uri> lyricPair = buyLink.buildPair(lyricLink, 4, lyrics);

         // Some searches are not supported. Only create a row if SOME are supported.
         if (artistPair != null || albumPair != null || trackPair != null || lyricPair != null) {
            // Arrays.asList keeps the null entries, so every slot stays at a fixed position and
            // addLinksRow always receives four entries.
            List<Pair<String, Uri>> links = Arrays.asList(artistPair, albumPair, trackPair, lyricPair);
            index += addTitleRow(tableLayout, inflater, buyLink.getTitle(), index);
            index += addLinksRow(tableLayout, inflater, index, links, buyLink);
         }
      }
   }

   /**
    * Any exception while building rows is logged and swallowed, so onCreateView and refresh do not
    * fail. The table may then hold only the rows added before the failure.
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

   /**
    * getView is null before onCreateView and after the view has been destroyed, so there is
    * nothing to refill then.
    */
   @Override
   public void refresh() {
      View rootView = getView();
      if (rootView == null) {
         return;
      }
      populateSafely(rootView);
   }

   /**
    * Describes one search provider: a display title, a slug reported as the site name, and a base
    * URI that subclasses extend into a search URL.
    */
   private static abstract class BuyLink  implements TableRowBuilder.LinkActions {

      private final String title;
      private final String slug;
      final Uri baseUri;

      BuyLink(@NonNull String title, @NonNull String slug, @NonNull String baseUrl) {
         this.title = title;
         this.slug = slug;
         this.baseUri = Uri.parse(baseUrl);
      }

      /**
       * Returns null when the query is null or empty or the subclass gives no URI, so unsupported
       * searches drop out of the links row.
       */
      @Nullable
      private Pair<String, Uri> buildPair(String linkTitle, int type, String query) {
         if (query == null || query.isEmpty()) {
            return null;
         }
         Uri uri = buildSearchUri(type, query);
         if (uri == null) {
            return null;
         }
         return new Pair<>(linkTitle, uri);
      }

      /**
       * Every subclass here ignores type and runs the same keyword search, whichever field the
       * query came from.
       */
      @NonNull
      abstract public Uri buildSearchUri(int type, @NonNull String query);

      @Override
      public String getSiteName() {
         return slug;
      }

      @Override
      public String getAnalyticsAction() {
         return "MleDetailsBuy_ClickLink";
      }

      String getTitle() {
         return title;
      }
   }

   private static abstract class AmazonLinkBase extends BuyLinksFragment.BuyLink {

      AmazonLinkBase(String title, String slug, String baseUrl) {
         super(title, slug, baseUrl);
      }

      /**
       * appendQueryParameter keeps the base URL's existing parameters and appends an encoded
       * keywords parameter, e.g. "Blue Train" becomes keywords=Blue%20Train.
       */
      @Override
      public Uri buildSearchUri(int type, @NonNull String query) {
         Uri uri = baseUri.buildUpon()
               .appendQueryParameter("keywords", query)
               .build();
         return uri;
      }
   }

   private static abstract class PrestoLinkBase extends BuyLinksFragment.BuyLink {

      PrestoLinkBase(String title, String slug, String baseUrl) {
         super(title, slug, baseUrl);
      }

      @Override
      public Uri buildSearchUri(int type, @NonNull String query) {
         Uri uri = baseUri.buildUpon()
               .appendQueryParameter("search_query", query)
               .build();
         return uri;
      }
   }

   private static abstract class HdTracksLinkBase extends BuyLinksFragment.BuyLink {

      HdTracksLinkBase(String title, String slug, String baseUrl) {
         super(title, slug, baseUrl);
      }

      /**
       * The query sits after a '#' inside the path, so it is encoded by hand and set with
       * encodedPath to avoid a second escaping. For example, "Kind of Blue" gives base +
       * "/#/search?q=Kind%20of%20Blue".
       */
      @Override
      public Uri buildSearchUri(int type, @NonNull String query) {
         String path = "/#/search?q=" + Uri.encode(query);
         Uri uri = baseUri.buildUpon()
               .encodedPath(path)
               .build();
         return uri;
      }
   }

   private static class HdTracksLink extends HdTracksLinkBase {

      HdTracksLink() {
         super("HDtracks", "hdtracks-us", "https://www.hdtracks.com");
      }
   }

   private static class PrestoClassicalLink extends PrestoLinkBase {

      PrestoClassicalLink() {
         super("Presto Classical", "presto-classical", "https://www.prestomusic.com/classical/search");
      }
   }

   private static class PrestoJazzLink extends PrestoLinkBase {

      PrestoJazzLink() {
         super("Presto Jazz", "presto-jazz", "https://www.prestomusic.com/jazz/search");
      }
   }

   private static class AmazonCdVinylLink extends AmazonLinkBase {

      AmazonCdVinylLink() {
         super("Amazon (CDs & Vinyl)", "amazon-cdvinyl", "https://www.amazon.com/gp/search?ie=UTF8&tag=YOUR_ASSOCIATE_TAG&linkCode=ur2&linkId=YOUR_MUSIC_LINK_ID&camp=1789&creative=9325&index=music");
      }
   }

   private static class AmazonClassicalLink extends AmazonLinkBase {

      AmazonClassicalLink() {
         super("Amazon (Classical)", "amazon-classical", "https://www.amazon.com/gp/search?ie=UTF8&tag=YOUR_ASSOCIATE_TAG&linkCode=ur2&linkId=YOUR_CLASSICAL_LINK_ID&camp=1789&creative=9325&index=classical");
      }
   }

   private static class AmazonDigitalLink extends AmazonLinkBase {

      AmazonDigitalLink() {
         super("Amazon (Digital Music)", "amazon-digital", "https://www.amazon.com/gp/search?ie=UTF8&tag=YOUR_ASSOCIATE_TAG&linkCode=ur2&linkId=YOUR_DIGITAL_LINK_ID&camp=1789&creative=9325&index=digital-music");
      }
   }

   private static class EbayLink extends BuyLink {

      private final Uri trackingUri;

      EbayLink() {
         super("eBay", "ebay","https://www.ebay.com/sch/i.html?_from=R40&_trksid=p2380057.m570.l1312.R1.TR0.TRC2.A0.H1.TRS2&_sacat=11233");
         // Build the tracking URL
         this.trackingUri = Uri.parse("http://rover.ebay.com/rover/1/711-53200-19255-0/1?ff3=4&pub=YOUR_PUBLISHER_ID&toolid=10001&campid=YOUR_CAMPAIGN_ID&customid=");
      }

      /**
       * Builds the search URL with _nkw, then appends that whole string as the mpre parameter of
       * trackingUri. appendQueryParameter percent-encodes it, so its own '&' and '=' do not become
       * outer parameters.
       */
      @Override
      @NonNull
      public Uri buildSearchUri(int type, @NonNull String query) {
         Uri searchUri = baseUri.buildUpon()
               .appendQueryParameter("_nkw", query)
               .build();
         // Tack on the URL to mpre
         Uri commissionUri = trackingUri.buildUpon()
               .appendQueryParameter("mpre", searchUri.toString())
               .build();
         return commissionUri;
      }
   }

}
