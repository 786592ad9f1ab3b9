/*
 * Launches the app, opens the servers screen from the drawer and picks Internet Radio on its
 * default-servers tab, which finishes that screen. The launcher is paused by hand before the
 * servers screen opens and resumed after it finishes, to model the screen covering it. On the
 * station playlists tab the create-playlist menu item opens an alert dialog, and the name
 * confirmed there must appear in the list.
 */
package com.evdelin.mediarenderer.ui;

import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.await;
import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.find;
import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.settle;
import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.StartRunner;
import com.evdelin.upnp.medialibrary.settings.UpnpMediaLibrarySettingsActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.player.RendererRegistry;

/** From the start: Internet Radio chosen among the default servers, its playlists tab makes a playlist the user names. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class StationPlaylistTest {

    @After
    public void dropProviders() {
        RendererRegistry.disposeAll();
    }

    @Test
    public void createdStationPlaylistIsListed() throws Exception {
        Activity main = StartRunner.launch();
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.navContextReady, 0);
        // The pause must come before the servers screen is built, as it would when that screen
        // covers the launcher.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);  // the servers screen covers it
        Activity servers = Robolectric.buildActivity(UpnpMediaLibrarySettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((ViewPager) servers.findViewById(R.id.view_pager)).setCurrentItem(2);  // the default servers tab
        settle();
        View list = servers.getWindow().getDecorView();
        // Reports every text on screen if the default servers tab does not list Internet Radio.
        assertTrue(texts(list), find(list, "Internet Radio") != null);
        ((View) find(list, "Internet Radio").getParent().getParent()).performClick();  // its row
        // Picking a server finishes the servers screen, which is why the launcher is resumed by
        // hand next.
        assertTrue(servers.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);

        View decor = main.getWindow().getDecorView();
        String playlists = main.getString(R.string.Z);  // the station playlists (type 53)
        // The playlists tab title comes from a string resource, and the tab appears only once the
        // chosen server is loaded, so the test waits for it.
        assertTrue(texts(decor), await(() -> find(decor, playlists) != null, 60));
        ((View) find(decor, playlists).getParent()).performClick();  // its tab
        settle();
        // The create item must be visible on this tab before the click, since the click would not
        // show whether the item was offered.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.create_playlist).isVisible());
        shadowOf(main).clickMenuItem(R.id.create_playlist);
        settle();
        // The latest dialog is the one the create item just opened, and its text_input field takes
        // the name.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_input)).setText("Night");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new playlist shows up later, so the test waits for a row with its name.
        assertTrue(texts(decor), await(() -> find(decor, "Night") != null, 60));
    }
}
