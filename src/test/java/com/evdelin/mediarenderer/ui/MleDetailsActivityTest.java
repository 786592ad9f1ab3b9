/*
 * Launches the app, shares one file named Song.wav so that it plays, and opens now playing, whose
 * details item starts an intent from which the details activity is built. The test expects three
 * tabs with the info tab second. It then finds the info links fragment among the activity's
 * fragments and reads its links table for the two web searches.
 */
package com.evdelin.mediarenderer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TableLayout;

import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.StartRunner;
import com.evdelin.mediarenderer.service.MusicServiceTest;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)

public class MleDetailsActivityTest {

    /** From the start, a shared track plays; now playing's menu opens its details, whose info tab links searches for it. */
    @Test
    public void opensTheDetailsOfAnItemWithItsWebLinks() throws Exception {
        // Every source reports 20000 ms and no preparation delay, so the shared track prepares and
        // plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        Activity main = StartRunner.launch();
        MusicServiceTest.share(main, MusicServiceTest.shareFiles("Song.wav"));
        BrowseToNowPlayingTest.settle();
        PlaybackActivity playing = Robolectric.buildActivity(PlaybackActivity.class, new Intent(main, PlaybackActivity.class)).setup().get();
        BrowseToNowPlayingTest.settle();
        shadowOf(playing).clickMenuItem(R.id.menuDetails);
        Intent intent = shadowOf(playing).getNextStartedActivity();
        MleDetailsActivity details = Robolectric.buildActivity(MleDetailsActivity.class, intent).setup().get();
        // Running the main looper lets the pager attach its fragments before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = details.findViewById(R.id.detailsTabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(details.getString(R.string.infoTabTitle), tabs.getTabAt(1).getText().toString());
        // The info tab (the pager keeps it beside the first) lists the searches for the track's title.
        TableLayout links = null;
        for (androidx.fragment.app.Fragment f : details.getSupportFragmentManager().getFragments()) {
            // links stays null unless an info links fragment is attached, so the check depends on
            // the pager having created that tab beside the first.
            if (f instanceof app.details.InfoLinksFragment) links = f.getView().findViewById(R.id.links_table);
        }
        String shown = BrowseToNowPlayingTest.texts(links);
        assertTrue(shown, shown.contains("Last.fm") && shown.contains("Wikipedia"));
    }
}
