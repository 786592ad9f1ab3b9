package app.upnp2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.message.header.ServiceTypeHeader;
import org.fourthline.cling.model.types.ServiceType;

import app.ContentApplication;
import app.http.UriSpec;
import app.media.DeviceRecord;
import app.media.Browsable;
import app.media.Listing;
import app.media.Session;
import app.media2.BaseMediaItem;
import app.media2.ContainerItem;
import app.media2.LocalMediaItem;
import app.media2.PlayableMediaItem;
import app.media2.TranscodedResource;
import app.media3.MediaLibraryProvider;
import app.upnp3.UpnpMediaLibrary;
import app.upnp5.UpnpUtils;
import app.util.Logger2;
import media.format.AudioFormats;
import paging.cursor.RowData;

/**
 * Supplies a fixed, canned music library in place of a real media server. Only searchItems returns
 * content. It treats the filter as a container id and builds a three-level tree of root
 * containers, one album and one song, whose art and audio URLs point at the configured host. Every
 * other browse, list and search call returns an empty result, isAvailable reports false, and
 * getDevice and getUpnpService return null. Results go through toBrowseResult, which wraps each
 * item in a one-column row.
 */
public class FakeUpnpDao implements RendererApi {
    public static final String TAG = "i";
    /** The fake server's host and port: this machine unless the "fake_upnp_server" setting names another. */
    private static String server = "127.0.0.1:8200";
    /**
     * The setting is read with the current static value as its default, and the result replaces
     * the static field for every instance, so the most recently constructed instance decides the
     * host.
     */
    public FakeUpnpDao(Context context) {
        Logger2.info(TAG, "UpnpDaoImpl - constructor");
        server = PreferenceManager.getDefaultSharedPreferences(context).getString("fake_upnp_server", server);
    }

    /**
     * Converts a list of media items into a browse result.
     */
    private ItemResult toBrowseResult(List<? extends Listing> items) {
        // Builds one single-column row per item, in list order, and the total count equals the
        // number of rows, so no paging is applied. An item that is neither Browsable nor Session
        // calls assertFail; if that returns, the item is still added.
        RowData[] rows = new RowData[items.size()];
        int i=0;
        for(Listing item : items) {
            if(!(item instanceof Browsable) && !(item instanceof Session)) {
                ContentApplication.assertFail();
            }

            RowData rd = new RowData(1);
            rd.setValue(0, item);
            rows[i++]=rd;
        }
        return new ItemResult(rows, items.size());
    }

    @Override
    public boolean isAvailable(DeviceRecord record) {
        return false;
    }

    @Override
    public String getDeviceName(DeviceRecord record) {
        return "";
    }

    @Override
    public ItemResult browseDevice(DeviceRecord record) {
        RowData[] rows = new RowData[0];

        return new ItemResult(rows, rows.length);
    }

    @Override
    public String getManufacturer(DeviceRecord record) {
        return "";
    }

    @Override
    public String getModelName(DeviceRecord record) {
        // Only the model name identifies the fake; device name and manufacturer are empty strings.
        return "Fake";
    }

    @Override
    public ItemResult browseContainer(DeviceRecord record, String containerIdIn, String filter, int skip, int limit, boolean reverse, MediaLibraryProvider.QueryOptions options) {
        RowData[] rows = new RowData[0];

        return new ItemResult(rows, rows.length);
    }

