/*
 * Drives the app's screens end to end under Robolectric against an in-process UPnP renderer whose
 * AVTransport, RenderingControl and ConnectionManager answers are scripted, then checks which URI
 * SetAVTransportURI receives when a file is shared and played. The helpers next, pref, choose,
 * edit and saved step from one screen to the next. edit stores the rule list's result request in
 * the request field so that saved can hand the editor's result back, so each saved call must
 * follow its own edit call. played looks only at renderer calls made after it starts. A second
 * test checks the rule list's JSON reading and writing with no screens involved.
 */
package com.evdelin.mediarenderer.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.media.MediaRouter;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.NavigationDrawerTest;
import com.evdelin.app.upnpcast.StartRunner;
import com.evdelin.mediarenderer.service.MusicServiceTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.player.RendererRegistry;
import app.renderer.RendererDevice;
import app.settings.RendererSettingsStore;
import app.upnp.StandInDevice;

/**
 * A transcode rule added on a renderer's settings screens (picker → settings → Transcode → enabled →
 * rules → add) decides the resource the app gives that renderer for a file shared with it.
 */
@RunWith(RobolectricTestRunner.class)
public class TranscodeRulesTest {
    /**
     * The AVTransport actions the renderer declares, in the signature form the renderer's service
     * call takes; GetTransportInfo's three out arguments are the ones the first test's handler
     * fills.
     */
    private static final String AVT = "SetAVTransportURI(in InstanceID:ui4, in CurrentURI:string, in CurrentURIMetaData:string) "
        + "Play(in InstanceID:ui4, in Speed:string) Stop(in InstanceID:ui4) "
        + "GetTransportInfo(in InstanceID:ui4, out CurrentTransportState:string, out CurrentTransportStatus:string, out CurrentSpeed:string)";
    /**
     * Set only by the first test and left null by the JSON test, which is why tearDown checks it
     * before stopping.
     */
    private StandInDevice renderer;

    /**
     * Clears the renderer, every registered renderer and the global MediaRouter, so the next test
     * does not start with this test's devices or routes.
     */
    @After
    public void tearDown() {
        if (renderer != null) renderer.stop();
        RendererRegistry.disposeAll();
        MediaRouter.resetGlobalRouter();
    }

