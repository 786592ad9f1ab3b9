package app.upnp7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.StartRunner;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.mediarenderer.ui.settings.CastRouteSource;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.cast.MediaBrowseRequest;
import app.http.UriSpec;
import app.media.Session;
import app.media2.LocalMediaItem;
import app.media2.TranscodedResource;
import app.renderer.CastRendererDevice;
import app.model.Container2;
import app.model.QueueItem;
import app.settings.CastPreferences;
import media.format.AudioFormats;
import media.library.MediaStoreProvider;
import standin.cast.StandInCastSession;
import standin.cast.StandInChromecast;
import standin.cast.media.StandInCastRouteProvider;

/** From the start, a Chromecast picked as the output (stand-in route, session and device) plays a library track through CastPlayback over the app's MusicService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CastHost.ShadowCastContext.class, CastHost.ShadowSessionManager.class},
        instrumentedPackages = {"com.google.android.gms.cast.framework.CastContext", "com.google.android.gms.cast.framework.SessionManager"})
public class CastPlaybackTest {
    private final StandInChromecast device = new StandInChromecast();
    private CastPlayback playback;
    private final CopyOnWriteArrayList<Integer> states = new CopyOnWriteArrayList<>();

    @Before
    public void pickAndConnect() throws Exception {
        Context context = StartRunner.launch().getApplication();
        // The Chromecast's route as Play services publishes it; the device picker lists it and it is picked.
        MediaRouterHolder.addProvider(new StandInCastRouteProvider(context, "living-room", "Living room", "CC1AD845"));
        idle();
        List<?> listed = new CastRouteSource(context, MediaRouterHolder.getRouter(), false).getRoutes();
        assertEquals(1, listed.size());
        CastRendererDevice picked = (CastRendererDevice) listed.get(0);
        assertEquals("Living room", picked.getInfo().getDisplayName());
        assertEquals("ccvunk", picked.getInfo().getDeviceType());
        picked.prepare(context);
        RouteStore.setWantedRoute(context, picked.getInfo().getDeviceId());
        idle();
        playback = new CastPlayback(MusicService.getPlayback().getService(), picked.getInfo());
        playback.addEventListener(new Renderer.EventListener() {
            @Override public void onTrackChanged(String nowPlaying, long duration, String next, Object context) { }
            @Override public void onError(String error, String next, int cause) { }
            @Override public void onUriChanged(String uri) { }
            @Override public void onProgress(String uri, int state) { states.add(state); }
            @Override public void onStateChanged(String state) { }
        });
        playback.stop2();
        CastHost.startSession(new StandInCastSession(context, "s1", device), "s1");
    }

    @After
    public void forgetTheHost() {
        MediaStoreProvider.resetProxyAddress();
        CastHost.listeners.clear();
        CastHost.current = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A FLAC track of the library (16 bit, 44.1 kHz, stereo). */
    private QueueItem track(String url) {
        LocalMediaItem track = new LocalMediaItem(MediaStoreProvider.providerId, "MEDIA:-7", "Blue in Green");
        track.setSubtitle("Miles Davis");
        TranscodedResource resource = new TranscodedResource(new UriSpec(Uri.parse(url), true), "audio/flac");
        resource.setCodec(AudioFormats.FileFormat.FLAC);
        resource.setState(AudioFormats.BitDepth.SS_16);
        resource.setQuality(AudioFormats.SampleRate.SR_44100);
        resource.setPriority(2);
        track.setChildren(new CopyOnWriteArrayList<>(new Object[]{resource}));
        track.notifyChange(resource, Session.SelectionStatus.OK, null, null);
        return new app.cast.CastPlayback(new MediaBrowseRequest(null, null, "Kind of Blue", Container2.Kind.ITEM), track);
    }

    private void load(QueueItem item) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        playback.playFrom(item, 0, new Renderer.StatusListener() {
            @Override public void onComplete2() { done.countDown(); }
            @Override public void onStatus(String status) { done.countDown(); }
        });
        for (int i = 0; i < 200 && done.getCount() > 0; i++) {
            idle();
            done.await(20, TimeUnit.MILLISECONDS);
        }
        idle();
    }

    @Test
    public void castsTheTrackFromTheAppsServerWithItsMetadata_pauseAndSeekReachTheDevice_anEndedSessionStops() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Gapless on: the device is sent the app's own /mediaproxy stream (the HTTP service publishes its address).
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(CastPreferences.getGaplessKey(context), context.getString(R.string.pref_value_gapless_always)).apply();
        MediaStoreProvider.setProxyAddress("127.0.0.1", 8192);
        QueueItem item = track("file:///sdcard/Music/blue_in_green.flac");
        load(item);

        MediaInfo sent = device.getMediaInfo();
        assertEquals("http://127.0.0.1:8192/mediaproxy/queue/play/" + item.getId() + ".wav?ct=FLAC&ss=16&sr=44100&ch=2",
                sent.getContentId());
        assertEquals("audio/wav", sent.getContentType());
        MediaMetadata metadata = sent.getMetadata();
        assertEquals("Gapless playback starting with: Blue in Green", metadata.getString(MediaMetadata.KEY_TITLE));
        assertEquals("Miles Davis", metadata.getString(MediaMetadata.KEY_ARTIST));
        assertEquals(item.getId(), sent.getCustomData().getLong("qitemId"));
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device.getPlayerState());

        playback.stopPlayer(true);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device.getPlayerState());
        playback.setVolume(60000);
        assertEquals(60000L, device.getApproximateStreamPosition());

        CastHost.endSession(false);
        assertNull(playback.getSession());
        assertEquals(Integer.valueOf(1), states.get(states.size() - 1));
        assertTrue(states.contains(6));
    }
}
