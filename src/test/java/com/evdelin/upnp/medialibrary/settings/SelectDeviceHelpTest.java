/*
 * Opens the media servers' help screen from the app's start, presses its start-log button and
 * polls the status text until it names the log file. openHelp returns the controller rather than
 * the activity, so the second test can stop and restart the screen while collection runs.
 * logFileOpen watches the root java.util.logging logger for a FileLogHandler to tell when
 * collection is in progress.
 */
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

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.logging.Handler;
import java.util.logging.Logger;

import app.upnp.FileLogHandler;

/** From the start, the media servers' help screen collects a UPnP log when its button is pressed and says where it is. */
@RunWith(RobolectricTestRunner.class)
public class SelectDeviceHelpTest {

    /** From the start, the help screen of the media servers' screen. */
    private static ActivityController<SelectDeviceHelpActivity> openHelp() throws Exception {
        Activity main = StartRunner.launch();
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.navContextReady, 0);
        // The drawer action starts the server list, which is built from that started intent; the
        // help screen is built the same way after the menu click.
        Activity servers = Robolectric.buildActivity(UpnpMediaLibrarySettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(servers).clickMenuItem(R.id.actionHelp);
        return Robolectric.buildActivity(SelectDeviceHelpActivity.class, shadowOf(servers).getNextStartedActivity()).setup();
    }

    /** Presses the screen's button that starts the log. */
    private static void pressStartLog(Activity help) {
        // Finds the button among the status text's siblings by its shown text, so both views must
        // share one parent.
        ViewGroup page = (ViewGroup) help.findViewById(R.id.status_text).getParent();
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof Button
                    && ((Button) page.getChildAt(i)).getText().toString().equals(help.getString(R.string.deviceHelpStartLog))) {
                page.getChildAt(i).performClick();
            }
        }
    }

    private static boolean logFileOpen() {
        // A FileLogHandler on the root logger marks collection in progress, and its removal marks
        // the end.
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            if (handler instanceof FileLogHandler) return true;
        }
        return false;
    }

    @Test
    public void buttonCollectsTheUpnpLog() throws Exception {
        Activity help = openHelp().get();
        TextView status = help.findViewById(R.id.status_text);
        pressStartLog(help);
        assertTrue(status.getText().toString(), status.getText().toString().startsWith(help.getString(R.string.collecting_logs_message)));
        // The diagnostics search for about 22 s, then name the log file.
        for (int i = 0; i < 160 && !status.getText().toString().startsWith("Done."); i++) {
            // At most 160 rounds of 250 ms, about 40 s, each also running queued main-looper work
            // so status updates land.
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String done = status.getText().toString();
        assertTrue(done, done.startsWith("Done. The log file is located at: "));
        // The path lies between the fixed prefix and the trailing text; a non-empty file there
        // shows the log was written.
        String path = done.substring("Done. The log file is located at: ".length(), done.indexOf(" on your device's"));
        assertTrue(path, new File(path).length() > 0);
    }

    /** The user leaves the screen while the log is collected and comes back after: it names the log file. */
    @Test
    public void comingBackAfterTheLogShowsItsPath() throws Exception {
        ActivityController<SelectDeviceHelpActivity> controller = openHelp();
        pressStartLog(controller.get());
        boolean opened = false;
        // Runs for up to 60 s and ends once the handler has been seen and then gone, that is,
        // after collection finished.
        for (int i = 0; i < 240 && !(opened && !logFileOpen()); i++) {  // the log file is open while the log is collected
            opened |= logFileOpen();
            // The state check stops the screen only once, in the first round the log file is seen
            // open.
            if (opened && controller.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                controller.pause().stop();
            }
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The status is read only after the restart, so the path must outlast the stop rather than
        // being shown only while the screen is visible.
        controller.restart().resume();
        String shown = ((TextView) controller.get().findViewById(R.id.status_text)).getText().toString();
        assertTrue(shown, shown.startsWith("Done. The log file is located at: "));
    }
}
