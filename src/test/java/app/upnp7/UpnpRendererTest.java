package app.upnp7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ListView;

import androidx.mediarouter.media.MediaRouter;

import com.evdelin.app.upnpcast.R;

import com.evdelin.app.upnpcast.httpserver.UpnpHttpServiceImpl;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.mediarenderer.ui.settings.SelectOutputDeviceActivity;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.transport.impl.NetworkAddressFactoryImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.cast.MediaBrowseRequest;
import app.http.UriSpec;
import app.media.Session;
import app.media2.LocalMediaItem;
import app.media2.TranscodedResource;
import app.model.Container2;
import app.model.QueueItem;
import app.renderer.RendererDevice;
import app.upnp5.UpnpUtils;
import app.upnp.StandInDevice;
import app.upnp.UpnpBrowseTest;
import media.library.MediaStoreProvider;

/** J13/J14: the device picker lists a stand-in UPnP renderer on loopback and picks it; a track plays on it through UpnpPlayback and its LastChange event reaches the app. */
@RunWith(RobolectricTestRunner.class)
public class UpnpRendererTest {
    static final String AVT = "AVTransport(in InstanceID:ui4) ";
    static final String ACTIONS = "SetAVTransportURI(in InstanceID:ui4, in CurrentURI:string, in CurrentURIMetaData:string) "
        + "Play(in InstanceID:ui4, in Speed:string) Pause(in InstanceID:ui4) Stop(in InstanceID:ui4) "
        + "Seek(in InstanceID:ui4, in Unit:string, in Target:string) "
        + "GetMediaInfo(in InstanceID:ui4, out NrTracks:ui4, out MediaDuration:string, out CurrentURI:string, "
        + "out CurrentURIMetaData:string, out NextURI:string, out NextURIMetaData:string, out PlayMedium:string, "
        + "out RecordMedium:string, out WriteStatus:string) "
        + "GetTransportInfo(in InstanceID:ui4, out CurrentTransportState:string, out CurrentTransportStatus:string, out CurrentSpeed:string) "
        + "GetPositionInfo(in InstanceID:ui4, out Track:ui4, out TrackDuration:string, out TrackMetaData:string, "
        + "out TrackURI:string, out RelTime:string, out AbsTime:string, out RelCount:i4, out AbsCount:i4)";
    static final String RC = "GetVolume(in InstanceID:ui4, in Channel:string, out CurrentVolume:ui2:Volume:0-100) "
        + "SetVolume(in InstanceID:ui4, in Channel:string, in DesiredVolume:ui2:Volume:0-100)";
    static final String CM = "GetProtocolInfo(out Source:string, out Sink:string)";

    StandInDevice renderer;
    ServiceController<UpnpHttpServiceImpl> upnp;
    volatile String uri = "", transport = "NO_MEDIA_PRESENT";

