/*
 * Drives the app end to end against a UPnP renderer that a StandInDevice serves on loopback, with
 * the test itself answering its AVTransport actions. Robolectric shadows send a media controller's
 * pause, seek and volume to the session callback and remote volume provider the app registers,
 * through static fields the three shadow classes share. Volatile fields hold the renderer's
 * current URI and transport state, so the test can change what the app's polling reads and then
 * push a LastChange event.
 */
package app.upnp7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.media.VolumeProvider;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.mediarouter.media.MediaRouter;

import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.NavigationDrawerTest;
import com.evdelin.app.upnpcast.StartRunner;
import com.evdelin.mediarenderer.service.MusicServiceTest;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import app.player.RendererRegistry;
import app.renderer.RendererDevice;
import app.upnp.StandInDevice;
import media.library.MediaStoreLibraryTest.MediaStoreStandIn;

/**
 * From the start: a stand-in UPnP renderer on loopback is added and picked in the device picker, a track
 * tapped in the library browser plays on it, the session's transport controls reach it, and its events reach the session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp", shadows = {UpnpRendererTest.SessionHost.class, UpnpRendererTest.ControlsHost.class,
    UpnpRendererTest.ControllerHost.class})
public class UpnpRendererTest {
    /** The system's part that Robolectric leaves out: a controller's transport controls and volume reach its session's callback and remote volume. */
    @Implements(MediaSession.class)
    public static class SessionHost extends ShadowMediaSession {
        /**
         * Static so that ControlsHost and ControllerHost, which hold no session instance, reach
         * whatever the app registered last; the values stay set across tests in the same process.
         */
        static MediaSession.Callback callback;
        static VolumeProvider volume;

        @Implementation
        protected void setCallback(MediaSession.Callback c, Handler handler) {
            // A later null leaves the earlier callback in place, so the transport controls still
            // have a target.
            if (c != null) callback = c;
        }

        @Implementation
        protected void setPlaybackToRemote(VolumeProvider provider) {
            volume = provider;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class ControlsHost {
        @Implementation
        protected void pause() {
            SessionHost.callback.onPause();
        }

        @Implementation
        protected void seekTo(long position) {
            SessionHost.callback.onSeekTo(position);
        }
    }

    @Implements(MediaController.class)
    public static class ControllerHost extends ShadowMediaController {
        @Implementation
        protected void setVolumeTo(int value, int flags) {
            SessionHost.volume.onSetVolumeTo(value);
        }
    }

    // Action lists handed to StandInDevice.service: each entry is an action name followed by its
    // arguments, each with a direction, a name and a type.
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
    volatile String uri = "", transport = "NO_MEDIA_PRESENT";
    // Latches true the first time a GetTransportInfo reply reports PLAYING, and stays true after
    // the state changes.
    volatile boolean playingRead;

    @After
    public void tearDown() {
        if (renderer != null) renderer.stop();
        // Drops renderers registered during the test, because the registry is process-wide and the
        // next test would otherwise find this one.
        RendererRegistry.disposeAll();
        MediaRouter.resetGlobalRouter(); // the picker's router outlives this test's framework
    }

    // Answers AVTransport as a small state machine: SetAVTransportURI stores the URI and moves to
    // STOPPED, Play, Pause and Stop set the state, and Seek changes nothing. Actions without
    // outputs answer an empty string, queries answer their output elements, and any other action
    // gets null.
    String avTransport(String action, Map<String, String> in) {
        switch (action) {
            case "SetAVTransportURI": uri = in.get("CurrentURI"); transport = "STOPPED"; return "";
            case "Play": transport = "PLAYING"; return "";
            case "Pause": transport = "PAUSED_PLAYBACK"; return "";
            case "Stop": transport = "STOPPED"; return "";
            case "Seek": return "";
            case "GetMediaInfo":
                // The URI is escaped because it goes inside XML element text; the three-minute
                // duration matches the inserted song's 180000 ms.
                return "<NrTracks>1</NrTracks><MediaDuration>0:03:00</MediaDuration><CurrentURI>" + StandInDevice.escape(uri)
                    + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData><NextURI>NOT_IMPLEMENTED</NextURI><NextURIMetaData>"
                    + "</NextURIMetaData><PlayMedium>NETWORK</PlayMedium><RecordMedium>NOT_IMPLEMENTED</RecordMedium><WriteStatus>NOT_IMPLEMENTED</WriteStatus>";
            case "GetTransportInfo":
                playingRead |= transport.equals("PLAYING");
                return "<CurrentTransportState>" + transport + "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            case "GetPositionInfo":
                return "<Track>1</Track><TrackDuration>0:03:00</TrackDuration><TrackMetaData></TrackMetaData><TrackURI>"
                    + StandInDevice.escape(uri) + "</TrackURI><RelTime>0:00:10</RelTime><AbsTime>0:00:10</AbsTime><RelCount>0</RelCount><AbsCount>0</AbsCount>";
            default: return null;
        }
    }

    /** Runs the main looper until done, 2 ms of its clock a step: the start's signature check fails 5 s on. */
    /** The library browser's All music tab, then the track's row. */
    static void tapLibraryTrack(Activity main, String title) throws InterruptedException {
        View decor = main.getWindow().getDecorView();
        String allMusic = main.getString(R.string.allMusic);
        // Each step waits because the tab, and then the track, appear only after the looper runs;
        // the click goes to the tab label's parent and to the track label's grandparent, the row.
        assertTrue(await(() -> find(decor, allMusic) != null));
        ((View) find(decor, allMusic).getParent()).performClick();
        assertTrue(await(() -> find(decor, title) != null));
        ((View) find(decor, title).getParent().getParent()).performClick();
    }

    // Each step sleeps 20 ms of wall time so that other threads can work, then advances the looper
    // 2 ms. 1000 steps cap the wait near 20 s of wall time and 2 s of looper clock, and the final
    // check counts a condition met on the last step.
    static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        }
        return done.getAsBoolean();
    }

    static TextView find(View view, String text) {
        // Depth-first search that skips a view that is not VISIBLE along with its children, and
        // returns the first TextView whose text equals the string exactly.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    // Linear search of the picker's adapter by display name, giving -1 while the renderer is not
    // yet listed.
    static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((RendererDevice) list.getAdapter().getItem(i)).getInfo().getDisplayName()))
                return i;
        return -1;
    }

    boolean called(String action, String with) {
        // A recorded call matches only when it starts with the action name followed by a space, so
        // an action whose name merely begins with the given one does not match; an empty string
        // matches any call of that action.
        return renderer.calls().stream().anyMatch(c -> c.startsWith(action + " ") && c.contains(with));
    }

    @Test
    public void tappedTrackPlaysOnThePickedRenderer_controlsAndEventsGoBothWays() throws Exception {
        // The sink lists audio/wav and audio/mpeg over http-get, which covers the WAV track below.
        // GetVolume always answers 30, and the other RenderingControl actions answer empty.
        renderer = new StandInDevice("MediaRenderer", "loopback-renderer-1").service("AVTransport", ACTIONS, this::avTransport)
            .service("RenderingControl", RC, (a, in) -> a.equals("GetVolume") ? "<CurrentVolume>30</CurrentVolume>" : "")
            .service("ConnectionManager", CM, (a, in) -> "<Source></Source><Sink>http-get:*:audio/wav:*,http-get:*:audio/mpeg:*</Sink>");
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Blue.wav");
        MusicServiceTest.writeWav(wav, 2);
        ContentValues song = new ContentValues();
        song.put("title", "Blue");
        song.put("artist", "Ann");
        song.put("artist_id", 1L);
        song.put("album", "Sea");
        song.put("album_id", 10L);
        song.put("duration", 180000);
        song.put("track", 1);
        song.put("_data", wav.getPath());
        song.put("mime_type", "audio/wav");
        song.put("_display_name", wav.getName());
        store.insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        Activity main = StartRunner.launch();

        // The drawer's output device picker: the renderer added by its descriptor URL, then picked.
        Activity picker = NavigationDrawerTest.fromDrawer(main, R.id.navContextEvent);
        shadowOf(picker).clickMenuItem(R.id.addRendererItem);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.url_input)).setText(renderer.descriptorUrl());
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = picker.findViewById(R.id.deviceList);
        assertTrue(await(() -> indexOf(list, "Stand-in MediaRenderer") >= 0));
        shadowOf(list).performItemClick(indexOf(list, "Stand-in MediaRenderer"));
        assertTrue(picker.isFinishing());

        tapLibraryTrack(main, "Blue");
        // Play is awaited because SetAVTransportURI comes before it; once Play is seen, the URI
        // call carrying the title in its metadata must already be recorded.
        assertTrue(renderer.calls().toString(), await(() -> called("Play", "")));
        assertTrue(renderer.calls().toString(), called("SetAVTransportURI", "<dc:title>Blue</dc:title>"));
        // Fetches the URL the renderer was given and compares it byte for byte with the file on
        // disk.
        try (InputStream in = new URL(uri).openStream()) {
            assertArrayEquals(Files.readAllBytes(wav.toPath()), in.readAllBytes());
        }

        // The session's transport controls, once the app has read the renderer's state (it pauses a renderer it saw playing).
        assertTrue(await(() -> playingRead));
        Thread.sleep(200);
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(main);
        // Goes through ControlsHost to SessionHost's callback, which the app answers with an
        // AVTransport Pause.
        controller.getTransportControls().pause();
        assertTrue(renderer.calls().toString(), await(() -> called("Pause", "")));
        assertTrue(await(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED));

        // After the pause, the renderer resumes and pauses on its own: each event reaches the session.
        transport = "PLAYING";
        renderer.sendLastChange("AVTransport", "<TransportState val=\"PLAYING\"/>", 0);
        assertTrue(await(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING));
        transport = "PAUSED_PLAYBACK";
        renderer.sendLastChange("AVTransport", "<TransportState val=\"PAUSED_PLAYBACK\"/>", 1);
        assertTrue(await(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED));
        // 90000 ms becomes Seek target 0:01:30, that is 90 s written as hours, minutes and
        // seconds.
        controller.getTransportControls().seekTo(90000);
        assertTrue(renderer.calls().toString(), await(() -> called("Seek", "0:01:30")));
        // Goes through ControllerHost to the app's VolumeProvider, which is expected to send
        // SetVolume with 35.
        controller.setVolumeTo(35, 0);
        assertTrue(renderer.calls().toString(), await(() -> called("SetVolume", "35")));

        // The renderer stops on its own: only its event tells, its polled state still reads PAUSED_PLAYBACK.
        renderer.sendLastChange("AVTransport", "<TransportState val=\"STOPPED\"/>", 2);
        assertTrue(await(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_STOPPED));
    }
}
