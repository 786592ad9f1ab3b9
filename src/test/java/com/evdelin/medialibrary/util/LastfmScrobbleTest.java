package com.evdelin.medialibrary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evdelin.activity.InAppPurchaseActivityTest;
import com.evdelin.app.upnpcast.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.media2.LocalMediaItem;
import de.umass.util.StringUtilities;
import media.library.MediaStoreProvider;

/** Last.fm scrobbling: a played track queued through WorkManager reaches the web service (a loopback stand-in). */
@RunWith(RobolectricTestRunner.class)
public class LastfmScrobbleTest {

    @Test
    public void scrobbleReachesLastfmThroughWorkManager() throws Exception {
        // The stand-in answers the mobile login with a session and a scrobble with its acceptance.
        List<String> calls = new CopyOnWriteArrayList<>();
        HttpServer lastfm = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        lastfm.createContext("/2.0/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            calls.add(URLDecoder.decode(body, "UTF-8"));
            String reply = body.contains("method=auth.getMobileSession")
                    ? "<session><name>listener</name><key>sk1</key><subscriber>0</subscriber></session>"
                    : "<scrobbles accepted=\"1\" ignored=\"0\"><scrobble><track corrected=\"0\">Song</track><artist corrected=\"0\">Artist</artist>"
                    + "<album corrected=\"0\"/><albumArtist corrected=\"0\"/><timestamp>1</timestamp><ignoredMessage code=\"0\"/></scrobble></scrobbles>";
            byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><lfm status=\"ok\">" + reply + "</lfm>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
        });
        lastfm.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("lastfm_api_root", "http://127.0.0.1:" + lastfm.getAddress().getPort() + "/2.0/")
                    .putString(context.getString(R.string.content_app_pref_key_lastfmscrobbling_username), "listener")
                    .putString(context.getString(R.string.content_app_pref_key_lastfmscrobbling_password), StringUtilities.md5("secret"))
                    .commit();

            // Robolectric leaves manifest providers to the test, and names no process: start WorkManager as the
            // manifest's androidx.startup entry does, in the app's default process.
            ShadowApplication.setProcessName(context.getApplicationInfo().processName);
            // The request waits for a connected (on API 26+ validated) network.
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
            shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
            Robolectric.setupContentProvider(InitializationProvider.class, context.getPackageName() + ".androidx-startup");
            LocalMediaItem track = new LocalMediaItem(MediaStoreProvider.providerId, "ALLMUSIC", "file:///music/song.mp3");
            track.setTitle("Song");
            track.setComposer("Artist");
            LastfmWorkManagerUtil.enqueueScrobble(context, track);

            // The worker pauses 5 s before it scrobbles.
            WorkInfo.State state = null;
            for (int i = 0; i < 400 && state != WorkInfo.State.SUCCEEDED; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                state = WorkManager.getInstance(context).getWorkInfosForUniqueWork("scrobble").get().get(0).getState();
            }
            assertEquals(WorkInfo.State.SUCCEEDED, state);
            String scrobble = null;
            for (String call : calls) {
                if (call.contains("method=track.scrobble")) scrobble = call;
            }
            assertNotNull("no scrobble reached the stand-in: " + calls, scrobble);
            assertTrue(calls.get(0).contains("method=auth.getMobileSession") && calls.get(0).contains("username=listener"));
            Uri sent = Uri.parse("?" + scrobble);
            assertEquals("Song", sent.getQueryParameter("track"));
            assertEquals("Artist", sent.getQueryParameter("artist"));
            assertEquals("sk1", sent.getQueryParameter("sk"));
        } finally {
            lastfm.stop(0);
        }
    }
}
