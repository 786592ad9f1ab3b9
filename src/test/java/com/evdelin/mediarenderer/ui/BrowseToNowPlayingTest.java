package com.evdelin.mediarenderer.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.StartRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.time.Duration;

import app.player.RendererRegistry;
import media.library.MediaStoreLibraryTest.MediaStoreStandIn;

/** From the start, the library browser opens a folder of the MediaStore rows the test makes and lists its tracks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class BrowseToNowPlayingTest {

    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @After
    public void dropProviders() {
        RendererRegistry.disposeAll();
    }

    static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));  // 2 s in all: the signature check fails 5 s on
        }
    }

    @Test
    public void libraryFolderListsItsTracks() throws Exception {
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        String[] songs = {"Blue", "Amber"};
        for (int i = 0; i < songs.length; i++) {
            ContentValues song = new ContentValues();
            song.put("title", songs[i]);
            song.put("artist", "Ann");
            song.put("artist_id", 1L);
            song.put("album", "Sea");
            song.put("album_id", 10L);
            song.put("duration", 180000);
            song.put("track", i + 1);
            song.put("_data", "/sdcard/Music/" + songs[i] + ".mp3");
            song.put("mime_type", "audio/mpeg");
            song.put("_display_name", songs[i] + ".mp3");
            store.insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        }
        Method launch = StartRunner.class.getDeclaredMethod("launch");
        launch.setAccessible(true);
        Activity main = (Activity) launch.invoke(null);
        settle();
        View decor = main.getWindow().getDecorView();
        TextView folder = find(decor, main.getString(R.string.allMusic));
        assertTrue(texts(decor), folder != null);
        ((View) folder.getParent()).performClick();  // its tab
        String shown = "";
        for (int i = 0; i < 200 && !shown.contains("Amber"); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));  // 2 s in all: the signature check fails 5 s on
            shown = texts(main.getWindow().getDecorView());
        }
        assertTrue(shown, shown.contains("Amber") && shown.contains("Blue"));
    }
}
