/*
 * Robolectric tests that call the app's loopback HTTP servers and check status codes, headers and
 * bodies. Each test gets a MediaStoreServer that is started before it and stopped after it. The
 * get helper builds URLs from MediaStoreProvider.localPort when it is called, so it only works
 * after start. The two UPnP tests also create their own stream server from ServerConfig, bound to
 * loopback with a RouterImpl, and stop it in a finally block. The last test additionally runs a
 * JDK HttpServer as the origin that /mediaproxy reads from.
 */
package app.httpserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import app.cast.MediaBrowseRequest;
import app.http.UriSpec;
import app.media.Session;
import app.media2.LocalMediaItem;
import app.media2.TranscodedResource;
import app.mediaqueue.MediaQueue;
import app.mediaqueue.PlaybackManager;
import app.model.QueueItem;
import app.upnp6.ServerConfig;
import app.util.StringUtils;
import browse.MediaStoreServer;
import com.evdelin.ff.FfmpegConverterTest;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.CopyOnWriteArrayList;
import media.format.AudioFormats;
import media.format.AudioFormats.Codec;
import media.format.AudioFormats.FileFormat;
import media.library.AudioProvider;
import media.library.MediaStoreProvider;

import org.fourthline.cling.transport.RouterImpl;
import org.fourthline.cling.transport.spi.StreamServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's local HTTP server as MusicService starts it (MediaStoreServer on loopback): /msp serves a
 * file the app names, whole and by range, and bad paths (also a file no URL of the app names) get the
 * servlets' status codes; the UPnP service's stream server (ServerConfig → JettyProxyServer) mounts
 * /mediaproxy and /msp beside the router, and /mediaproxy streams a queued WAV from a loopback origin.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new test instance for each test method, so each test starts and stops its
     * own server.
     */
    private final MediaStoreServer server = MediaStoreServer.create();

    @Before
    public void start() {
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static HttpURLConnection get(String pathAndQuery, String range) throws Exception {
        URL url = new URL("http://127.0.0.1:" + MediaStoreProvider.localPort + pathAndQuery);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // A null range sends a plain GET with no Range header.
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        // HttpURLConnection.getInputStream throws for 4xx and 5xx responses, so body is only
        // called on successful requests.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    @Test
    public void mspServesAFileWholeAndByRange() throws Exception {
        byte[] track = new byte[100000];
        // The fixed seed 7 produces the same 100000 bytes on every run.
        new Random(7).nextBytes(track);
        File file = tmp.newFile("track.mp3");
        Files.write(file.toPath(), track);
        // Only the encoded path is requested; any query in the built URI is left out.
        String path = AudioProvider.buildMspUri(Uri.fromFile(file), "audio/mpeg", FileFormat.MP3, false).getEncodedPath();

        HttpURLConnection whole = get(path, null);
        assertEquals(200, whole.getResponseCode());
        assertEquals("audio/mpeg", whole.getContentType());
        assertArrayEquals(track, body(whole));

        // HTTP ranges are inclusive, so 1000-1999 is 1000 bytes, which equals copyOfRange(track,
        // 1000, 2000) with its exclusive end.
        HttpURLConnection part = get(path, "bytes=1000-1999");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 1000-1999/100000", part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(track, 1000, 2000), body(part));

        // An open-ended range runs to the last byte: bytes 99990 to 99999, which is 10 bytes.
        HttpURLConnection tail = get(path, "bytes=99990-");
        assertEquals(206, tail.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(track, 99990, 100000), body(tail));

        // A start past the 100000-byte length cannot be satisfied, so the server answers 416.
        assertEquals(416, get(path, "bytes=200000-").getResponseCode());
    }

    @Test
    public void badPathsGetTheServletsStatus() throws Exception {
        // An unknown source kind in the /msp path gets 404.
        assertEquals(404, get("/msp/NOPE/1/_data", null).getResponseCode());
        // A well-formed MEDIA path whose file does not exist also gets 404.
        assertEquals(404, get("/msp/MEDIA/" + StringUtils.encodeBase64String("/no/such.mp3") + "/_data", null).getResponseCode());
        // A /t transcode request with only an input container is rejected with 400.
        assertEquals(400, get("/t/file.mp3?icont=25", null).getResponseCode());

        // A file that is there, but that no URL of the app names, is neither served by path or URI nor transcoded.
        File wav = tmp.newFile("tone.wav");
        Files.write(wav.toPath(), FfmpegConverterTest.toneWav(44100, 22050));
        String uri = StringUtils.encodeBase64String(Uri.fromFile(wav).toString());
        // The WAV file exists, but naming it by its file path still gets 404.
        assertEquals(404, get("/msp/MEDIA/" + StringUtils.encodeBase64String(wav.getPath()) + "/_data", null).getResponseCode());
        assertEquals(404, get("/msp/URI/" + uri + "/" + StringUtils.encodeBase64String("audio/wav") + "/file.wav", null).getResponseCode());
        // Each format and codec parameter is sent as its enum ordinal, and the MIME type is
        // Base64-encoded. Even a complete parameter set for this file gets 400.
        assertEquals(400, get("/t/file.mp3?iuri=" + uri + "&icont=" + FileFormat.WAV.ordinal() + "&ienc=" + Codec.PCM.ordinal()
                + "&rad=0&ocont=" + FileFormat.MP3.ordinal() + "&oenc=" + Codec.MP3.ordinal()
                + "&omt=" + StringUtils.encodeBase64String("audio/mpeg"), null).getResponseCode());
    }

    @Test
    public void upnpStreamServerMountsTheProxies() throws Exception {
        // The UPnP service's stream server, as the router opens it on each bind address
        ServerConfig config = new ServerConfig();
        // The stream server is built the same way the router builds one for each bind address.
        StreamServer upnp = config.createStreamServer(config.createNetworkAddressFactory());
        upnp.init(InetAddress.getLoopbackAddress(), new RouterImpl(config, null));
        upnp.run();
        try {
            String base = "http://127.0.0.1:" + upnp.getPort();
            // Nothing is queued, so the media proxy has no play path to serve
            HttpURLConnection proxy = (HttpURLConnection) new URL(base + "/mediaproxy/queue/play/1.wav").openConnection();
            proxy.setRequestProperty("Range", "bytes=0-");
            // With an empty queue there is no play path to serve, so the proxy returns 404.
            assertEquals(404, proxy.getResponseCode());
            // /msp is mounted on the UPnP port too and gives the same 404 for an unknown source
            // kind as MediaStoreServer does.
            assertEquals(404, ((HttpURLConnection) new URL(base + "/msp/NOPE/1/_data").openConnection()).getResponseCode());
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            upnp.stop();
        }
    }

    /** A queued WAV track from a loopback origin streams through /mediaproxy: the header and data as the origin has them. */
    @Test(timeout = 60000)
    public void mediaProxyStreamsAQueuedWav() throws Exception {
        byte[] wav = FfmpegConverterTest.toneWav(44100, 22050);
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/tone.wav", ex -> {
            // Only the digits of the Range header are kept, so "bytes=0-" gives 0. The handler
            // always answers as if the range were open-ended.
            long from = Long.parseLong(ex.getRequestHeaders().getFirst("Range").replaceAll("\\D", ""));
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (wav.length - 1) + "/" + wav.length);
            // The declared body length is the part of the file from the requested offset to its
            // end.
            ex.sendResponseHeaders(206, wav.length - from);
            ex.getResponseBody().write(wav, (int) from, (int) (wav.length - from));
            ex.close();
        });
        origin.start();
        ServerConfig config = new ServerConfig();
        StreamServer upnp = config.createStreamServer(config.createNetworkAddressFactory());
        upnp.init(InetAddress.getLoopbackAddress(), new RouterImpl(config, null));
        upnp.run();
        try {
            LocalMediaItem track = new LocalMediaItem(MediaStoreProvider.providerId, "MEDIA:-8", "Tone");
            TranscodedResource resource = new TranscodedResource(new UriSpec(Uri.parse(
                    "http://127.0.0.1:" + origin.getAddress().getPort() + "/tone.wav"), true), "audio/wav");
            resource.setCodec(FileFormat.WAV);
            resource.setState(AudioFormats.BitDepth.SS_16);
            resource.setQuality(AudioFormats.SampleRate.SR_44100);
            resource.setPriority(1);
            // The transcoded resource is the track's only child.
            track.setChildren(new CopyOnWriteArrayList<>(new Object[]{resource}));
            track.notifyChange(resource, Session.SelectionStatus.OK, null, null);
            // A queue holding just this track, with it selected.
            MediaBrowseRequest queue = MediaQueue.createQueueFromList(Arrays.asList(track), "Tones", track);
            PlaybackManager.getInstance().startPlayback(RuntimeEnvironment.getApplication(), queue,
                    PlaybackManager.PlayStartMode.PLAYSELECTED, false, null);
            // Polls for up to 100 rounds of 20 ms, idling the main looper each time so that work
            // playback posted to it runs. If time runs out, item is null and the next call fails.
            for (int i = 0; i < 100 && PlaybackManager.getInstance().getCurrentSong() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            QueueItem item = PlaybackManager.getInstance().getCurrentSong();

            HttpURLConnection proxy = (HttpURLConnection) new URL("http://127.0.0.1:" + upnp.getPort()
                    + "/mediaproxy/queue/play/" + item.getId() + ".wav?ct=WAV&ss=16&sr=44100&ch=1").openConnection();
            proxy.setRequestProperty("Range", "bytes=0-");
            assertEquals(206, proxy.getResponseCode());
            assertEquals("audio/wav", proxy.getContentType());
            // Gapless: the stream is announced as 4 GiB, so the WAV header carries the largest sizes
            assertEquals("bytes 0-" + (wav.length - 1) + "/4294967296", proxy.getHeaderField("Content-Range"));
            byte[] streamed = new byte[wav.length];
            try (InputStream in = proxy.getInputStream()) {
                // readFully reads exactly wav.length bytes and fails if the stream ends sooner.
                new DataInputStream(in).readFully(streamed);
            }
            ByteBuffer expected = ByteBuffer.wrap(wav.clone()).order(ByteOrder.LITTLE_ENDIAN);
            // In a 44-byte WAV header, offset 4 holds the RIFF size and offset 40 holds the data
            // size. 4294967296 - 44 = 4294967252, which becomes -44 (0xFFFFFFD4) when cast to int.
            // The rest of the file must arrive unchanged.
            expected.putInt(4, 0xFFFFFFF8).putInt(40, (int) (4294967296L - 44));
            assertArrayEquals(expected.array(), streamed);
        } finally {
            // The queue is cleared and the looper idled before the servers stop, so queued
            // playback work does not outlive the test.
            PlaybackManager.getInstance().clearQueue();
            shadowOf(Looper.getMainLooper()).idle();
            upnp.stop();
            origin.stop(0);
        }
    }
}
