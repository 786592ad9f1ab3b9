package app.upnp7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import androidx.mediarouter.media.MediaRouter;

import com.evdelin.app.upnpcast.NavigationDrawerTest;
import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.StartRunner;
import com.evdelin.mediarenderer.service.MusicServiceTest;
import com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.player.RendererRegistry;
import standin.cast.StandInCastSession;
import standin.cast.StandInChromecast;
import standin.cast.media.StandInCastRouteProvider;

/**
 * From the start, a Chromecast (stand-in route, session and device) picked in the output device screen plays a
 * track tapped in the library browser; the session's controls reach it, and the session's end stops playback. With
 * gapless playback set to Always in the Chromecast settings, the track goes as the app's gapless stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp", shadows = {CastHost.ShadowCastContext.class, CastHost.ShadowSessionManager.class,
        UpnpRendererTest.SessionHost.class, UpnpRendererTest.ControlsHost.class},
        instrumentedPackages = {"com.google.android.gms.cast.framework.CastContext", "com.google.android.gms.cast.framework.SessionManager"})
public class CastPlaybackTest {
    @After
    public void forgetTheHost() {
        CastHost.listeners.clear();
        CastHost.current = null;
        RendererRegistry.disposeAll();
        MediaRouter.resetGlobalRouter();
    }

    @Test
    public void tappedTrackCastsFromTheAppsServer_controlsReachTheDevice_anEndedSessionStops() throws Exception {
        BrowseToNowPlayingTest.library("Blue");
        Activity main = StartRunner.launch();
        StandInChromecast device = castBlue(main);
        MediaInfo sent = device.getMediaInfo();
        assertTrue(sent.getContentId(), sent.getContentId().startsWith("http://127.0.0.1:"));
        assertEquals("Blue", sent.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("Ann", sent.getMetadata().getString(MediaMetadata.KEY_ARTIST));
        assertEquals(1, sent.getMetadata().getInt(MediaMetadata.KEY_TRACK_NUMBER));
        try (InputStream in = new URL(sent.getContentId()).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(main.getFilesDir(), "Blue.wav").toPath()), in.readAllBytes());
        }

        // The session's transport controls reach the device; the session's end stops playback.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(main);
        controller.getTransportControls().pause();
        assertTrue(UpnpRendererTest.await(() -> device.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED));
        controller.getTransportControls().seekTo(90000);
        assertTrue(UpnpRendererTest.await(() -> device.getApproximateStreamPosition() == 90000));
        CastHost.endSession(false);
        assertTrue(UpnpRendererTest.await(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_STOPPED));
    }

    /** Settings → Chromecast settings → Gapless playback: Always; the tapped track is cast as the app's gapless stream. */
    @Test
    public void gaplessAlwaysCastsTheAppsGaplessStream() throws Exception {
        BrowseToNowPlayingTest.library("Blue");
        Activity main = StartRunner.launch();
        FragmentActivity settings = (FragmentActivity) NavigationDrawerTest.fromDrawer(main, R.id.navActivityPaused);
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.upnpcast_activity_settings_fragment))
                .findPreference(main.getString(R.string.pref_key_chromecast_settings)).performClick();
        FragmentActivity castSettings = (FragmentActivity) NavigationDrawerTest.next(settings);
        ((PreferenceFragmentCompat) castSettings.getSupportFragmentManager().findFragmentById(R.id.chromecastSettingsContainer))
                .findPreference(main.getString(R.string.pref_key_cast_gapless)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The list's choices, under the gapless info message: the third, Always.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && ((AlertDialog) shown).getListView() != null) {
                shadowOf(((AlertDialog) shown).getListView()).performItemClick(2);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        MediaInfo sent = castBlue(main).getMediaInfo();
        assertTrue(sent.getContentId(), sent.getContentId().matches("http://127\\.0\\.0\\.1:\\d+/mediaproxy/queue/play/\\d+\\.wav\\?ct=WAV&.*"));
        assertEquals("Gapless playback starting with: Blue", sent.getMetadata().getString(MediaMetadata.KEY_TITLE));
        try (InputStream in = new URL(sent.getContentId()).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(main.getFilesDir(), "Blue.wav").toPath()), in.readAllBytes());
        }
    }

    /** While casting, a file manager shares a file with the app: the Chromecast plays it, its session still on. */
    @Test
    public void fileSharedWhileCastingPlaysOnTheChromecast() throws Exception {
        BrowseToNowPlayingTest.library("Blue");
        Activity main = StartRunner.launch();
        StandInChromecast device = castBlue(main);
        MusicServiceTest.share(main, MusicServiceTest.shareFiles("one.wav"));
        assertTrue(UpnpRendererTest.await(() -> device.getMediaInfo() != null
                && "one.wav".equals(device.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE))
                && device.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING));
        assertTrue(CastHost.current.isConnected());
    }

    /**
     * Play services publishes the Chromecast's route; the output device screen lists it, the user picks it (a
     * "Chromecast" model asks which one: the second), and the host starts the Cast session; then "Blue" is tapped
     * in the library browser.
     */
    private static StandInChromecast castBlue(Activity main) throws Exception {
        MediaRouterHolder.addProvider(new StandInCastRouteProvider(main, "living-room", "Living room", "CC1AD845"));
        Activity picker = NavigationDrawerTest.fromDrawer(main, R.id.navContextEvent);
        ListView list = picker.findViewById(R.id.deviceList);
        assertTrue(UpnpRendererTest.await(() -> UpnpRendererTest.indexOf(list, "Living room") >= 0));
        shadowOf(list).performItemClick(UpnpRendererTest.indexOf(list, "Living room"));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.castV2).performClick();
        assertTrue(picker.isFinishing());
        StandInChromecast device = new StandInChromecast();
        CastHost.startSession(new StandInCastSession(main, "s1", device), "s1");

        UpnpRendererTest.tapLibraryTrack(main, "Blue");
        assertTrue(UpnpRendererTest.await(() -> device.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING));
        return device;
    }
}
