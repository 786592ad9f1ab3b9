/*
 * Opens help from two places and reads the URL each help screen's WebView last loaded: the main
 * app bar's item leads to the English index page, and the queue screen's own help item leads to
 * queue.html.
 */
package com.evdelin.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.evdelin.app.upnpcast.NavigationDrawerTest;
import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the start, the app bar's help opens the help index and the queue screen's help its own page. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private static String pageShown(Activity help) {
        // Robolectric's WebView shadow records the loaded URL without rendering anything, so the
        // page's URL is the only thing checked.
        return shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void opensTheIndexOrTheScreensPage() throws Exception {
        Activity main = StartRunner.launch();
        shadowOf(main).clickMenuItem(R.id.upnp_cast_main_app_bar_help);  // names no page
        assertEquals("file:///android_asset/help/en/index.html", pageShown(NavigationDrawerTest.next(main)));

        shadowOf(main).clickMenuItem(R.id.upnp_cast_main_app_bar_menu_show_queue);
        Activity queue = NavigationDrawerTest.next(main);
        shadowOf(queue).clickMenuItem(R.id.menu_help);
        assertEquals("file:///android_asset/help/en/queue.html", pageShown(NavigationDrawerTest.next(queue)));
    }
}
