package com.evdelin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.evdelin.app.upnpcast.NavigationDrawerTest;
import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** From the start, the drawer's send feedback: a mail with the message and the system info attached. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void sendBuildsMailIntentWithSystemInfoAttached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName mailApp = new ComponentName("mail.app", "mail.app.Compose");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // The component only has to exist in the package manager with a matching filter; nothing
        // runs it, because the started intent is read back from the activity's shadow.
        packageManager.addActivityIfNotPresent(mailApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("message/rfc822");
        packageManager.addIntentFilterForActivity(mailApp, filter);

        Activity activity = NavigationDrawerTest.fromDrawer(StartRunner.launch(), R.id.nav_drawer_send_feedback);
        String systemInfo = ((TextView) activity.findViewById(R.id.systemInfoText)).getText().toString();
        ((EditText) activity.findViewById(R.id.message)).setText("Playback stops");
        shadowOf(activity).clickMenuItem(R.id.send);

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        // startsWith allows more text after the typed message in the body.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Playback stops"));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".ZmpFileProvider", attachment.getAuthority());
        // The provider's "cache" path: the file the URI names, in the cache dir.
        assertEquals("/cache/sysinfo.txt", attachment.getPath());
        String report = new String(Files.readAllBytes(new File(app.getCacheDir(), "sysinfo.txt").toPath()), StandardCharsets.UTF_8);
        // The report on disk holds a SYSTEM INFO heading and ends with exactly the text the screen
        // showed, so the report and the screen carry the same system info.
        assertTrue(report.contains("SYSTEM INFO") && report.endsWith(systemInfo));
    }
}
