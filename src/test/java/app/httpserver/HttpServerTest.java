package app.httpserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import app.upnp6.ServerConfig;
import app.util.StringUtils;
import browse.MediaStoreServer;
import com.evdelin.ff.FfmpegConverterTest;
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

/**
 * The app's local HTTP server as MusicService starts it (MediaStoreServer on loopback): /msp serves a
 * file the test writes, whole and by range, /t transcodes a WAV through ffmpeg, and bad paths get the
 * servlets' status codes; the UPnP service's stream server (ServerConfig → JettyProxyServer) mounts
 * /mediaproxy and /msp beside the router.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    @Test
    public void mspServesAFileWholeAndByRange() throws Exception {
        byte[] track = new byte[100000];
        new Random(7).nextBytes(track);
        File file = tmp.newFile("track.mp3");
        Files.write(file.toPath(), track);
        String path = AudioProvider.buildMspUri(Uri.fromFile(file), "audio/mpeg", FileFormat.MP3, false).getEncodedPath();

        HttpURLConnection whole = get(path, null);
        assertEquals(200, whole.getResponseCode());
        assertEquals("audio/mpeg", whole.getContentType());
        assertArrayEquals(track, body(whole));

        HttpURLConnection part = get(path, "bytes=1000-1999");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 1000-1999/100000", part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(track, 1000, 2000), body(part));

        HttpURLConnection tail = get(path, "bytes=99990-");
        assertEquals(206, tail.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(track, 99990, 100000), body(tail));

        assertEquals(416, get(path, "bytes=200000-").getResponseCode());
    }

    @Test
    public void badPathsGetTheServletsStatus() throws Exception {
        assertEquals(404, get("/msp/NOPE/1/_data", null).getResponseCode());
        assertEquals(404, get("/msp/MEDIA/" + StringUtils.encodeBase64String("/no/such.mp3") + "/_data", null).getResponseCode());
        assertEquals(400, get("/t/file.mp3?icont=25", null).getResponseCode());
    }

    @Test(timeout = 60000)
    public void transcodesAWavToMp3() throws Exception {
        File wav = tmp.newFile("tone.wav");
        Files.write(wav.toPath(), FfmpegConverterTest.toneWav(44100, 22050));
        String query = "?iuri=" + StringUtils.encodeBase64String(Uri.fromFile(wav).toString())
                + "&icont=" + FileFormat.WAV.ordinal() + "&ienc=" + Codec.PCM.ordinal() + "&rad=0"
                + "&ocont=" + FileFormat.MP3.ordinal() + "&oenc=" + Codec.MP3.ordinal()
                + "&omt=" + StringUtils.encodeBase64String("audio/mpeg");

        HttpURLConnection c = get("/t/file.mp3" + query, null);
        assertEquals(200, c.getResponseCode());
        assertEquals("audio/mpeg", c.getContentType());
        assertEquals("Streaming", c.getHeaderField("transferMode.dlna.org"));
        byte[] mp3 = body(c);
        assertTrue("mp3 bytes: " + mp3.length, mp3.length > 1000);
        assertTrue(Arrays.equals(Arrays.copyOf(mp3, 3), "ID3".getBytes()) || (mp3[0] & 0xff) == 0xff);
    }

    @Test
    public void upnpStreamServerMountsTheProxies() throws Exception {
        // The UPnP service's stream server, as the router opens it on each bind address
        ServerConfig config = new ServerConfig();
        StreamServer upnp = config.createStreamServer(config.createNetworkAddressFactory());
        upnp.f0(InetAddress.getLoopbackAddress(), new RouterImpl(config, null));
        upnp.run();
        try {
            String base = "http://127.0.0.1:" + upnp.getPort();
            // Nothing is queued, so the media proxy has no play path to serve
            HttpURLConnection proxy = (HttpURLConnection) new URL(base + "/mediaproxy/queue/play/1.wav").openConnection();
            proxy.setRequestProperty("Range", "bytes=0-");
            assertEquals(404, proxy.getResponseCode());
            assertEquals(404, ((HttpURLConnection) new URL(base + "/msp/NOPE/1/_data").openConnection()).getResponseCode());
        } finally {
            upnp.stop();
        }
    }
}