    @Before
    public void setUp() throws Exception {
        System.setProperty(NetworkAddressFactoryImpl.SYSTEM_PROPERTY_NET_IFACES, "lo");
        renderer = new StandInDevice("MediaRenderer", "loopback-renderer-1").service("AVTransport", ACTIONS, this::avTransport)
            .service("RenderingControl", RC, (a, in) -> a.equals("GetVolume") ? "<CurrentVolume>30</CurrentVolume>" : "")
            .service("ConnectionManager", CM, (a, in) -> "<Source></Source><Sink>http-get:*:audio/mpeg:*,http-get:*:audio/flac:*</Sink>");
        upnp = Robolectric.buildService(UpnpHttpServiceImpl.class).create();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(context, UpnpUtils.getUpnpServiceClass()), upnp.get().onBind(null));
        UpnpBrowseTest.discover(upnp.get(), renderer);
    }

    @After
    public void tearDown() {
        upnp.destroy();
        renderer.stop();
        MediaRouter.resetGlobalRouter(); // the picker's router outlives this test's framework

        System.clearProperty(NetworkAddressFactoryImpl.SYSTEM_PROPERTY_NET_IFACES);
    }

    String avTransport(String action, Map<String, String> in) {
        switch (action) {
            case "SetAVTransportURI": uri = in.get("CurrentURI"); transport = "STOPPED"; return "";
            case "Play": transport = "PLAYING"; return "";
            case "Pause": transport = "PAUSED_PLAYBACK"; return "";
            case "Stop": transport = "STOPPED"; return "";
            case "Seek": return "";
            case "GetMediaInfo":
                return "<NrTracks>1</NrTracks><MediaDuration>0:03:00</MediaDuration><CurrentURI>" + StandInDevice.escape(uri)
                    + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData><NextURI>NOT_IMPLEMENTED</NextURI><NextURIMetaData>"
                    + "</NextURIMetaData><PlayMedium>NETWORK</PlayMedium><RecordMedium>NOT_IMPLEMENTED</RecordMedium><WriteStatus>NOT_IMPLEMENTED</WriteStatus>";
            case "GetTransportInfo":
                return "<CurrentTransportState>" + transport + "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            case "GetPositionInfo":
                return "<Track>1</Track><TrackDuration>0:03:00</TrackDuration><TrackMetaData></TrackMetaData><TrackURI>"
                    + StandInDevice.escape(uri) + "</TrackURI><RelTime>0:00:10</RelTime><AbsTime>0:00:10</AbsTime><RelCount>0</RelCount><AbsCount>0</AbsCount>";
            default: return null;
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An MP3 track served over HTTP. */
    static QueueItem track() {
        LocalMediaItem track = new LocalMediaItem(MediaStoreProvider.providerId, "MEDIA:-8", "So What");
        TranscodedResource resource = new TranscodedResource(new UriSpec(Uri.parse("http://127.0.0.1:9/so_what.mp3"), true), "audio/mpeg");
        track.setChildren(new CopyOnWriteArrayList<>(new Object[]{resource}));
        track.notifyChange(resource, Session.SelectionStatus.OK, null, null);
        return new app.cast.CastPlayback(new MediaBrowseRequest(null, null, "Kind of Blue", Container2.Kind.ITEM), track);
    }

    @Test
    public void playsPausesSeeksAndSetsVolume_theRenderersEventReachesTheApp() throws Exception {
        MusicService service = Robolectric.buildService(MusicService.class).get();
        UpnpPlayback playback = new UpnpPlayback(service, null, new RouteDevice("UPNP:" + renderer.udn, "Stand-in MediaRenderer", "upnp-avtransport"));
        List<Integer> states = new CopyOnWriteArrayList<>();
        playback.addEventListener(new Renderer.EventListener() {
            @Override public void onTrackChanged(String nowPlaying, long duration, String next, Object context) { }
            @Override public void onError(String error, String next, int cause) { }
            @Override public void onUriChanged(String uri) { }
            @Override public void onProgress(String uri, int state) { states.add(state); }
            @Override public void onStateChanged(String state) { }
        });
        CountDownLatch connected = new CountDownLatch(1);
        playback.setCallback(code -> { if (code == 0) connected.countDown(); });
        await(() -> connected.getCount() == 0);
        assertEquals(0, connected.getCount());

        CountDownLatch loaded = new CountDownLatch(1);
        playback.playFrom(track(), 0, new Renderer.StatusListener() {
            @Override public void onComplete2() { loaded.countDown(); }
            @Override public void onStatus(String status) { throw new AssertionError(status); }
        });
        await(() -> loaded.getCount() == 0);
        assertTrue(uri, uri.contains("so_what.mp3"));
        playback.prepare2(null);
        await(() -> transport.equals("PLAYING"));
        assertEquals(renderer.calls().toString(), "PLAYING", transport);
        // The monitor reads the renderer's state before a pause is sent.
        await(() -> playback.getListener().getTransportState() == TransportState.PLAYING);
        playback.updateTransport(false, false);
        await(() -> transport.equals("PAUSED_PLAYBACK"));
        assertEquals("PAUSED_PLAYBACK", transport);
        playback.setVolume(90000);
        await(() -> renderer.calls().stream().anyMatch(c -> c.startsWith("Seek")));
        assertTrue(renderer.calls().toString(), renderer.calls().stream().anyMatch(c -> c.startsWith("Seek") && c.contains("0:01:30")));
        playback.setVolumeTo(35);
        await(() -> renderer.calls().stream().anyMatch(c -> c.startsWith("SetVolume")));
        assertTrue(renderer.calls().toString(), renderer.calls().stream().anyMatch(c -> c.startsWith("SetVolume") && c.contains("35")));

        // Only the event tells of PLAYING: polls still answer PAUSED_PLAYBACK.
        states.clear();
        renderer.sendLastChange("AVTransport", "<TransportState val=\"PLAYING\"/>", 1);
        await(() -> states.contains(PlaybackStateCompat.STATE_PLAYING));
        assertTrue(states.toString(), states.contains(PlaybackStateCompat.STATE_PLAYING));
        playback.detachService();
    }

    @Test
    public void theDevicePickerListsTheRendererAndPicksIt() throws Exception {
        SelectOutputDeviceActivity picker = Robolectric.buildActivity(SelectOutputDeviceActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.deviceList);
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return indexOf(list, "Stand-in MediaRenderer") >= 0;
        });
        int row = indexOf(list, "Stand-in MediaRenderer");
        assertTrue(row >= 0);
        shadowOf(list).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
        RouteDevice wanted = RouteStore.getWantedDevice(picker);
        assertEquals("UPNP:" + renderer.udn, wanted.getDeviceId());
        assertEquals("upnp-avtransport", wanted.getDeviceType());
        assertTrue(picker.isFinishing());
    }

    static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((RendererDevice) list.getAdapter().getItem(i)).getInfo().getDisplayName()))
                return i;
        return -1;
    }
}
