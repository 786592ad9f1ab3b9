package com.evdelin.mediarenderer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.StartRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.time.Duration;

import app.mediaqueue.PlaybackManager;
import app.player.RendererRegistry;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.mediarenderer.service.MusicServiceTest;
import media.library.MediaStoreLibraryTest.MediaStoreStandIn;

/**
 * From the start, the library browser opens a folder of the MediaStore rows the test makes and lists its tracks;
 * a tap on one plays it on this device from a URL that serves it, the next likewise, and the mini player's tap
 * opens now playing with its title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp", shadows = {BrowseToNowPlayingTest.SessionMetadata.class, BrowseToNowPlayingTest.ControllerMetadata.class})
public class BrowseToNowPlayingTest {

    /**
     * Robolectric's MediaSession hands its metadata to no controller and gets no controller's commands;
     * Android's hands it to each and runs the commands on its callback's handler, as these do.
     */
    @Implements(MediaSession.class)
    public static class SessionMetadata extends ShadowMediaSession {
        static MediaMetadata last;
        static final List<ShadowMediaController> controllers = new ArrayList<>();
        static MediaSession.Callback callback;
        static Handler handler;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            last = metadata;
            for (ShadowMediaController controller : controllers) controller.executeOnMetadataChanged(metadata);
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            SessionMetadata.callback = callback;
            SessionMetadata.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class SessionCommands {
        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            MediaSession.Callback callback = SessionMetadata.callback;
            SessionMetadata.handler.post(() -> callback.onPlayFromMediaId(mediaId, extras));
        }
    }

    @Implements(MediaController.class)
    public static class ControllerMetadata extends ShadowMediaController {
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            setMetadata(SessionMetadata.last);
            SessionMetadata.controllers.add(this);
        }
    }

    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    public static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @After
    public void dropProviders() {
        RendererRegistry.disposeAll();
    }

    public static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));  // 200 ms in all: the signature check fails 5 s on
        }
    }

    /** Runs the main looper until done, 10 ms of its clock a step: the signature check fails 5 s on. */
    public static boolean await(BooleanSupplier done, int steps) throws Exception {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return done.getAsBoolean();
    }

    /** MediaStore rows of album "Sea" by Ann, a short WAV file each, that Robolectric's MediaPlayer is told the length of. */
    public static void library(String... songs) throws Exception {
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        for (int i = 0; i < songs.length; i++) {
            ContentValues song = new ContentValues();
            song.put("title", songs[i]);
            song.put("artist", "Ann");
            song.put("artist_id", 1L);
            song.put("album", "Sea");
            song.put("album_id", 10L);
            song.put("duration", 180000);
            song.put("track", i + 1);
            File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), songs[i] + ".wav");
            song.put("_data", MusicServiceTest.writeWav(wav, 2).getPath());
            song.put("mime_type", "audio/wav");
            song.put("_display_name", wav.getName());
            store.insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        }
        // Robolectric's MediaPlayer decodes nothing: it is told each source's length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            handed.add(source);
            return new ShadowMediaPlayer.MediaInfo(20000, 0);
        });
    }

    /** The sources this device's MediaPlayer was handed. */
    static final List<DataSource> handed = new ArrayList<>();

    @Test
    public void tappedTrackPlaysAndShowsInNowPlaying() throws Exception {
        library("Blue", "Amber");
        Activity main = StartRunner.launch();
        View decor = main.getWindow().getDecorView();
        String allMusic = main.getString(R.string.allMusic);
        settle();
        assertTrue(texts(decor), find(decor, allMusic) != null);
        ((View) find(decor, allMusic).getParent()).performClick();  // its tab
        assertTrue(texts(decor), await(() -> find(decor, "Amber") != null && find(decor, "Blue") != null, 150));

        ((View) find(decor, "Amber").getParent().getParent()).performClick();  // its row
        View mini = main.findViewById(R.id.upnp_cast_activity_main_playback_fragment_holder);
        assertTrue(texts(mini), await(() -> find(mini, "Amber") != null, 60));
        // This device's MediaPlayer plays it from a URL that serves the file, and the next track likewise.
        PlaybackManager queue = PlaybackManager.getInstance();
        MusicService service = MusicService.getPlayback().getService();
        assertTrue(await(() -> service.getMediaSession().getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING, 60));
        assertTrue(handed.contains(DataSource.toDataSource(MusicServiceTest.served(queue.getCurrentPosition(), "Amber.wav"))));
        service.onStartCommand(new Intent("com.evdelin.musicservice.ACTION_NEXT"), 0, 2);
        assertTrue(await(() -> queue.getCurrentPosition() == 1 && MusicServiceTest.url(1) != null
                && handed.contains(DataSource.toDataSource(MusicServiceTest.url(1))), 60));
        MusicServiceTest.served(1, "Blue.wav");
        ((ViewGroup) mini).getChildAt(0).performClick();  // the mini player's tap
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), open.getComponent().getClassName());
        Activity playing = Robolectric.buildActivity(PlaybackActivity.class, open).setup().get();
        View nowPlaying = playing.findViewById(R.id.fragment_container);
        assertTrue(texts(nowPlaying), await(() -> find(nowPlaying, "Blue") != null, 30));

        // The app bar's shuffle all reaches the mini player, which queues the whole library.
        shadowOf(main).clickMenuItem(R.id.upnp_cast_main_app_bar_shuffle_all);
        String added = main.getString(R.string.msg_songs_added_to_queue);
        assertTrue(await(() -> added.equals(ShadowToast.getTextOfLatestToast()), 30));
    }
}