    @Override
    public ItemResult searchItems(DeviceRecord descriptor, String filter, int offset, int limit, boolean reverse, MediaLibraryProvider.QueryOptions opt, UpnpMediaLibrary.DeviceState state) {
        // fake implementation.
        List<Listing> items = new ArrayList<>();
        if(TextUtils.equals(filter, "0")) {
            items.add(new ContainerItem(descriptor, "FAKE_ALBUMS", 3, "Albums"));
            items.add(new ContainerItem(descriptor, "FAKE_ARTISTS", 5, "Artists"));
            items.add(new ContainerItem(descriptor, "FAKE_GENRES", 7, "Genres"));
        } else if(TextUtils.equals(filter, "FAKE_ALBUMS")) {
            BaseMediaItem album = new PlayableMediaItem(descriptor, "FAKE_ALBUM/1", "Dust On My Shoes");
            album.setSubtitle("Mick Thomas");
            // Art and media URLs are built from the host field at call time, so a changed setting
            // applies to the next search.
            album.setArtLargeUri(new UriSpec(Uri.parse("http://" + server + "/AlbumArt/114-3288.jpg"), false));
            album.setArtSmallUri(new UriSpec(Uri.parse("http://" + server + "/AlbumArt/114-3288.jpg"), false));
            items.add(album);
        } else if(TextUtils.equals(filter, "FAKE_ALBUM/1")) {
            LocalMediaItem song = new LocalMediaItem(descriptor, "FAKE_ALBUM/1/1", "As Far as the Eye Can See");
            song.setSubtitle("Mick Thomas");
            song.setArtistName("Dust On My Shoes");

            // A single FLAC resource with its format fields set; it becomes the song's only child
            // and is then passed to notifyChange with SelectionStatus.OK.
            TranscodedResource tr = new TranscodedResource(new UriSpec(Uri.parse("http://" + server + "/MediaItems/3288.flac"), false), "audio/x-flac");
            tr.setCodec(AudioFormats.FileFormat.FLAC);
            tr.setEncoding(AudioFormats.Codec.UNKNOWN);
            tr.setReplayGain(true);
            tr.setQuality(AudioFormats.SampleRate.SR_44100);
            tr.setState(AudioFormats.BitDepth.SS_16);

            CopyOnWriteArrayList<TranscodedResource> resources = new CopyOnWriteArrayList<>();
            resources.add(tr);
            song.setChildren(resources);
            song.notifyChange(tr, Session.SelectionStatus.OK, null, null);

            song.setArtLargeUri(new UriSpec(Uri.parse("http://" + server + "/AlbumArt/114-3288.jpg"), false));
            song.setArtSmallUri(new UriSpec(Uri.parse("http://" + server + "/AlbumArt/114-3288.jpg"), false));
            items.add(song);
        }

        return toBrowseResult(items);
    }

    @Override
    public String getUdn(DeviceRecord record) {
        // A fixed string rather than a UDN, the same for every record.
        return "modelName=Fake";
    }

    @Override
    public ItemResult browseChildren(DeviceRecord record, String containerIdIn, String filter, int skip, int limit, boolean reverse, MediaLibraryProvider.QueryOptions options) {
        RowData[] rows = new RowData[0];

        return new ItemResult(rows, rows.length);
    }

    @Override
    public ItemResult browseMetadata(DeviceRecord descriptor, String filter, String xEntityId, int offset, int limit, boolean reverse, MediaLibraryProvider.QueryOptions options) {
        RowData[] rows = new RowData[0];

        return new ItemResult(rows, rows.length);
    }

    @Override
    public UpnpMediaLibrary.MatchPair getContentCache(DeviceRecord record) {
        return new UpnpMediaLibrary.MatchPair();
    }

    @Override
    public ItemResult searchContainer(DeviceRecord record, String xEntityId, int offset, int limit, boolean reverse, MediaLibraryProvider.QueryOptions options, UpnpMediaLibrary.DeviceState state) {
        RowData[] rows = new RowData[0];

        return new ItemResult(rows, rows.length);
    }

    /**
     * No cling service backs this class, so callers get null here and from getDevice.
     */
    @Override
    public AndroidUpnpService getUpnpService() {
        return null;
    }

    @Override
    public ItemResult listItems(DeviceRecord record, String path, int skip, int limit) {
        RowData[] rows = new RowData[0];

        return new ItemResult(rows, rows.length);
    }

    @Override
    public Device getDevice(DeviceRecord diff) {
        return null;
    }

    @Override
    public ServiceType getServiceType() {
        return UpnpUtils.CONTENT_DIRECTORY_TYPE;
    }

    @Override
    public ServiceTypeHeader getServiceTypeHeader() {
        return UpnpUtils.CONTENT_DIRECTORY_HEADER;
    }
}
