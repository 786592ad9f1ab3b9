/*
 * Serves fixed sample albums, artists and tracks in place of MediaStore data. Each page it returns
 * holds one freshly built item. Static counters give every sample a new id on each call, and those
 * counters are shared by all instances. A container key is split at its first colon, and the part
 * before the colon picks which sample list comes back. The three text queries only return error
 * results.
 */
package media.library;

import com.evdelin.app.upnpcast.R;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.ads.NamedTimestamp;
import app.error.BrowseResponse;
import app.media.Browsable;
import app.media.Collection2;
import app.media.Metadata2;
import app.media.TrackInfo;
import app.media2.ContainerItem;
import app.media2.FolderMediaItem;
import app.media2.LocalMediaItem;
import app.media2.PlayableMediaItem;
import app.media3.MediaLibraryProvider;
import paging.cursor.RowData;

/**
 * Fake provider for debugging.
 * This allows testing basic framework without using actual media store data.
 */
public class FakeMusicProvider extends MediaStoreProvider {
    /**
     * Id counters for the sample items. They start at 1, rise by one per sample built, and are
     * never reset.
     */
    private static long nextAlbumId = 1;
    private static long nextArtistId = 1;
    private static long nextTrackId = 1;

    public FakeMusicProvider(Context context) {
        super(context);
    }

    /**
     * Wraps each item as column 0 of a one-column row. That is the column callers such as
     * collectAlbumNames read, and the total count is set to the list size.
     */
    private BrowseResponse.BrowseResult buildResult(List items) {
        int len = items.size();
        RowData[] rows = new RowData[len];
        for (int i=0; i<len; i++) {
            Object item = items.get(i);
            RowData row = new RowData(1);
            row.setValue(0, item);
            rows[i] = row;
        }
        return new BrowseResponse.BrowseResult(rows,len);
    }

    @Override
    public BrowseResponse.BrowseResult queryAlbums(Browsable player, String text, int offset, int limit, boolean forceRemote, MediaLibraryProvider.QueryOptions searchOptions) {
        // Each search returns an error result built from its message instead of throwing.
        return new BrowseResponse.BrowseResult("searchAlbumsQueryResults: Not implemented in fake provider");
    }
    @Override
    public BrowseResponse.BrowseResult queryArtists(Browsable player, String text, int offset, int limit, boolean forceRemote, MediaLibraryProvider.QueryOptions searchOptions) {
        return new BrowseResponse.BrowseResult("searchArtistsQueryResults: Not implemented in fake provider");
    }
    @Override
    public BrowseResponse.BrowseResult queryTracks(Browsable player, String text, int offset, int limit, boolean forceRemote, MediaLibraryProvider.QueryOptions searchOptions) {
        return new BrowseResponse.BrowseResult("searchTracksQueryResults: Not implemented in fake provider");
    }

    @Override
    public BrowseResponse.BrowseResult loadDefaultPage(Browsable container, int offset, int limit, boolean forceRemote, MediaLibraryProvider.QueryOptions queryOptions) {
        String containerId = container.getKey();
        // Container ids have the form "<entityType>:<id>"
        String[] args = containerId.split(":",2);
        if (args.length != 2)
            return new BrowseResponse.BrowseResult("Invalid containerId=" + container);
        try {
            String entityType = args[0];
            // Only the type before the colon is used and the id part is ignored. So any album
            // opens to the sample track, and any artist opens to the sample album.
            switch (entityType) {
                case "ALLMUSIC": return getTracksResult();
                case "ALLALBUMS": return getAlbumsResult();
                case "ALLARTISTS": return getArtistsResult();
                case "ALBUM": return getTracksResult();
                case "ARTIST": return getAlbumsResult();
                case "ROOT": return getRootChildren(queryOptions);
            }
            return new BrowseResponse.BrowseResult("Invalid entityType=" + entityType);
        } catch (Exception e) {
            return new BrowseResponse.BrowseResult("Exception in getServerContainerChildrenQueryResults: " + e.toString());
        }
    }

