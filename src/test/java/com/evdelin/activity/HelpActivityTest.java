package com.evdelin.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.evdelin.app.upnpcast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private String pageShownFor(String fileName) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        HelpActivity.launch(caller, fileName);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        return shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void opensTheBundledPageOrFallsBackToTheIndex() {
        assertEquals("file:///android_asset/help/en/queue.html", pageShownFor("queue.html"));
        assertEquals("file:///android_asset/help/en/index.html", pageShownFor("no_such_page.html"));
    }
}
