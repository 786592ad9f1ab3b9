/*
 * Drives the app end to end against a StandInDevice playing a ContentDirectory server on loopback.
 * setUp builds the server from the compact action list with contentDirectory as its handler, which
 * answers Browse and Search from a fixed library and faults on everything else. openServer adds
 * the server through the media servers screen, runs the automatic setup service by hand and brings
 * the main screen back to the front; each test then polls the UI with until, which runs the main
 * looper's pending work between real-time sleeps. tearDown stops the HTTP server and disposes the
 * app's renderers so no state carries into the next test.
 */
package app.upnp;

import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.find;
import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.evdelin.app.upnpcast.NavigationDrawerTest;
import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.StartRunner;
import com.evdelin.mediarenderer.service.MusicServiceTest;
import com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest;
import com.evdelin.mediarenderer.ui.LibrarySearchTest;
import com.evdelin.upnp.medialibrary.settings.UpnpMediaLibrarySettingsActivity;
import com.evdelin.upnp.service.UpnpAutoConfigureService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.types.UDN;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.player.RendererRegistry;

/**
 * From the start, the media servers screen adds a stand-in media server on loopback by its descriptor URL and the
 * user picks it; the main screen then shows the server's root folders as tabs and a folder's tracks, the toolbar's
 * search finds a track through the server's Search, a track whose res has no protocolInfo plays on this device, and a
 * folder the server faults on shows the failure.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpBrowseTest {
    static final String CD = "ContentDirectory";
    /**
     * No argument names a related state variable, so each gets its own A_ARG_ variable named from
     * its action and argument.
     */
    static final String ACTIONS = "Browse(in ObjectID:string, in BrowseFlag:string, in Filter:string, in StartingIndex:ui4, "
        + "in RequestedCount:ui4, in SortCriteria:string, out Result:string, out NumberReturned:ui4, out TotalMatches:ui4, "
        + "out UpdateID:ui4) Search(in ContainerID:string, in SearchCriteria:string, in Filter:string, in StartingIndex:ui4, "
        + "in RequestedCount:ui4, in SortCriteria:string, out Result:string, out NumberReturned:ui4, out TotalMatches:ui4, "
        + "out UpdateID:ui4) GetSearchCapabilities(out SearchCaps:string) GetSortCapabilities(out SortCaps:string)";
    private StandInDevice server;

    @Before
    public void setUp() throws Exception {
        // The device is never announced on the network, so the app can only reach it through the
        // URL typed in addServer.
        server = new StandInDevice("MediaServer", "loopback-server-1").service(CD, ACTIONS, UpnpBrowseTest::contentDirectory);
    }

    @After
    public void tearDown() {
        server.stop();
        RendererRegistry.disposeAll();
    }

    /**
     * The stand-in's library: a root holding the "Jazz" folder, which holds two tracks, a "Plain" folder whose track's
     * res has no protocolInfo, and a "Broken" one it faults on.
     */
    static String contentDirectory(String action, Map<String, String> in) {
        String res = "<res protocolInfo=\"http-get:*:audio/mpeg:*\" duration=\"0:03:00\">http://127.0.0.1:9/a.mp3</res>";
        String tracks = track("t1", "Blue Song", res) + track("t2", "Green Song", res);
        switch (action) {
            case "GetSearchCapabilities":
                return "<SearchCaps>dc:title,upnp:class,upnp:artist,dc:creator</SearchCaps>";
            case "GetSortCapabilities":
                return "<SortCaps>dc:title</SortCaps>";
            case "Search":
                // Any criteria containing "Blue" finds just t1; anything else is an empty result,
                // not a fault.
                return in.get("SearchCriteria").contains("Blue") ? result(track("t1", "Blue Song", res), 1) : result("", 0);
            case "Browse":
                String id = in.get("ObjectID");
                // Metadata requests answer for any id with a container titled by that id, so even
                // "broken" resolves here; only listing its children faults.
                if ("BrowseMetadata".equals(in.get("BrowseFlag")))
                    return result("<container id=\"" + id + "\" parentID=\"-1\" searchable=\"1\" childCount=\"1\"><dc:title>"
                        + id + "</dc:title><upnp:class>object.container</upnp:class></container>", 1);
                if (id.equals("0"))
                    return result(folder("jazz", "Jazz") + folder("plain", "Plain") + folder("broken", "Broken"), 3);
                if (id.equals("jazz"))
                    return result(tracks, 2);
                if (id.equals("plain"))
                    return result(track("t3", "Red Song", "<res duration=\"0:03:00\">http://127.0.0.1:9/c.mp3</res>"), 1);
                return null;
            default:
                return null;
        }
    }

    static String folder(String id, String title) {
        return "<container id=\"" + id + "\" parentID=\"0\" searchable=\"1\" childCount=\"2\"><dc:title>" + title
            + "</dc:title><upnp:class>object.container.storageFolder</upnp:class></container>";
    }

    static String track(String id, String title, String res) {
        return "<item id=\"" + id + "\" parentID=\"jazz\"><dc:title>" + title + "</dc:title><upnp:artist>Band</upnp:artist>"
            + "<upnp:class>object.item.audioItem.musicTrack</upnp:class>" + res + "</item>";
    }

    static String result(String didl, int count) {
        // The DIDL-Lite is escaped because Result carries it as text; NumberReturned and
        // TotalMatches are equal, so every listing fits in a single page.
        return "<Result>" + StandInDevice.escape("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
            + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" + didl
            + "</DIDL-Lite>") + "</Result><NumberReturned>" + count + "</NumberReturned><TotalMatches>" + count
            + "</TotalMatches><UpdateID>1</UpdateID>";
    }

    /** The drawer's media servers screen adds the device by its descriptor URL; returns that screen once it knows it. */
    static Activity addServer(Activity main, StandInDevice device) throws Exception {
        Activity servers = NavigationDrawerTest.fromDrawer(main, R.id.navContextReady);
        shadowOf(servers).clickMenuItem(R.id.actionAddDevice);
        // Idling lets the add-device dialog show before it is fetched as the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.url_input)).setText(device.descriptorUrl());
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidUpnpService upnp = ((UpnpMediaLibrarySettingsActivity) servers).getUpnpService();
        assertTrue(until(() -> upnp.getRegistry().getDevice(new UDN(device.udn), false) != null));
        return servers;
    }

    /** Runs the main looper's due tasks until done, without stepping its clock: the signature check fails 5 s on. */
    static boolean until(BooleanSupplier done) throws Exception {
        // At most 50 rounds of 200 ms, about 10 s of real time; each round runs what background
        // threads have posted to the main looper.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The last check runs after the loop, so a condition met in the final round still passes.
        return done.getAsBoolean();
    }

    /**
     * From the start, the media servers screen adds the stand-in; the user taps it in the screen's Library tab, its
     * automatic setup runs (as Android runs the service the screen starts) and the screen closes onto the main
     * screen, which now browses the server. Returns the main screen.
     */
    Activity openServer() throws Exception {
        Activity main = StartRunner.launch();
        Activity servers = addServer(main, server);
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // The main screen is paused and stopped by hand so that it can be restarted and resumed
        // once the media servers screen finishes.
        host.callActivityOnPause(main);  // under the media servers screen
        host.callActivityOnStop(main);
        View list = servers.getWindow().getDecorView();
        ((View) find(list, servers.getString(R.string.tab_media_library_settings)).getParent()).performClick();
        // The list shows once the screen's 3 s search for servers ends.
        assertTrue(texts(list), BrowseToNowPlayingTest.await(() -> find(list, "Stand-in MediaServer") != null, 400));
        ((View) find(list, "Stand-in MediaServer").getParent().getParent()).performClick();  // its row
        shadowOf(Looper.getMainLooper()).idle();
        Intent setup;
        // Started services are taken off the queue until the setup service's intent comes up; the
        // others are dropped unrun.
        while (!(setup = shadowOf(servers.getApplication()).getNextStartedService()).getComponent().getClassName()
            .equals(UpnpAutoConfigureService.class.getName())) { }
        // Creating the service and starting it with that intent runs the setup as Android would.
        Robolectric.buildService(UpnpAutoConfigureService.class, setup).create().startCommand(0, 1);
        // The media servers screen finishes only once the setup has run.
        assertTrue(texts(list), until(servers::isFinishing));
        host.callActivityOnRestart(main);
        host.callActivityOnStart(main);
        host.callActivityOnResume(main);
        return main;
    }

    @Test
    public void browsesRootAndContainerAndSearches() throws Exception {
        Activity main = openServer();
        View shown = main.getWindow().getDecorView();
        // The root's folders are the main screen's tabs; the Jazz tab lists its tracks.
        assertTrue(texts(shown), until(() -> find(shown, "Jazz") != null));
        ((View) find(shown, "Jazz").getParent()).performClick();
        assertTrue(texts(shown), until(() -> find(shown, "Blue Song") != null && find(shown, "Green Song") != null));

        // The toolbar's search lists what the server's Search found, in place of the tabs.
        LibrarySearchTest.search(main, "Blue");
        // Green Song's absence shows that search results replaced the Jazz tab's listing rather
        // than being added to it.
        assertTrue(texts(shown), until(() -> find(shown, "Blue Song") != null && find(shown, "Green Song") == null));
        // The log proves the text typed became a title search the server received; the whole log
        // is the failure message.
        assertTrue(server.calls().toString(),
            server.calls().stream().anyMatch(c -> c.startsWith("Search") && c.contains("dc:title contains \"Blue\"")));
    }

    /** A server may leave out a res's protocolInfo: the track is listed, and a tap plays its URL on this device all the same. */
    @Test
    public void playsATrackWithoutProtocolInfo() throws Exception {
        List<DataSource> handed = new ArrayList<>();
        // Every data source the player is given is recorded, and each is reported as 20000 ms
        // long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> { handed.add(source); return new ShadowMediaPlayer.MediaInfo(20000, 0); });
        Activity main = openServer();
        View shown = main.getWindow().getDecorView();
        assertTrue(texts(shown), until(() -> find(shown, "Plain") != null));
        ((View) find(shown, "Plain").getParent()).performClick();
        assertTrue(texts(shown), until(() -> find(shown, "Red Song") != null));
        ((View) find(shown, "Red Song").getParent().getParent()).performClick();  // its row
        String url = "http://127.0.0.1:9/c.mp3";
        // Playing means the player was handed the res URL, though the res carried no protocolInfo.
        assertTrue(until(() -> handed.contains(DataSource.toDataSource(url))));
        assertEquals(url, MusicServiceTest.url(0));
    }

    @Test
    public void reportsTheServersFault() throws Exception {
        Activity main = openServer();
        View shown = main.getWindow().getDecorView();
        assertTrue(texts(shown), until(() -> find(shown, "Broken") != null));
        ((View) find(shown, "Broken").getParent()).performClick();
        String failed = main.getString(R.string.upnp_action_failed);
        // The failure line must begin with the app's failure text and end with the server's error
        // code, 401, in parentheses.
        assertTrue(texts(shown), until(() -> Arrays.stream(texts(shown).split("\n"))
            .anyMatch(line -> line.startsWith(failed) && line.endsWith("(401)"))));
    }
}