    /**
     * Polls up to 200 times, each round sleeping 25 ms of wall clock and advancing the main looper
     * by 5 ms, so it gives up after roughly 5 s of real time; it returns the condition's last
     * value so the caller can assert on it.
     */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));  // the signature check fails 5 s on
        }
        return done.getAsBoolean();
    }

    /**
     * Fails unless `from` started an activity of exactly `type`, then builds that activity from
     * the same intent and runs it through setup (create, start, resume) and idles the main looper,
     * so its fragments and preferences exist before the caller looks them up.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    /**
     * Takes a string resource id, not the key text, and searches only the first
     * PreferenceFragmentCompat the screen hosts; it throws rather than returning null when the
     * screen hosts none.
     */
    private static Preference pref(FragmentActivity screen, int key) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragmentCompat) {
                return ((PreferenceFragmentCompat) fragment).findPreference(screen.getString(key));
            }
        }
        throw new AssertionError("no settings on " + screen);
    }

    /**
     * Row index of the renderer by its display name, or -1 while discovery has not listed it yet,
     * which is the value the picker step polls for.
     */
    private static int row(ListView devices) {
        for (int i = 0; i < devices.getAdapter().getCount(); i++)
            if ("Stand-in MediaRenderer".equals(((RendererDevice) devices.getAdapter().getItem(i)).getInfo().getDisplayName())) return i;
        return -1;
    }

    /** The rule editor the rule list opened, and the list's request for it. */
    private ShadowActivity.IntentForResult request;

    /**
     * Stores the rule list's pending for-result request before opening the editor, so saved can
     * answer that same request.
     */
    private TranscodeRuleEditActivity edit(TranscodeRuleListActivity rules) {
        request = shadowOf(rules).peekNextStartedActivityForResult();
        return next(rules, TranscodeRuleEditActivity.class);
    }

    /** Taps save; the editor's result goes back to the rule list. */
    private void saved(TranscodeRuleEditActivity edit, TranscodeRuleListActivity rules) {
        edit.findViewById(R.id.saveButton).performClick();
        // Robolectric does not pass a result from one activity to another on its own, so the
        // editor's result code and intent are delivered to the rule list by hand.
        shadowOf(rules).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a list setting and, in the list it opens, the row showing entry. */
    private static void choose(FragmentActivity screen, int key, String entry) {
        // The click opens the preference's list dialog; idling lets it show before the latest
        // dialog is read.
        pref(screen, key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int row = -1;
        // Rows are matched by their shown text, and a later match overrides an earlier one.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) if (entry.equals(rows.getAdapter().getItem(i).toString())) row = i;
        // Failure messages name the missing entry.
        assertTrue(entry, row >= 0);
        shadowOf(rows).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fifth of a second of silence in the app's files, in the format the name's extension says. */
    private static File tone(Activity app, String name) throws Exception {
        // Written into the app's own files directory, where the app can read it when the file is
        // shared.
        File file = new File(app.getFilesDir(), name);
        // Needs an ffmpeg executable on the test machine's path: it generates 0.2 s of silent 44.1
        // kHz stereo audio, -y overwrites any earlier file, ffmpeg picks the container from the
        // name's extension, and a nonzero exit code fails the test.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "anullsrc=r=44100:cl=stereo",
            "-t", "0.2", "-y", file.getPath()).inheritIO().start().waitFor());
        return file;
    }

    /** A file manager shares the file with the app, which plays it to the picked renderer: the URI the renderer was given. */
    private String played(Activity main, File file) throws Exception {
        // Calls recorded before this share are skipped, so each play in a test only sees its own
        // SetAVTransportURI.
        int before = renderer.calls().size();
        MusicServiceTest.share(main, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(Uri.fromFile(file)))));
        // Waits for Play rather than for SetAVTransportURI, so the URI is final by the time it is
        // read.
        BooleanSupplier given = () -> renderer.calls().stream().skip(before).anyMatch(c -> c.startsWith("Play"));
        assertTrue(renderer.calls().toString(), await(given));
        // Returns the whole recorded call text, not only the URI, which is why the first test cuts
        // CurrentURI out with a regex.
        return renderer.calls().stream().skip(before).filter(c -> c.startsWith("SetAVTransportURI")).findFirst().get();
    }

    @Test
    public void ruleAddedOnTheRenderersScreensConvertsItsFlacTracks() throws Exception {
        // The ConnectionManager sink lists MPEG, FLAC and WAV, so the renderer accepts each format
        // the rules produce; GetTransportInfo always reports STOPPED and the other AVTransport
        // actions answer with an empty body.
        renderer = new StandInDevice("MediaRenderer", "transcode-renderer-1")
            .service("AVTransport", AVT, (a, in) -> a.equals("GetTransportInfo") ? "<CurrentTransportState>STOPPED"
                + "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>" : "")
            .service("RenderingControl", "GetVolume(in InstanceID:ui4, in Channel:string, out CurrentVolume:ui2)",
                (a, in) -> "<CurrentVolume>30</CurrentVolume>")
            .service("ConnectionManager", "GetProtocolInfo(out Source:string, out Sink:string)",
                (a, in) -> "<Source></Source><Sink>http-get:*:audio/mpeg:*,http-get:*:audio/flac:*,http-get:*:audio/wav:*</Sink>");
        Activity main = StartRunner.launch();
        File flac = tone(main, "tone.flac"), wav = tone(main, "tone.wav");

        // The device picker: add the renderer by its description's URL, pick it, open its settings.
        Activity picker = NavigationDrawerTest.fromDrawer(main, R.id.navContextEvent);
        shadowOf(picker).clickMenuItem(R.id.addRendererItem);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.url_input)).setText(renderer.descriptorUrl());
        ((AlertDialog) add).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView devices = picker.findViewById(R.id.deviceList);
        // Discovery from the descriptor URL is asynchronous, so the row is polled for.
        assertTrue(await(() -> row(devices) >= 0));
        int row = row(devices);
        shadowOf(devices).performItemClick(row);
        // getChildAt(row) treats the adapter position as the child index.
        devices.getChildAt(row).findViewById(R.id.deviceSettingsButton).performClick();
        FragmentActivity settings = next(picker, UpnpPlaybackDeviceSettingsActivity.class);

        pref(settings, R.string.pref_key_transcode).performClick();
        TranscodeSettingsActivity transcode = next(settings, TranscodeSettingsActivity.class);
        // The rules entry stays hidden until transcoding is switched on.
        assertFalse(pref(transcode, R.string.transcodeRulesKey).isVisible());
        pref(transcode, R.string.transcodeEnabledKey).performClick();
        assertTrue(pref(transcode, R.string.transcodeRulesKey).isVisible());
        pref(transcode, R.string.transcodeRulesKey).performClick();
        TranscodeRuleListActivity rules = next(transcode, TranscodeRuleListActivity.class);

        rules.findViewById(R.id.addRuleButton).performClick();
        TranscodeRuleEditActivity edit = edit(rules);
        // A new rule cannot be saved until its values are chosen.
        assertFalse(edit.findViewById(R.id.saveButton).isEnabled());
        choose(edit, R.string.ruleFormatKey, "Any source");
        choose(edit, R.string.ruleSampleRateKey, "FLAC");
        choose(edit, R.string.ruleBitrateKey, "MP3");
        saved(edit, rules);
        String uri = played(main, flac);
        // A converted resource is served under /t/ with the new extension.
        assertTrue(uri, uri.contains("/t/file.mp3?"));
        // (?s) lets the match cross line breaks in the metadata; the URI ends at the first space
        // or comma.
        try (InputStream in = new URL(uri.replaceAll("(?s).*CurrentURI=([^ ,]+).*", "$1")).openStream()) {
            byte[] mp3 = in.readAllBytes();  // the FLAC, converted by ffmpeg
            // An MP3 starts either with an ID3 tag or with an MPEG frame sync byte of 0xff; the
            // message reports the length read.
            assertTrue(mp3.length + " bytes", Arrays.equals(Arrays.copyOf(mp3, 3), "ID3".getBytes()) || (mp3[0] & 0xff) == 0xff);
        }
        uri = played(main, wav);
        // The WAV file matches no rule and is served under /msp/, the same path that appears later
        // when transcoding is switched off.
        assertTrue(uri, uri.contains("/msp/"));

        // The rule's row opens it again, its values shown as set; its output becomes WAV.
        RecyclerView rows = rules.findViewById(R.id.ruleList);
        // Under Robolectric the RecyclerView has no child views until it is measured and laid out;
        // 1000 by 1000 leaves room for the rule's row.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        rows.getChildAt(0).performClick();
        edit = edit(rules);
        // The reopened editor shows the saved value as the preference summary.
        assertEquals("FLAC", pref(edit, R.string.ruleSampleRateKey).getSummary());
        choose(edit, R.string.ruleBitrateKey, "WAV");
        saved(edit, rules);
        uri = played(main, flac);
        assertTrue(uri, uri.contains("/t/file.wav?"));

        // The transcode screen is still alive, so clicking its switch again turns transcoding off
        // while the rule remains stored.
        pref(transcode, R.string.transcodeEnabledKey).performClick();  // transcoding off
        uri = played(main, flac);
        assertTrue(uri, uri.contains("/msp/"));

        // Removing asks for confirmation; only the dialog's positive button deletes the rule.
        rows.getChildAt(0).findViewById(R.id.ruleRemove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Rules are stored per renderer under "UPNP:" plus the renderer's UDN, and none remain for
        // it.
        assertEquals(0, TranscodeRules.TranscodeRuleList.fromJson(RendererSettingsStore.getCustomRules(rules, "UPNP:" + renderer.udn)).size());
    }

    @Test
    public void rulesJsonRoundTripsAndUnreadableJsonIsRefused() {
        TranscodeRules.TranscodeRuleList list = TranscodeRules.TranscodeRuleList.empty();
        list.add(new TranscodeRules.TranscodeRule(1, 73, 0, 0, 0, 5, 0, 0, 2));
        TranscodeRules.TranscodeRuleList back = TranscodeRules.TranscodeRuleList.fromJson(list.toJson());
        assertEquals(73, back.getRule(0).getInputFormat());
        assertEquals(2, back.getRule(0).getOutputChannels());
        // A null input reads as an empty list.
        assertEquals(0, TranscodeRules.TranscodeRuleList.fromJson(null).size());
        // An object without the rules array, or one whose array holds a number instead of a rule,
        // reads as null rather than as a partial list.
        assertEquals(null, TranscodeRules.TranscodeRuleList.fromJson("{}"));
        assertEquals(null, TranscodeRules.TranscodeRuleList.fromJson("{\"trls\":[1]}"));
    }
}
