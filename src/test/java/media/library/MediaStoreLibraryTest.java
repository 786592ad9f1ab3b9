/*
 * Tests the app's MediaStoreProvider against a ContentProvider registered under the "media"
 * authority that keeps media, albums and artists tables in an in-memory SQLite database. Before
 * each test, makeRows fills in three songs across two albums and two artists and builds the
 * library on the application. One test checks the sorted listings of three root folders. The other
 * creates, fills and reorders a playlist, exports it through the backup screen, restores it,
 * orders playlists by drag, and checks that a file which is not a backup is refused. After each
 * test the process-wide renderer registry is cleared.
 */
package media.library;

import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.await;
import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.find;
import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.evdelin.app.upnpcast.NavigationDrawerTest;
import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.StartRunner;
import com.evdelin.mediarenderer.ui.ItemActionsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.error.BrowseResponse;
import app.media.Browsable;
import app.media.Listing;
import app.media.Timed;
import app.player.RendererRegistry;
import app.util.AndroidUtils;
import paging.cursor.RowData;

/** The local music library: MediaStore rows the test makes, listed through the app's MediaStoreProvider. */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreLibraryTest {

    /** Stand-in for the platform's MediaStore provider: its audio, album and artist tables in SQLite. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Reachable from makeRows, which writes the album and artist rows with fixed ids through
         * raw SQL.
         */
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            // With a null path SQLite opens an in-memory database, so each test's provider starts
            // empty.
            db = SQLiteDatabase.create(null);
            // The column defaults make every inserted row count as music on the external primary
            // volume under Music/ unless a value overrides them.
            db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER,"
                    + " duration INTEGER, _data TEXT, mime_type TEXT, track INTEGER, year INTEGER, composer TEXT, is_music INTEGER DEFAULT 1,"
                    + " is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0, is_audiobook INTEGER DEFAULT 0,"
                    + " volume_name TEXT DEFAULT 'external_primary', relative_path TEXT DEFAULT 'Music/', _display_name TEXT)");
            db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT, album_art TEXT, numsongs INTEGER, minyear INTEGER)");
            db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The table is chosen by the URI's last segment: MediaStore's audio URIs end in media,
            // albums or artists, matching the three tables; grouping is not supported.
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sort);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the URI; a failed insert's -1 would be appended the
            // same way.
            return Uri.withAppendedPath(uri, "" + db.insert(uri.getLastPathSegment(), null, values));
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Delete and update change nothing and report zero rows.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Rebuilt by makeRows before each test.
     */
    MediaStoreProvider library;

    @Before
    public void makeRows() {
        Application app = RuntimeEnvironment.getApplication();
        // The library reads MediaStore only with the media-read permission this grants.
        shadowOf(app).grantPermissions(AndroidUtils.getReadMediaPermission());
        // Registering under "media", MediaStore's authority, routes the app's MediaStore queries
        // here.
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // Each row holds title, artist, artist id, album and album id; Blue and Amber share album
        // 10 and artist 1.
        String[][] songs = {{"Blue", "Ann", "1", "Sea", "10"}, {"Amber", "Ann", "1", "Sea", "10"}, {"Cold", "Bob", "2", "Ice", "11"}};
        for (int i = 0; i < songs.length; i++) {
            ContentValues song = new ContentValues();
            song.put("title", songs[i][0]);
            song.put("artist", songs[i][1]);
            song.put("artist_id", Long.parseLong(songs[i][2]));
            song.put("album", songs[i][3]);
            song.put("album_id", Long.parseLong(songs[i][4]));
            // Durations differ by one millisecond per song, and track numbers run 1 to 3.
            song.put("duration", 180000 + i);
            song.put("track", i + 1);
            song.put("_data", "/sdcard/Music/" + songs[i][0] + ".mp3");
            song.put("mime_type", "audio/mpeg");
            song.put("_display_name", songs[i][0] + ".mp3");
            store.insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        }
        // The album ids and song counts agree with the songs above: two on Sea, one on Ice.
        store.db.execSQL("INSERT INTO albums VALUES (10, 'Sea', 'Ann', NULL, 2, 2001), (11, 'Ice', 'Bob', NULL, 1, 1999)");
        store.db.execSQL("INSERT INTO artists VALUES (1, 'Ann'), (2, 'Bob')");
        library = new MediaStoreProvider(app);
    }

    @After
    public void dropProviders() {
        RendererRegistry.disposeAll();  // the registry is process-wide: leave no provider of this test's database
    }

    /**
     * Fails with the result's message if the page reports an error; each row's first column holds
     * the Listing.
     */
    static List<String> titles(BrowseResponse.BrowseResult result) {
        assertFalse(result.getMessage(), result.hasError());
        List<String> titles = new ArrayList<>();
        for (RowData row : result.getItems()) titles.add(((Listing) row.getObject(0)).getTitle());
        return titles;
    }

    /** The root folder of the given title, as the library browser lists it. */
    Browsable root(int titleRes) {
        // Matched by the localized title, so the resource must be the one the root folder shows.
        for (Object item : library.buildRootItems(RuntimeEnvironment.getApplication(), false).values()) {
            if (((Listing) item).getTitle().equals(RuntimeEnvironment.getApplication().getString(titleRes))) return (Browsable) item;
        }
        throw new AssertionError("no root folder " + titleRes);
    }

    @Test
    public void listsAlbumsArtistsAndTracks() {
        // Amber comes before Blue although it was inserted after it, so every listing is sorted by
        // name, not by insertion.
        assertEquals(List.of("Ice", "Sea"), titles(library.loadItemsPage(root(R.string.allAlbums), 0, 50, false, null)));
        assertEquals(List.of("Ann", "Bob"), titles(library.loadItemsPage(root(R.string.artists), 0, 50, false, null)));
        assertEquals(List.of("Amber", "Blue", "Cold"), titles(library.loadItemsPage(root(R.string.allMusic), 0, 50, false, null)));
    }

    /**
     * Keeps the Listing objects themselves, which addItemTo and reorderItem need.
     */
    static List<Listing> items(BrowseResponse.BrowseResult result) {
        assertFalse(result.getMessage(), result.hasError());
        List<Listing> items = new ArrayList<>();
        for (RowData row : result.getItems()) items.add((Listing) row.getObject(0));
        return items;
    }

    @Test
    public void playlistCreatedFilledReorderedBackedUpAndRestored() throws Exception {
        Timed playlists = null;  // the local playlists folder (type 50) the root lists
        for (Object item : library.buildRootItems(RuntimeEnvironment.getApplication(), false).values()) {
            if (item instanceof Timed && ((Timed) item).getCount() == 50) playlists = (Timed) item;
        }
        Timed road = library.createPlaylist(playlists, "Road", null, 60);
        // Tracks are added in the all-music listing's order, Amber, Blue, Cold.
        for (Listing track : items(library.loadItemsPage(root(R.string.allMusic), 0, 50, false, null))) library.addItemTo(road, track);
        List<Listing> stored = items(library.loadItemsPage(road, 0, 50, false, null));
        assertEquals(List.of("Amber", "Blue", "Cold"), titles(library.loadItemsPage(road, 0, 50, false, null)));
        // "Cold" dragged to the top, before "Amber".
        library.reorderItem(road, stored.get(2), null, stored.get(0));
        assertEquals(List.of("Cold", "Amber", "Blue"), titles(library.loadItemsPage(road, 0, 50, false, null)));

        // From the start, "My playlists" lists it; opened, its menu's export (a backup, for this library) opens
        // the backup screen, and the user picks where to save.
        Activity main = StartRunner.launch();
        View decor = main.getWindow().getDecorView();
        settle();
        // Opens the root entry whose title is the R.string.U text, then the playlist row inside
        // it.
        ItemActionsTest.open(main, main.getString(R.string.U), "Road");
        ((View) find(decor, "Road").getParent().getParent()).performClick();  // its row
        assertTrue(await(() -> find(decor, "Cold") != null, 80));
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.export_container_all).isVisible());
        shadowOf(main).clickMenuItem(R.id.export_container_all);
        Activity screen = NavigationDrawerTest.next(main);
        screen.findViewById(R.id.exportButton).performClick();
        // Pressing export asks the system to create a document; the test answers that request with
        // a file URI in the cache directory.
        Intent save = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        File backup = new File(RuntimeEnvironment.getApplication().getCacheDir(), "road.hfc-playlist");
        shadowOf(screen).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        View done = screen.findViewById(R.id.exportFinishButton);
        // Export runs in the background, so the finish button is polled for; on failure the
        // message shows the screen's result text.
        assertTrue(((TextView) screen.findViewById(R.id.exportResultText)).getText().toString(),
                await(() -> done.getVisibility() == View.VISIBLE, 100));

        // Restored: a new playlist with the same tracks in the same order.
        int[] readAndResolved = library.importPlaylist(playlists, new FileInputStream(backup));
        assertEquals(3, readAndResolved[0]);
        assertEquals(3, readAndResolved[1]);  // each entry found again in MediaStore
        List<Listing> all = items(library.loadItemsPage(playlists, 0, 50, false, null));
        // The original and the restored playlist share a name; the restored one, created later,
        // lists second.
        assertEquals(List.of("Road", "Road"), titles(library.loadItemsPage(playlists, 0, 50, false, null)));
        assertEquals(List.of("Cold", "Amber", "Blue"), titles(library.loadItemsPage((Browsable) all.get(1), 0, 50, false, null)));

        // Two playlists made a millisecond apart leave no room between them: the restored "Road" dragged there lands there.
        Thread.sleep(1);  // the wall clock, which orders them; SystemClock.sleep does not move it
        Timed trip = library.createPlaylist(playlists, "Trip", null, 60);
        Thread.sleep(1);
        // Moves the restored Road, index 1 in the folder listing, between Trip and Tour; the
        // original Road stays first.
        library.reorderItem(playlists, all.get(1), trip, library.createPlaylist(playlists, "Tour", null, 60));
        assertEquals(List.of("Road", "Trip", "Road", "Tour"), titles(library.loadItemsPage(playlists, 0, 50, false, null)));

        // A file that is no backup (an MP3's first bytes) is refused as an invalid playlist.
        try {
            // Import refuses these four bytes with an IOException whose message is the
            // invalidPlaylist text.
            library.importPlaylist(playlists, new ByteArrayInputStream(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64}));
            fail("an MP3 was restored as a playlist");
        } catch (IOException refused) {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invalidPlaylist), refused.getMessage());
        }
    }
}
