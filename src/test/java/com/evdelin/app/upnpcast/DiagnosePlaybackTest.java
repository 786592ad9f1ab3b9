/*
 * Runs the playback diagnostics screen on a queued or playing track and checks the text of its
 * result rows. Each test first builds process-wide state, either the queue through PlaybackManager
 * or a shared file through MusicService, then opens the screen from the main menu. diagnose builds
 * the screen from the intent the menu produced, taps start and polls the row texts until the done
 * text appears. After each test the queue is cleared and the renderers dropped, so the next test
 * starts empty.
 */
package com.evdelin.app.upnpcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.mediarenderer.service.MusicServiceTest;
import com.evdelin.mediarenderer.ui.DiagnosePlaybackActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.cast.MediaBrowseRequest;
import app.media.Listing;
import app.media2.ContainerItem;
import app.player.RendererRegistry;
import app.storage.local.LocalFileProvider;
import paging.cursor.RowData;
import app.mediaqueue.MediaQueue;
import app.mediaqueue.PlaybackManager;
import app.model.QueueItem;

/** The diagnostics screen, opened from the main menu, checks a short WAV file in the queue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")  // all rows in view
public class DiagnosePlaybackTest {

    /**
     * Flattens a view tree depth-first into its TextViews' texts, each followed by a newline, so a
     * row's label and result read as label, newline, result, the form the assertions search for.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** A 16-bit mono 8 kHz WAV of a tenth of a second of silence. */
    static File writeWav(File dir) throws Exception {
        // DataOutputStream writes big-endian, so every WAV header field is byte-reversed into the
        // little-endian order the format uses.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 1600 data bytes at 8000 samples per second of 2 bytes each make 800 samples, or 0.1 s;
        // the RIFF size is 36 + 1600 = 1636, the header bytes after the size field plus the data.
        int data = 1600;
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + data));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Format tag 1 is PCM, and the next field is one channel.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        // Byte rate is 8000 × 1 channel × 2 bytes = 16000, and the block align below is 2 bytes
        // per frame.
        out.writeInt(Integer.reverseBytes(16000));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(data));
        // All-zero samples, which is silence for 16-bit PCM.
        out.write(new byte[data]);
        File wav = new File(dir, "tone.wav");
        try (FileOutputStream file = new FileOutputStream(wav)) {
            file.write(bytes.toByteArray());
        }
        return wav;
    }

    @After
    public void dropQueue() {
        PlaybackManager.getInstance().clearQueue();  // the queue and the registry are process-wide
        RendererRegistry.disposeAll();
    }

    @Test
    public void diagnoseMenuChecksALocalFile() throws Exception {
        Activity main = StartRunner.launch();
        File wav = writeWav(main.getFilesDir());
        // The file as the local files browser lists its folder.
        ContainerItem folder = new ContainerItem(LocalFileProvider.FILE_SYSTEM_ROOT, wav.getParent(), 16, "files");
        List<Listing> tracks = new ArrayList<>();
        // First page of up to 50 rows from the folder; column 0 of each row holds the Listing.
        for (RowData row : RendererRegistry.getRenderer(LocalFileProvider.FILE_SYSTEM_ROOT).loadItemsPage(folder, 0, 50, false, null).getItems()) {
            tracks.add((Listing) row.getObject(0));
        }
        // createQueueFromList wraps the listings in a browse request whose filter list holds the
        // QueueItems to append.
        MediaBrowseRequest album = MediaQueue.createQueueFromList(tracks, "Album", null);
        List<QueueItem> items = new ArrayList<>();
        for (Object entry : album.getFilter().getList()) items.add((QueueItem) entry);
        PlaybackManager.getInstance().clearQueue();  // the queue is process-wide
        PlaybackManager.getInstance().getCurrentPlaylist().appendAll(items);
        // Index 0 makes the single file current, so it is the track the screen diagnoses.
        PlaybackManager.getInstance().setQueueIndex(0);

        String shown = diagnose(main);
        assertTrue(shown, shown.contains("Title: tone.wav") && shown.contains("Device: This device"));
        assertTrue(shown, shown.contains("File can be reached\nOK. URL = file://" + wav.getAbsolutePath()));
        assertTrue(shown, shown.contains("File can be read\nOK"));
        // The format row reports the header writeWav wrote: 16 bits, 8 kHz, one channel.
        assertTrue(shown, shown.contains("File format\nOK. Format = WAV 16bit 8kHz Mono"));
        // The local decoder check runs last (Robolectric's MediaExtractor reads no tracks from a file), then the end row.
        assertTrue(shown, shown.contains("Device can play the format\nFailed. Your Android device could not find any tracks"));
        assertTrue(shown, shown.contains(main.getString(R.string.testsDone)));  // each row rebinds when its test ends
    }

    /** Opens the diagnostics from the main menu, runs them and gives the rows' texts once they are done. */
    private static String diagnose(Activity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.upnp_cast_main_app_bar_menu_diagnose);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Robolectric records the intent instead of starting the activity, so the test checks its
        // target and builds the screen from that intent.
        assertEquals(DiagnosePlaybackActivity.class.getName(), intent.getComponent().getClassName());
        DiagnosePlaybackActivity screen = Robolectric.buildActivity(DiagnosePlaybackActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        list.findViewById(R.id.headerStartButton).performClick();
        // Up to 120 rounds of 25 ms of sleep and looper time, about 3 s, until the done text
        // appears.
        for (int i = 0; i < 120 && !texts(list).contains(screen.getString(R.string.testsDone)); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));  // the list lays out on the next frame
        }
        return texts(list);
    }

    /** With the screen open, another track of the queue becomes current: refresh and start diagnose that one. */
    @Test
    public void refreshTakesTheTrackNowCurrent() throws Exception {
        Activity main = StartRunner.launch();
        File wav = writeWav(main.getFilesDir());
        // A second file with the same content; only the names tell the two queue entries apart.
        java.nio.file.Files.copy(wav.toPath(), new File(wav.getParent(), "tone2.wav").toPath());
        ContainerItem folder = new ContainerItem(LocalFileProvider.FILE_SYSTEM_ROOT, wav.getParent(), 16, "files");
        List<Listing> tracks = new ArrayList<>();
        for (RowData row : RendererRegistry.getRenderer(LocalFileProvider.FILE_SYSTEM_ROOT).loadItemsPage(folder, 0, 50, false, null).getItems()) {
            tracks.add((Listing) row.getObject(0));
        }
        // Sorting by title makes tone.wav index 0 and tone2.wav index 1, because '.' sorts before
        // '2'.
        tracks.sort((a, b) -> a.getTitle().compareTo(b.getTitle()));
        List<QueueItem> items = new ArrayList<>();
        for (Object entry : MediaQueue.createQueueFromList(tracks, "Album", null).getFilter().getList()) items.add((QueueItem) entry);
        PlaybackManager.getInstance().clearQueue();
        PlaybackManager.getInstance().getCurrentPlaylist().appendAll(items);
        PlaybackManager.getInstance().setQueueIndex(0);

        shadowOf(main).clickMenuItem(R.id.upnp_cast_main_app_bar_menu_diagnose);
        DiagnosePlaybackActivity screen = Robolectric.buildActivity(DiagnosePlaybackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertTrue(texts(list), texts(list).contains("Title: tone.wav"));
        // Changes the current track after the screen has opened; the screen still shows tone.wav
        // until it is refreshed.
        PlaybackManager.getInstance().setQueueIndex(1);
        list.findViewById(R.id.headerRefreshButton).performClick();
        list.findViewById(R.id.headerStartButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        assertTrue(texts(list), texts(list).contains("Title: tone2.wav"));
    }

    /** A shared WAV playing on this device: the diagnostics take the URL its player has and reach the file through it. */
    @Test
    public void diagnoseMenuReachesAPlayingSharedFile() throws Exception {
        // Every data source reports a 20000 ms duration and no preparation delay, so the shadow
        // player can prepare the shared WAV.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        Activity main = StartRunner.launch();
        ArrayList<Uri> shared = new ArrayList<>(List.of(MusicServiceTest.track("one.wav")));
        MusicService service = MusicServiceTest.share(main, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/wav")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared));
        try {
            // Waits up to 100 rounds for the service's player to hold a URL, which the diagnostics
            // then take as the file's address.
            for (int i = 0; i < 100 && MusicServiceTest.url(0) == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            String shown = diagnose(main);
            assertTrue(shown, shown.contains("Title: one.wav") && shown.contains("File can be reached\nOK. URL = http://127.0.0.1:"));
            assertTrue(shown, shown.contains("File can be read\nOK"));
        } finally {
            // Destroying the service in finally stops it even when an assertion fails, so it does
            // not carry over into later tests.
            service.onDestroy();
        }
    }

    /** The main menu's codec list (the device's audio decoders) and Cast state report, each in a dialog. */
    @Test
    public void codecAndCastMenusShowTheirReports() throws Exception {
        Activity main = StartRunner.launch();
        MediaFormat pcm = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 8000, 1);
        // Registers one raw audio decoder so the codec report has a known entry to find.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.raw.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(pcm).build()).build());
        shadowOf(main).clickMenuItem(R.id.upnp_cast_main_app_bar_codec_info);
        shadowOf(Looper.getMainLooper()).idle();
        String codecs = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(codecs, codecs.contains("Codec Name: c2.android.raw.decoder\n  isEncoder: false\n  audio/raw"));
        shadowOf(main).clickMenuItem(R.id.upnp_cast_main_app_bar_cast_info);
        shadowOf(Looper.getMainLooper()).idle();
        String cast = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // Only the report's opening and the presence of a MediaRouter part are checked.
        assertTrue(cast, cast.startsWith("CastContext") && cast.contains("MediaRouter"));
    }
}
