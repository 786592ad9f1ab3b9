package com.evdelin.mediarenderer.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.evdelin.activity.InAppPurchaseActivityTest;
import com.evdelin.app.upnpcast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.RendererSettingsStore;

import java.util.concurrent.CopyOnWriteArrayList;

/** The transcode rule editor as the rule list launches it, and the rules' JSON as the list stores it. */
@RunWith(RobolectricTestRunner.class)
public class TranscodeRulesTest {

    private static final String[] KEYS = {"isrc", "ifmt", "isr", "iss", "ich", "ofmt", "osr", "oss", "och"};

    private static TranscodeRuleEditActivity editor(Intent intent) {
        TranscodeRuleEditActivity editor = Robolectric.buildActivity(TranscodeRuleEditActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    private static Intent launched(boolean edit, TranscodeRules.TranscodeRule rule) {
        FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        if (edit) {
            CopyOnWriteArrayList<TranscodeRules.TranscodeRule> one = new CopyOnWriteArrayList<>();
            one.add(rule);
            TranscodeRuleEditActivity.launchForRuleEdit(caller, "uuid:r1", 4, new TranscodeRules.TranscodeRuleList(one), 687);
        } else {
            TranscodeRuleEditActivity.launchForResult(caller, "uuid:r1", 687);
        }
        return shadowOf(caller).getNextStartedActivityForResult().intent;
    }

    @Test
    public void editedRuleComesBackWithItsValuesAndIndex() {
        // The rule SettingsHelper writes for a format the codecs lack.
        TranscodeRules.TranscodeRule rule = new TranscodeRules.TranscodeRule(0, 3, 0, 0, 0, 3, 4, 1, 3);
        TranscodeRuleEditActivity editor = editor(launched(true, rule));
        View save = editor.findViewById(R.id.saveButton);
        assertTrue(save.isEnabled());
        save.performClick();
        ShadowActivity shadow = shadowOf(editor);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals(4, result.getIntExtra("rk_ruleid", -1));
        int[] expected = {0, 3, 0, 0, 0, 3, 4, 1, 3};
        for (int i = 0; i < KEYS.length; i++) {
            assertEquals(KEYS[i], expected[i], result.getIntExtra(KEYS[i], -2));
        }
    }

    @Test
    public void newRuleCannotBeSavedUntilSourceAndFormatsAreSet() {
        TranscodeRuleEditActivity editor = editor(launched(false, null));
        assertFalse(editor.findViewById(R.id.saveButton).isEnabled());
    }

    @Test
    public void rulesJsonRoundTripsAndUnreadableJsonIsRefused() {
        TranscodeRules.TranscodeRuleList list = TranscodeRules.TranscodeRuleList.empty();
        list.add(new TranscodeRules.TranscodeRule(1, 73, 0, 0, 0, 5, 0, 0, 2));
        TranscodeRules.TranscodeRuleList back = TranscodeRules.TranscodeRuleList.fromJson(list.toJson());
        assertEquals(1, back.size());
        assertEquals(73, back.getRule(0).getInputFormat());
        assertEquals(2, back.getRule(0).getOutputChannels());
        assertEquals(0, TranscodeRules.TranscodeRuleList.fromJson(null).size());
        assertEquals(null, TranscodeRules.TranscodeRuleList.fromJson("{}"));
        assertEquals(null, TranscodeRules.TranscodeRuleList.fromJson("{\"trls\":[1]}"));
    }

    private static Intent ruleResult(int index, int... values) {
        Intent data = new Intent().putExtra("rk_ruleid", index);
        for (int i = 0; i < KEYS.length; i++) {
            data.putExtra(KEYS[i], values[i]);
        }
        return data;
    }

    private static TranscodeRules.TranscodeRuleList stored(Activity activity) {
        return TranscodeRules.TranscodeRuleList.fromJson(RendererSettingsStore.getCustomRules(activity, "uuid:r1"));
    }

    @Test
    public void ruleListAddsEditsRefusesAndDeletes() {
        Intent start = new Intent().putExtra("KEY_DEVICE_ID", "uuid:r1");
        TranscodeRuleListActivity list = Robolectric.buildActivity(TranscodeRuleListActivity.class, start).setup().get();
        ShadowActivity shadow = shadowOf(list);
        list.findViewById(R.id.addRuleButton).performClick();
        Intent add = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(add, Activity.RESULT_OK, ruleResult(-1, 0, 3, 0, 0, 0, 3, 4, 1, 3));
        assertEquals(1, stored(list).size());
        // A value the editor could not read (-1) is refused: nothing is stored.
        shadow.receiveResult(add, Activity.RESULT_OK, ruleResult(-1, 0, -1, 0, 0, 0, 3, 4, 1, 3));
        assertEquals(1, stored(list).size());
        shadow.receiveResult(add, Activity.RESULT_OK, ruleResult(0, 1, 73, 0, 0, 0, 5, 0, 0, 2));
        assertEquals(1, stored(list).size());
        assertEquals(73, stored(list).getRule(0).getInputFormat());

        RecyclerView rows = list.findViewById(R.id.ruleList);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        rows.getChildAt(0).findViewById(R.id.ruleRemove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stored(list).size());
    }
}
