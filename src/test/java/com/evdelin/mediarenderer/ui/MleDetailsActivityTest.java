package com.evdelin.mediarenderer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;

import com.evdelin.app.upnpcast.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.media2.LocalMediaItem;
import media.library.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)

public class MleDetailsActivityTest {

    @Test
    public void opensTheDetailsOfAnItemWithItsWebLinks() {
        LocalMediaItem track = new LocalMediaItem(MediaStoreProvider.providerId, "ALLMUSIC", "file:///music/song.mp3");
        track.setTitle("Song");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MleDetailsActivity.startWithEntity(caller, track);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        MleDetailsActivity details = Robolectric.buildActivity(MleDetailsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = details.findViewById(R.id.detailsTabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(details.getString(R.string.infoTabTitle), tabs.getTabAt(1).getText().toString());
        // The info tab (the pager keeps it beside the first) lists the searches for the track's title.
        TableLayout links = null;
        for (androidx.fragment.app.Fragment f : details.getSupportFragmentManager().getFragments()) {
            if (f instanceof app.details.InfoLinksFragment) links = f.getView().findViewById(R.id.links_table);
        }
        String shown = BrowseToNowPlayingTest.texts(links);
        assertTrue(shown, shown.contains("Last.fm") && shown.contains("Wikipedia"));
    }
}
