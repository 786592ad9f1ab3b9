package com.evdelin.mediarenderer.ui;

import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.await;
import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.find;
import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.settle;
import static com.evdelin.mediarenderer.ui.BrowseToNowPlayingTest.texts;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.StartRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.player.RendererRegistry;
import media.library.MediaStoreLibraryTest.MediaStoreStandIn;

/** From the start, the Audiobooks tab lists the MediaStore's audiobooks, not its songs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class AudiobooksTabTest {

    @After
    public void dropProviders() {
        RendererRegistry.disposeAll();
    }

    @Test
    public void audiobooksTabListsTheAudiobooks() throws Exception {
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        for (String title : new String[] {"Blue", "Odyssey"}) {
            ContentValues row = new ContentValues();
            row.put("title", title);
            row.put("artist", "Ann");
            row.put("duration", 180000);
            row.put("_data", "/sdcard/Music/" + title + ".mp3");
            row.put("mime_type", "audio/mpeg");
            row.put("is_music", title.equals("Blue") ? 1 : 0);
            row.put("is_audiobook", title.equals("Blue") ? 0 : 1);
            store.insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        }
        Activity main = StartRunner.launch();
        View decor = main.getWindow().getDecorView();
        settle();
        ((View) find(decor, main.getString(R.string.audiobooks)).getParent()).performClick();  // its tab
        assertTrue(texts(decor), await(() -> find(decor, "Odyssey") != null, 150));
        // The tab's page lists the audiobook alone (the pager keeps its neighbours, such as all music, beside it).
        for (Fragment page : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            View list = page.getView();
            if (list != null && find(list, "Odyssey") != null) assertNull(texts(list), find(list, "Blue"));
        }
    }
}
