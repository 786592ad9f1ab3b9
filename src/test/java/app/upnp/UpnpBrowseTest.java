package app.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.evdelin.app.upnpcast.NavigationDrawerTest;
import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.StartRunner;
import com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest;
import com.evdelin.upnp.medialibrary.settings.UpnpMediaLibrarySettingsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.types.UDN;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.error.BrowseResponse;
import app.media.Listing;
import app.media.DeviceRecord;
import app.media2.DeviceLookup;
import app.upnp2.MusicContentBrowser;
import app.upnp2.UpnpDao;
import app.upnp3.UpnpMediaLibrary;
import paging.cursor.RowData;

/**
 * From the start, the media servers screen adds a stand-in media server on loopback by its
 * descriptor URL, and the app's ContentDirectory client over that screen's UPnP service browses its
 * root and a container, searches it, and reports a server's fault.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpBrowseTest {
    static final String CD = "ContentDirectory";
    static final String ACTIONS = "Browse(in ObjectID:string, in BrowseFlag:string, in Filter:string, in StartingIndex:ui4, "
        + "in RequestedCount:ui4, in SortCriteria:string, out Result:string, out NumberReturned:ui4, out TotalMatches:ui4, "
        + "out UpdateID:ui4) Search(in ContainerID:string, in SearchCriteria:string, in Filter:string, in StartingIndex:ui4, "
        + "in RequestedCount:ui4, in SortCriteria:string, out Result:string, out NumberReturned:ui4, out TotalMatches:ui4, "
        + "out UpdateID:ui4) GetSearchCapabilities(out SearchCaps:string) GetSortCapabilities(out SortCaps:string)";
    private StandInDevice server;

    @Before
    public void setUp() throws Exception {
        server = new StandInDevice("MediaServer", "loopback-server-1").service(CD, ACTIONS, UpnpBrowseTest::contentDirectory);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The stand-in's library: a root holding the "Jazz" folder, which holds two tracks. */
    static String contentDirectory(String action, Map<String, String> in) {
        String res = "<res protocolInfo=\"http-get:*:audio/mpeg:*\" duration=\"0:03:00\">http://127.0.0.1:9/a.mp3</res>";
        String tracks = track("t1", "Blue Song", res) + track("t2", "Green Song", res);
        switch (action) {
            case "GetSearchCapabilities":
                return "<SearchCaps>dc:title,upnp:class,upnp:artist,dc:creator</SearchCaps>";
            case "GetSortCapabilities":
                return "<SortCaps>dc:title</SortCaps>";
            case "Search":
                return in.get("SearchCriteria").contains("Blue") ? result(track("t1", "Blue Song", res), 1) : result("", 0);
            case "Browse":
                String id = in.get("ObjectID");
                if ("BrowseMetadata".equals(in.get("BrowseFlag")))
                    return result("<container id=\"" + id + "\" parentID=\"-1\" searchable=\"1\" childCount=\"1\"><dc:title>"
                        + id + "</dc:title><upnp:class>object.container</upnp:class></container>", 1);
                if (id.equals("0"))
                    return result("<container id=\"jazz\" parentID=\"0\" searchable=\"1\" childCount=\"2\"><dc:title>Jazz</dc:title>"
                        + "<upnp:class>object.container.storageFolder</upnp:class></container>", 1);
                if (id.equals("jazz"))
                    return result(tracks, 2);
                return null;
            default:
                return null;
        }
    }

    static String track(String id, String title, String res) {
        return "<item id=\"" + id + "\" parentID=\"jazz\"><dc:title>" + title + "</dc:title><upnp:artist>Band</upnp:artist>"
            + "<upnp:class>object.item.audioItem.musicTrack</upnp:class>" + res + "</item>";
    }

    static String result(String didl, int count) {
        return "<Result>" + StandInDevice.escape("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
            + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" + didl
            + "</DIDL-Lite>") + "</Result><NumberReturned>" + count + "</NumberReturned><TotalMatches>" + count
            + "</TotalMatches><UpdateID>1</UpdateID>";
    }

    /**
     * From the start, the drawer's media servers screen adds the device by its descriptor URL; returns the UPnP
     * service that screen binds, once it knows the device.
     */
    public static AndroidUpnpService discover(StandInDevice device) throws Exception {
        Activity servers = NavigationDrawerTest.fromDrawer(StartRunner.launch(), R.id.navContextReady);
        shadowOf(servers).clickMenuItem(R.id.actionAddDevice);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.url_input)).setText(device.descriptorUrl());
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidUpnpService upnp = ((UpnpMediaLibrarySettingsActivity) servers).getUpnpService();
        assertTrue(BrowseToNowPlayingTest.await(() -> upnp.getRegistry().t(new UDN(device.udn), false) != null, 300));
        return upnp;
    }

    static List<String> titles(BrowseResponse.BrowseResult result) {
        List<String> titles = new ArrayList<>();
        for (RowData row : result.getItems())
            titles.add(((Listing) row.getObject(0)).getTitle());
        return titles;
    }

    @Test
    public void browsesRootAndContainerAndSearches() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MusicContentBrowser browser = new MusicContentBrowser(context, discover(server));
        DeviceRecord record = DeviceLookup.of("UPNP", server.udn);
        UpnpMediaLibrary.DeviceState state = new UpnpMediaLibrary.DeviceState();

        assertEquals(List.of("Jazz"), titles(browser.searchItems(record, "0", 0, 50, false, null, state)));
        BrowseResponse.BrowseResult jazz = browser.searchItems(record, "0/jazz", 0, 50, false, null, state);
        assertEquals(2, jazz.requireValue());
        assertEquals(List.of("Blue Song", "Green Song"), titles(jazz));

        assertEquals(List.of("Blue Song"), titles(browser.browseChildren(record, "0", "Blue", 0, 50, false, null)));
        assertTrue(server.calls().stream().anyMatch(c -> c.startsWith("Search") && c.contains("dc:title contains \"Blue\"")));
    }

    @Test
    public void reportsTheServersFault() throws Exception {
        MusicContentBrowser browser = new MusicContentBrowser(RuntimeEnvironment.getApplication(), discover(server));
        try {
            browser.searchItems(DeviceLookup.of("UPNP", server.udn), "0/missing", 0, 50, false, null, new UpnpMediaLibrary.DeviceState());
            throw new AssertionError("no fault");
        } catch (UpnpDao.ActionFailure e) {
            String message = e.describe(RuntimeEnvironment.getApplication());
            assertTrue(message, message.startsWith(RuntimeEnvironment.getApplication().getString(R.string.upnp_action_failed))
                && message.endsWith("(401)"));
        }
    }
}
