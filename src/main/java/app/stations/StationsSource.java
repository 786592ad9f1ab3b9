/*
 * Serves the internet-radio tree for browsing and search. The root lists top stations and genres,
 * then any saved station lists or playlists. Each container key is a pair whose first part chooses
 * the listing in loadDefaultPage. Directory listings come from the client, and the root's order
 * and visibility come from the settings saved through ContainerFilter.
 */
package app.stations;

import android.content.Context;

import app.ads.DelimitedPair;
import app.error.BrowseResponse.BrowseResult;
import app.media.Browsable;
import app.media.Listing;
import app.media.Timed;
import app.media.TrackInfo;
import app.media2.ContainerItem;
import app.media3.MediaLibraryProvider;
import app.player.RendererRegistry;
import app.tree.ContainerFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The internet-radio source: top stations, the genre tree and keyword search of the station
 * directory through ShoutcastClient, beside the station lists kept in the local database.
 */
public class StationsSource extends MediaLibraryProvider {
    /**
     * Built for the same device key as the source, so the items it returns belong to this source.
     */
    private final ShoutcastClient client = new ShoutcastClient(StationDevice.STATIONS);

    public StationsSource(Context context) {
        super(StationDevice.STATIONS, "Internet Radio", "Internet Radio");
    }

    /** True for a track of this source. */
    public static boolean isStation(TrackInfo track) {
        // Null-safe: a null track, or a track without a parent, counts as not a station.
        return track != null && track.getParent() != null && track.getParent().isStation();
    }

    /** The debug report's line: whether the source is registered and enabled. */
    public static String getStatus(Context context) {
        MediaLibraryProvider provider = RendererRegistry.getRenderer(StationDevice.STATIONS);
        // Reports "false" both when no renderer is registered under this key and when the
        // registered one is disabled.
        return String.valueOf(provider != null && provider.isEnabled());
    }

    /**
     * Top stations, genres, then the saved station lists (51) and playlists (53) where the store
     * holds them; the auto flag is given by the car screen, which lists the same entries.
     */
    public LinkedHashMap<String, Browsable> buildRootItems(Context context, boolean auto) {
        // Capacity 4 holds the two fixed entries plus at most one list of each saved type.
        LinkedHashMap<String, Browsable> items = new LinkedHashMap<>(4);
        // The key's first part, "STOP", is what loadDefaultPage matches to fetch top stations; the
        // second part is unused for this entry.
        ContainerItem top = new ContainerItem(StationDevice.STATIONS, DelimitedPair.join("STOP", "0"), 18, "Top Stations");
        items.put(top.getKey(), top);
        ContainerItem genres = new ContainerItem(StationDevice.STATIONS, DelimitedPair.join("SGEN", "0"), 19, "Genres");
        items.put(genres.getKey(), genres);
        // Each type is looked up separately, and one that findPlaylist cannot find is left out, so
        // the map can hold two, three or four entries.
        for (int type : new int[] {51, 53}) {
            // Insertion order is the default order that ContainerFilter uses for entries the user
            // has never saved.
            Timed list = findPlaylist(type);
            if (list != null) {
                items.put(list.getKey(), list);
            }
        }
        return items;
    }

    /** The visible root entries in the order the settings screen saved. */
    private BrowseResult getRootChildren() {
        Context context = getContext();
        LinkedHashMap<String, Browsable> roots = buildRootItems(context, false);
        List<Listing> children = new ArrayList<>();
        // The auto flag is false here, so this is the phone's list; loadEntries puts saved entries
        // first in their saved order, then new ones.
        for (ContainerFilter.ChoiceItem entry : ContainerFilter.loadEntries(context, StationDevice.STATIONS.toString(), toSelectionMap(roots))) {
            // Hidden entries are dropped, and so are ids that do not map to a current root item.
            if (entry.isVisible() && roots.get(entry.getId()) != null) {
                children.add(roots.get(entry.getId()));
            }
        }
        // The root is never paged: the total is the number of visible children, and offset and
        // count play no part.
        return MediaLibraryProvider.createResult(children.size(), children);
    }

    @Override
    public BrowseResult loadDefaultPage(Browsable browsable, int offset, int count, boolean assertTrue, QueryOptions options) {
        // A key that is not a pair parses to null and gets an error result rather than an
        // exception.
        DelimitedPair key = DelimitedPair.parse(browsable.getKey());
        if (key == null) {
            return new BrowseResult("Invalid containerId=" + browsable);
        }
        // STOP and SSG pass offset and count on for paging, while SGEN and SPG return whole lists;
        // SPG and SSG take the genre from the key's second part.
        switch (key.getFirst()) {
            case "ROOT":
                return getRootChildren();
            case "STOP":
                return client.getTopStations(offset, count, options);
            case "SGEN":
                return client.getGenres();
            case "SPG":
                return client.getStationsForGenre(key.getSecond());
            case "SSG":
                return client.getGenreStations(key.getSecond(), offset, count, options);
            default:
                return new BrowseResult("Invalid containerId=" + browsable);
        }
    }

    @Override
    protected BrowseResult loadGenericPage(Browsable browsable, int offset, int count, boolean isRemote, QueryOptions options) {
        // Generic and default pages are the same listing here.
        return loadDefaultPage(browsable, offset, count, isRemote, options);
    }

    @Override
    public BrowseResult queryTracks(Browsable browsable, String title, int offset, int count, boolean isRemote, QueryOptions options) {
        // Search matches on the title alone; the browsable and the remote flag are not used.
        return client.searchStations(title, offset, count, options);
    }

    @Override
    public BrowseResult queryAlbums(Browsable browsable, String title, int offset, int count, boolean isRemote, QueryOptions options) {
        // Album and artist queries answer with an error result, not an empty list.
        return new BrowseResult("NOT IMPLEMENTED");
    }

    @Override
    public BrowseResult queryArtists(Browsable browsable, String format, int offset, int count, boolean isRemote, QueryOptions options) {
        return new BrowseResult("NOT IMPLEMENTED");
    }

    @Override
    public String getLibraryTitle() {
        return null;
    }

    @Override
    public String getLibraryId() {
        // The root key "ROOT" joined with "0", which loadDefaultPage maps to getRootChildren.
        return DelimitedPair.join("ROOT", "0");
    }

    @Override
    public String getEmptyMessage() {
        return DelimitedPair.join("ROOT", "0");
    }
}
