/*
 * UI tests that search the music library through the toolbar, through a media browser client of
 * MusicService, and through now playing's show-album item. start fills a content provider
 * registered as "media" with three songs (two on album Sea by Ann, one on Ice by Bob) and then
 * launches the app. search submits text in the toolbar's SearchView and passes the resulting
 * intent to deliver. deliver hands an intent to the running launcher and returns the text of the
 * topmost fragment. browse connects a MediaBrowserCompat to MusicService.
 */
package com.evdelin.mediarenderer.ui;

import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.await;
import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.find;
import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.settle;
import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.StartRunner;
import com.evdelin.mediarenderer.service.MusicService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import app.player.RendererRegistry;
import media.library.MediaStoreLibraryTest.MediaStoreStandIn;

/**
 * From the start: the toolbar's search lists matching albums, artists and tracks, as does a media browser client's
 * (Android Auto's) search of the browser service; now playing's "show album" opens the album.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class LibrarySearchTest {

    @After
    public void dropProviders() {
        // Renderers registered during a test are disposed so the next test starts without them.
        RendererRegistry.disposeAll();
    }

    static Activity start() throws Exception {
        // Registering under the "media" authority means the MediaStore.Audio URIs used below
        // resolve to this provider.
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        String[][] songs = {{"Blue Moon", "Ann", "Sea"}, {"Amber", "Ann", "Sea"}, {"Cold", "Bob", "Ice"}};
        for (int i = 0; i < songs.length; i++) {
            ContentValues song = new ContentValues();
            song.put("title", songs[i][0]);
            song.put("artist", songs[i][1]);
            // The first two songs share artist id 1 and album id 10; the third has artist 2 and
            // album 11.
            song.put("artist_id", i < 2 ? 1L : 2L);
            song.put("album", songs[i][2]);
            song.put("album_id", i < 2 ? 10L : 11L);
            song.put("duration", 180000);
            song.put("track", i + 1);
            song.put("_data", "/sdcard/Music/" + songs[i][0] + ".mp3");
            song.put("mime_type", "audio/mpeg");
            store.insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
            ContentValues album = new ContentValues();
            // Album and artist rows are inserted once per song, so Sea and Ann are inserted twice;
            // how duplicates are handled is up to the provider.
            album.put("_id", i < 2 ? 10L : 11L);
            album.put("album", songs[i][2]);
            album.put("artist", songs[i][1]);
            store.insert(android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, album);
            ContentValues artist = new ContentValues();
            artist.put("_id", i < 2 ? 1L : 2L);
            artist.put("artist", songs[i][1]);
            store.insert(android.provider.MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, artist);
        }
        // The app launches only after all rows are in place, so the library sees all three songs.
        return StartRunner.launch();
    }

    /** Hands the intent to the running singleTop launcher and returns the texts of the browse fragment on top. */
    static String deliver(Activity main, Intent intent) throws Exception {
        // Calls onNewIntent directly on the existing activity instead of starting a new one.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent);
        settle();
        List<Fragment> all = ((FragmentActivity) main).getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the one on top; an empty list would
        // throw.
        return texts(all.get(all.size() - 1).getView());
    }

    /** Types the query into the toolbar's search view and submits it; the view sends its search intent to the launcher. */
    public static String search(Activity main, String query) throws Exception {
        SearchView view = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.upnp_cast_main_app_bar_menu_search).getActionView();
        // Robolectric's SearchManager reads no searchable meta-data: the view gets the launcher's, as the platform reads it.
        ActivityInfo info = main.getPackageManager().getActivityInfo(main.getComponentName(), PackageManager.GET_META_DATA);
        // getActivityMetaData is a hidden static method, so it is reached by reflection and
        // invoked with a null target.
        view.setSearchableInfo((SearchableInfo) SearchableInfo.class.getMethod("getActivityMetaData",
                Context.class, ActivityInfo.class, int.class).invoke(null, main, info, 0));
        // Submitting makes the view start an ACTION_SEARCH intent. Robolectric records that intent
        // instead of running it, and getNextStartedActivity returns it.
        view.setQuery(query, true);
        return deliver(main, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void searchListsMatchingAlbumsArtistsAndTracks() throws Exception {
        Activity main = start();
        settle();
        // The library's own search opened and closed again leaves the app bar's items shown.
        Menu menu = shadowOf(main).getOptionsMenu();
        menu.findItem(R.id.search_action).expandActionView();
        menu.findItem(R.id.search_action).collapseActionView();
        assertTrue(menu.findItem(R.id.upnp_cast_main_app_bar_menu_search).isVisible());
        // "bo" matches the artist "Bob" regardless of case, so Bob's album Ice and track Cold are
        // listed, and Ann's track Amber is not.
        String shown = search(main, "bo");
        assertTrue(shown, shown.contains("Ice") && shown.contains("Bob") && shown.contains("Cold") && !shown.contains("Amber"));
        // A blank query (the search view sends none) is searched as empty text, which matches everything.
        shown = deliver(main, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "  "));
        assertTrue(shown, shown.contains("Sea") && shown.contains("Ann") && shown.contains("Amber") && shown.contains("Cold"));
    }

    /** Connects a media browser client, as Android Auto does, to the app's browser service. */
    public static MediaBrowserCompat browse(Activity main) throws Exception {
        // No root hints are passed, so the service sees null extras.
        MediaBrowserCompat browser = new MediaBrowserCompat(main, new ComponentName(main, MusicService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        assertTrue(await(browser::isConnected, 20));
        return browser;
    }

    @Test
    public void mediaBrowserSearchListsTheLibrarysMatches() throws Exception {
        // As Android Auto does: a media browser client of the app's browser service searches it.
        MediaBrowserCompat browser = browse(start());
        List<String> found = new ArrayList<>();
        // onError adds a marker so the wait ends either way, and the final assertion's message
        // then shows "error".
        browser.search("bo", null, new MediaBrowserCompat.SearchCallback() {
            @Override
            public void onSearchResult(String query, Bundle extras, List<MediaBrowserCompat.MediaItem> items) {
                for (MediaBrowserCompat.MediaItem item : items) found.add("" + item.getDescription().getTitle());
            }
            @Override
            public void onError(String query, Bundle extras) {
                found.add("error");
            }
        });
        // The results arrive asynchronously, so the test polls until the list is non-empty.
        assertTrue(await(() -> !found.isEmpty(), 100));
        assertTrue(found.toString(), found.contains("Ice") && found.contains("Bob") && found.contains("Cold") && !found.contains("Amber"));
    }

    @Test
    public void nowPlayingShowsTheTracksAlbum() throws Exception {
        // Every media source reports a 180000 ms duration and no preparation delay, so playback
        // can start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        Activity main = start();
        // "blue" matches "Blue Moon" regardless of case.
        search(main, "blue");
        ((View) find(main.getWindow().getDecorView(), "Blue Moon").getParent().getParent()).performClick();  // plays it
        settle();
        // PlaybackActivity is built directly because Robolectric does not start activities from
        // intents.
        PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class, new Intent(main, PlaybackActivity.class)).setup().get();
        settle();
        assertTrue(shadowOf(playback).getOptionsMenu().findItem(R.id.menuShowAlbum).isVisible());
        shadowOf(playback).clickMenuItem(R.id.menuShowAlbum);
        // Show album starts an intent; handing it to the launcher opens the album's browse screen.
        String shown = deliver(main, shadowOf(playback).getNextStartedActivity());
        // Amber and Blue Moon are both on album Sea, so both must be listed.
        assertTrue(shown, shown.contains("Amber") && shown.contains("Blue Moon"));
    }
}