    @Override
    protected BrowseResponse.BrowseResult loadGenericPage(Browsable browsable, int offset, int limit, boolean forceRemote, MediaLibraryProvider.QueryOptions queryOptions) {
        String containerId = browsable.getKey();
        String[] args = containerId.split(":",2);
        if (args.length!=2)
            return new BrowseResponse.BrowseResult("Invalid containerId=" + browsable);
        try {
            String entityType = args[0];
            switch (entityType) {
                case "ALBUM": return getTracksResult();
                case "ARTIST": return getTracksResult();
                case "ALLMUSIC": return getTracksResult();
                case "ALLALBUMS": return getTracksResult();
                case "ALLARTISTS": return getTracksResult();
                case "ALLGENRES": return getTracksResult();
                case "ROOT": return getTracksResult();
            }
        } catch (Exception e) {
            // This failure result is built from a string resource id, not from the exception's
            // text.
            return new BrowseResponse.BrowseResult(R.string.LOAD_FAILED);
        }
        return getTracksResult();
    }

    /**
     * Root tabs: artists and albums.
     */
    @Override
    protected BrowseResponse.BrowseResult getRootChildren(MediaLibraryProvider.QueryOptions queryOptions) {
        // The artists tab is placed first in the result even though the albums tab is built first.
        // The default item is appended only when the query options ask for a recursive listing.
        ContainerItem albumsTab = new ContainerItem(getSource(),allAlbumsId.serialize(), 3, "Albums");
        albumsTab.setExpanded(true);
        ContainerItem artistsTab = new ContainerItem(getSource(),allArtistsId.serialize(), 5, "Artists");
        artistsTab.setExpanded(true);
        BrowseResponse.BrowseResult tabs = MediaLibraryProvider.createResultOf(artistsTab,albumsTab);
        if (queryOptions!=null&&queryOptions.recursive)
            appendDefaultItem(tabs);
        return tabs;
    }

    public BrowseResponse.BrowseResult getAlbumsResult() {
        List items = new ArrayList();
        items.add(createSampleAlbum());
        return buildResult(items);
    }

    public BrowseResponse.BrowseResult getArtistsResult() {
        List items = new ArrayList();
        items.add(createSampleArtist());
        return buildResult(items);
    }

    public BrowseResponse.BrowseResult getTracksResult() {
        List items = new ArrayList();
        items.add(createSampleTrack());
        return buildResult(items);
    }

    public Metadata2 createSampleAlbum() {
        long id = nextAlbumId++;
        // Each call takes the next album id, so two calls give different keys with the same title,
        // artist and counts.
        PlayableMediaItem item = new PlayableMediaItem(getSource(), new NamedTimestamp("ALBUM",id).serialize(),"Dark Side of the Moon");
        item.setSubtitle("Pink Floyd");
        // The same fixed track count is used for every sample album, whatever its id.
        item.setTrackNumber((short)10); // Track count on the album
        item.setPrimaryUri("Classical Symphonies and Concertos");
        return item;
    }

    public Collection2 createSampleArtist() {
        long id = nextArtistId++;
        // Each call takes the next artist id, so repeated calls give distinct keys with the same
        // artist name.
        FolderMediaItem item = new FolderMediaItem(getSource(), new NamedTimestamp("ARTIST",id).serialize(),"Pink Floyd");
        item.setExpanded(true);
        return item;
    }

    public TrackInfo createSampleTrack() {
        long id = nextTrackId++;
        // The key uses type "MEDIA" with the next track id. All other fields are fixed, so samples
        // differ only in their key.
        NamedTimestamp name = new NamedTimestamp("MEDIA",id);
        LocalMediaItem item = new LocalMediaItem(getSource(), name.serialize(),"Speak to Me / Breathe");
        item.setArtistName("Dark Side of the Moon");
        item.setSubtitle("Pink Floyd");
        item.setGenre("Classical Symphonies and Concertos");
        item.setCoverUrl("1973");
        item.setTimestamp(100L);
        item.setDateText("1:40");
        item.setTimestamp2(1L);
        return item;
    }

}
