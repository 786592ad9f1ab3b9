package com.evdelin.upnp.medialibrary.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.StartRunner;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** From the start, the media servers' help screen collects a UPnP log when its button is pressed and says where it is. */
@RunWith(RobolectricTestRunner.class)
public class SelectDeviceHelpTest {

    @Test
    public void buttonCollectsTheUpnpLog() throws Exception {
        Activity main = StartRunner.launch();
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.navContextReady, 0);
        Activity servers = Robolectric.buildActivity(UpnpMediaLibrarySettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(servers).clickMenuItem(R.id.actionHelp);
        Activity help = Robolectric.buildActivity(SelectDeviceHelpActivity.class, shadowOf(servers).getNextStartedActivity()).setup().get();
        TextView status = help.findViewById(R.id.status_text);
        ViewGroup page = (ViewGroup) status.getParent();
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof Button
                    && ((Button) page.getChildAt(i)).getText().toString().equals(help.getString(R.string.deviceHelpStartLog))) {
                page.getChildAt(i).performClick();
            }
        }
        assertTrue(status.getText().toString(), status.getText().toString().startsWith(help.getString(R.string.collecting_logs_message)));
        // The diagnostics search for about 22 s, then name the log file.
        for (int i = 0; i < 160 && !status.getText().toString().startsWith("Done."); i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String done = status.getText().toString();
        assertTrue(done, done.startsWith("Done. The log file is located at: "));
        String path = done.substring("Done. The log file is located at: ".length(), done.indexOf(" on your device's"));
        assertTrue(path, new File(path).length() > 0);
    }
}
