/*
 * Runs the launched app through one long scenario against a content provider registered under the
 * "media" authority, which holds two tracks of album 10. The helper pick finds a row by its title
 * text and climbs two parents to the row view. It then opens that row's overflow popup, clicks the
 * visible item with the matching title, and lets background work post back through idle. open
 * clicks a tab and waits for a row, and dialog reaches a shown dialog fragment's window by its
 * tag. The steps depend on each other: the playlist must exist before the second track joins it,
 * and queueing and renaming both act on it.
 */
package com.evdelin.mediarenderer.ui;

import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.await;
import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.find;
import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.evdelin.activity.FullScreenImageActivity;
import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.StartRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import app.media.Listing;
import app.media.TrackInfo;
import app.mediaqueue.PlaybackManager;
import app.player.RendererRegistry;
import media.library.MediaStoreLibraryTest.MediaStoreStandIn;

/**
 * From the start, a track's item menu in "all music" shows its album art full screen and adds it to a new
 * playlist of the library, another track's adds that one to the existing playlist; the playlist's own menu
 * then adds its tracks to the queue and renames it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class ItemActionsTest {

    @After
    public void dropProviders() {
        // Runs after each test and disposes the renderers the launch registered, so none outlive
        // the test.
        RendererRegistry.disposeAll();
    }

    /** Presses the row's overflow button and picks the menu item with that title. */
    private static void pick(Activity main, String row, String action) throws Exception {
        View title = find(main.getWindow().getDecorView(), row);
        ((View) title.getParent().getParent()).findViewById(R.id.media_item_menu).performClick();
        // The click has just shown a popup, so the latest one recorded is this row's menu.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // Collects the visible titles so that a failed lookup can report what the menu did offer.
        String shown = "";
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) shown += menu.getItem(i).getTitle() + ", ";
            // Only visible items count, so a hidden item with the same title is never picked.
            if (menu.getItem(i).isVisible() && action.equals(menu.getItem(i).getTitle().toString())) {
                // Calls the popup's listener directly, as a tap on the item would, then waits for
                // the work it starts.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError(action + " not in the menu of " + row + ": " + shown);
    }

    /** Lets background work post back and runs it, without moving the clock (the signature check fails 5 s on). */
    private static void idle() throws Exception {
        // 20 rounds of 25 ms give background threads about half a second of real time, and the
        // main looper runs what they posted without its clock moving.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the tab with that title and waits for a row. */
    public static void open(Activity main, String tab, String row) throws Exception {
        ((View) find(main.getWindow().getDecorView(), tab).getParent()).performClick();
        // The limit of 80 is handed to await as is, so its unit is await's.
        await(() -> find(main.getWindow().getDecorView(), row) != null, 80);
    }

    private static View dialog(Activity main, String tag) {
        // The fragment with that tag must be showing; otherwise the lookup gives null and this
        // line throws.
        return ((DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    @Test
    public void trackMenusShowArtAndFillAPlaylistWhoseMenuQueuesAndRenamesIt() throws Exception {
        // Both rows get the same artist, album and album_id 10, so any art the app shows for Amber
        // belongs to album 10.
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        for (String song : new String[] {"Blue", "Amber"}) {
            ContentValues row = new ContentValues();
            row.put("title", song);
            row.put("artist", "Ann");
            row.put("album", "Sea");
            row.put("album_id", 10L);
            row.put("duration", 180000);
            row.put("_data", "/sdcard/Music/" + song + ".mp3");
            row.put("mime_type", "audio/mpeg");
            row.put("_display_name", song + ".mp3");
            store.insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        }
        Activity main = StartRunner.launch();
        settle();
        open(main, main.getString(R.string.allMusic), "Amber");

        pick(main, "Amber", main.getString(R.string.item_album_art_title));
        Intent art = shadowOf(main).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), art.getComponent().getClassName());
        // The pattern takes any content URI without spaces that ends in /10, the album_id of both
        // rows.
        assertTrue(art.getStringExtra("image-url"), art.getStringExtra("image-url").matches("content://\\S+/10"));  // album 10's art
        // Building the art activity from the captured intent checks that the intent opens a screen
        // whose image view is visible.
        View image = Robolectric.buildActivity(FullScreenImageActivity.class, art).setup().get().findViewById(R.id.imageView);
        assertTrue(image.getVisibility() == View.VISIBLE);

        pick(main, "Amber", main.getString(R.string.item_track_title));
        ListView choices = dialog(main, "add-to-playlist-dialog").findViewById(R.id.playlist_list);
        // Row 0 of the chooser is the new-playlist entry, which opens the dialog tagged
        // newplaylist.
        choices.performItemClick(choices.getChildAt(0), 0, 0);  // new playlist
        idle();
        View name = dialog(main, "newplaylist");
        ((EditText) name.findViewById(R.id.playlist_dialog_name)).setText("Road");
        name.findViewById(R.id.playlist_dialog_confirm).performClick();
        idle();
        pick(main, "Blue", main.getString(R.string.item_track_title));
        choices = dialog(main, "add-to-playlist-dialog").findViewById(R.id.playlist_list);
        // With Road now present, the chooser reads new-playlist entry, header, then Road, so
        // position 2 is Road.
        choices.performItemClick(choices.getChildAt(2), 2, 0);  // the existing playlist under its header
        idle();
        open(main, main.getString(R.string.U), "Road");  // the library's own playlists
        pick(main, "Road", main.getString(R.string.add_playlist_to_queue));
        pick(main, "Road", main.getString(R.string.add_playlist_to_queue));  // a second time: added after the first, not in its place
        List<String> queued = new ArrayList<>();
        for (TrackInfo track : PlaybackManager.getInstance().getCurrentPlaylist().getSnapshot()) queued.add(track.getTitle());
        // Amber was added before Blue, and each add appends the whole playlist, so two adds give
        // [Amber, Blue] twice.
        assertEquals("[Amber, Blue, Amber, Blue]", queued.toString());

        pick(main, "Road", main.getString(R.string.item_save_playlist_title));
        View rename = dialog(main, "newplaylist");
        ((EditText) rename.findViewById(R.id.playlist_dialog_name)).setText("Trip");
        rename.findViewById(R.id.playlist_dialog_confirm).performClick();
        idle();
        List<String> playlists = new ArrayList<>();
        // Only "Trip" in the list shows that the rename replaced Road rather than adding a second
        // playlist.
        for (Object playlist : RendererRegistry.getCurrentRenderer().getTopItems(60)) playlists.add(((Listing) playlist).getTitle());
        assertEquals("[Trip]", playlists.toString());
    }
}
