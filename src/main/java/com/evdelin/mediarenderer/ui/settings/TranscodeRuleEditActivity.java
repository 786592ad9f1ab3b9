/*
 * Edits one transcode rule as nine display labels, five for the input side and four for the output
 * side, and returns the result to the launching screen as integer codes. onCreate can decode a
 * JSON rule list from the launching Intent. It turns the first rule's numeric fields into labels
 * with the static *Label methods and stores them in the activity's String fields. The setters
 * replace a label and re-check whether Save is enabled. On Save, the private parse methods map
 * each label back to its code and put the codes in the result Intent, so the label methods used in
 * onCreate and the parse methods used on Save must stay exact inverses over the same string
 * resources.
 */
package com.evdelin.mediarenderer.ui.settings;

import com.evdelin.app.upnpcast.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.evdelin.mediarenderer.ui.settings.TranscodeRules.TranscodeRule;
import com.evdelin.mediarenderer.ui.settings.TranscodeRules.TranscodeRuleList;

import app.ContentApplication;
import app.renderer.DeviceActivity;
import app.util.AnalyticsTracker;

/**
 * Holds the only copy of the edited values while the screen is open. The getters and setters are
 * how other code reads and changes them, and every setter re-checks the Save button.
 */
public class TranscodeRuleEditActivity extends DeviceActivity {

    /**
     * Enabled only while updateSaveButton finds the three required fields set; its text switches
     * to the update label when an existing rule was loaded.
     */
    private Button saveButton;
    /**
     * Holds the text of R.string.notSet, loaded in onCreate, and stays "" until then. It marks the
     * required fields (source, input format, output format) as unchosen, and updateSaveButton
     * compares against it.
     */
    private String notSetLabel;

    /**
     * Input-side labels, each expected to be a string that the matching input parse method
     * recognises. For example, inputSampleRate must equal anyValue or one of sampleRate1/3/5/7.
     * Otherwise Save records 0 after assertFail for sample rate, bit depth and channels, or -1 for
     * source and format.
     */
    private String inputSource, inputFormat, inputSampleRate, inputBitDepth, inputChannels;
    /**
     * Output-side labels, parsed on Save with parseCompactFormat and the parseOutput methods. An
     * unrecognised outputFormat becomes -1; the other three become 0 after assertFail.
     */
    private String outputFormat, outputSampleRate, outputBitDepth, outputChannels;

    /**
     * Starts every label as the empty string so no getter returns null; updateSaveButton treats ""
     * the same as the not-set label.
     */
    public TranscodeRuleEditActivity() {

        notSetLabel = "";
        inputSource = "";
        inputFormat = "";
        inputSampleRate = "";
        inputBitDepth = "";
        inputChannels = "";
        outputFormat = "";
        outputSampleRate = "";
        outputBitDepth = "";
        outputChannels = "";
    }

    /**
     * Edit an existing TranscodeRule.
     */
    public static void launchForRuleEdit(@NonNull FragmentActivity activity,
                                          @NonNull String udn,
                                          int ruleId,
                                          @NonNull TranscodeRuleList transcodeRuleList,
                                          int requestCode) {

        // The whole list is serialized with toJson and sent as ak_rulelist, but onCreate reads
        // back only its first rule to prefill the form. ak_ruleid is not consulted until Save,
        // where it is copied unchanged into the result that reaches the caller under requestCode.
        Intent intent = createIntent(activity, udn, TranscodeRuleEditActivity.class);
        intent.putExtra("ak_ruleid", ruleId);
        intent.putExtra("ak_rulelist", transcodeRuleList.toJson());
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Create a new TranscodeRule without any values.
     */
    public static void launchForResult(@NonNull FragmentActivity activity,
                                       @NonNull String udn,
                                       int requestCode) {

        // Without ak_rulelist and ak_ruleid, onCreate finds no rule and fills the form with
        // not-set and default labels, and Save reports rk_ruleid as -1.
        Intent intent = createIntent(activity, udn, TranscodeRuleEditActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Maps an align code to its label: 0 gives the matchAny string, 1 and 2 their own strings, and
     * any other value the literal "???" without calling assertFail. Strings come from the
     * application context, so this works from static callers with no activity at hand.
     */
    @NonNull
    public static String alignLabel(int alignValue) {
        Context appContext = ContentApplication.getAppContext();
        switch (alignValue) {
            case 1: {
                return appContext.getString(R.string.align1);
            }
            case 2: {
                return appContext.getString(R.string.align2);
            }
            case 0: {
                return appContext.getString(R.string.matchAny);
            }
            default: {
                return "???";
            }
        }
    }

    /**
     * Input bit-depth label for codes 0 to 2. Code 2 maps to sampleSize3, not sampleSize2, and
     * parseBitDepth maps that text back to 2, so a rule with code 2 round-trips unchanged. Other
     * codes give "???" without asserting.
     */
    @NonNull
    public static String bitDepthLabel(int bitDepthValue) {
        Context appContext = ContentApplication.getAppContext();
        switch (bitDepthValue) {
            case 0: {
                return appContext.getString(R.string.anyValue);
            }
            case 1: {
                return appContext.getString(R.string.sampleSize1);
            }
            case 2: {
                return appContext.getString(R.string.sampleSize3);
            }
            default: {
                return "???";
            }
        }
    }

    /**
     * Alternate bit-depth wording for codes 0 to 4, with 0 shown as the defaultChoice string.
     * Anything else returns "???" with no assertFail, and no parse method in this class reads
     * these labels back.
     */
    @NonNull
    public static String bitDepthLabelAlt(int bitDepthValue) {
        Context appContext = ContentApplication.getAppContext();
        switch (bitDepthValue) {
            case 0: {
                return appContext.getString(R.string.defaultChoice);
            }
            case 1: {
                return appContext.getString(R.string.sampleSizeAlt1);
            }
            case 2: {
                return appContext.getString(R.string.sampleSizeAlt2);
            }
            case 3: {
                return appContext.getString(R.string.sampleSizeAlt3);
            }
            case 4: {
                return appContext.getString(R.string.sampleSizeAlt4);
            }
            default: {
                return "???";
            }
        }
    }

    /**
     * Alternate sample-rate wording for codes 0 to 8: 0 is defaultChoice and code n is the
     * sampleRateAltn string. Out-of-range codes yield "???" silently, and these labels have no
     * parse counterpart here.
     */
    @NonNull
    public static String sampleRateLabelAlt(int sampleRateValue) {
        Context appContext = ContentApplication.getAppContext();
        switch (sampleRateValue) {
            case 0: {
                return appContext.getString(R.string.defaultChoice);
            }
            case 1: {
                return appContext.getString(R.string.sampleRateAlt1);
            }
            case 2: {
                return appContext.getString(R.string.sampleRateAlt2);
            }
            case 3: {
                return appContext.getString(R.string.sampleRateAlt3);
            }
            case 4: {
                return appContext.getString(R.string.sampleRateAlt4);
            }
            case 5: {
                return appContext.getString(R.string.sampleRateAlt5);
            }
            case 6: {
                return appContext.getString(R.string.sampleRateAlt6);
            }
            case 7: {
                return appContext.getString(R.string.sampleRateAlt7);
            }
            case 8: {
                return appContext.getString(R.string.sampleRateAlt8);
            }
            default: {
                return "???";
            }
        }
    }

    /**
     * Input channel label: 0 is anyValue, and 1 to 3 map to channels1 to channels3, which
     * parseChannels maps back to the same codes. Any other code calls
     * ContentApplication.assertFail before returning "???", so a stored rule with a bad channel
     * value is reported while still producing a label.
     */
    @NonNull
    public static String channelsLabel(int channelsValue) {
        Context appContext = ContentApplication.getAppContext();
        switch (channelsValue) {
            case 0: {
                return appContext.getString(R.string.anyValue);
            }
            case 1: {
                return appContext.getString(R.string.channels1);
            }
            case 2: {
                return appContext.getString(R.string.channels2);
            }
            case 3: {
                return appContext.getString(R.string.channels3);
            }
            default: {
                ContentApplication.assertFail();
                return "???";
            }
        }
    }

    /**
     * Output format uses its own compact numbering 0 to 6 that reuses format strings from the full
     * input list. For example, compact code 3 returns format8's text and compact code 5 returns
     * format70's. parseCompactFormat inverts this table; an unknown code asserts and returns
     * "???".
     */
    public static String compactFormatLabel(final int format) {
        final Context appContext = ContentApplication.getAppContext();
        switch(format) {
            case 0: {
                return appContext.getString(R.string.format2);
            }
            case 1: {
                return appContext.getString(R.string.format3);
            }
            case 2: {
                return appContext.getString(R.string.format4);
            }

            case 3: {
                return appContext.getString(R.string.format8);
            }
            case 4: {
                return appContext.getString(R.string.compactFormat4);
            }
            case 5: {
                return appContext.getString(R.string.format70);
            }
            case 6: {
                return appContext.getString(R.string.format72);
            }

            default: {
                ContentApplication.assertFail();
                return "???";
            }
        }
    }

    /**
     * Output format labels come from the compact table, so the value held in outputFormat is
     * decoded on Save by parseCompactFormat, not parseFormat.
     */
    public static String outputFormatLabel(final int format) {
        return compactFormatLabel(format);
    }

    /**
     * Output channels: 0 is outputDefault rather than anyValue, 1 and 2 share the input channel
     * strings, and 3 uses outputChannels3. parseOutputChannels reverses exactly these four.
     */
    @NonNull
    public static String outputChannelsLabel(int channelsValue) {
        Context appContext = ContentApplication.getAppContext();
        switch (channelsValue) {
            case 0: {
                return appContext.getString(R.string.outputDefault);
            }
            case 1: {
                return appContext.getString(R.string.channels1);
            }
            case 2: {
                return appContext.getString(R.string.channels2);
            }
            case 3: {
                return appContext.getString(R.string.outputChannels3);
            }
            default: {
                ContentApplication.assertFail();
                return "???";
            }
        }
    }

    /**
     * Output bit depth covers 0 to 4, with sampleSizeN for code N and outputDefault for 0. This
     * differs from the input side, where code 2 maps to sampleSize3. Unknown codes assert and give
     * "???".
     */
    @NonNull
    public static String outputBitDepthLabel(int bitDepthValue) {
        Context appContext = ContentApplication.getAppContext();
        switch (bitDepthValue) {
            case 0: {
                return appContext.getString(R.string.outputDefault);
            }
            case 1: {
                return appContext.getString(R.string.sampleSize1);
            }
            case 2: {
                return appContext.getString(R.string.sampleSize2);
            }
            case 3: {
                return appContext.getString(R.string.sampleSize3);
            }
            case 4: {
                return appContext.getString(R.string.sampleSize4);
            }
            default: {
                ContentApplication.assertFail();
                return "???";
            }
        }
    }

    /**
     * Encoding label for codes 0 to 4, with 0 as matchAny; unknown codes return "???" without
     * asserting.
     */
    @NonNull
    public static String encodingLabel(int encValue) {
        Context appContext = ContentApplication.getAppContext();
        switch (encValue) {
            case 0: {
                return appContext.getString(R.string.matchAny);
            }
            case 1: {
                return appContext.getString(R.string.encoding1);
            }
            case 2: {
                return appContext.getString(R.string.encoding2);
            }
            case 3: {
                return appContext.getString(R.string.encoding3);
            }
            case 4: {
                return appContext.getString(R.string.encoding4);
            }
            default: {
                return "???";
            }
        }
    }

    /**
     * Full input format table: 0 to 9 plus the sparse codes 20, 30, 60 and 70 to 73, each tied to
     * the format string of the same number. Codes in the gaps, such as 15, hit the default branch,
     * assert and return "???". parseFormat must list the same codes.
     */
    public static String formatLabel(final int format) {
        final Context appContext = ContentApplication.getAppContext();
        switch(format) {
            case 0: {
                return appContext.getString(R.string.format0);
            }
            case 1: {
                return appContext.getString(R.string.format1);
            }
            case 2: {
                return appContext.getString(R.string.format2);
            }
            case 3: {
                return appContext.getString(R.string.format3);
            }
            case 4: {
                return appContext.getString(R.string.format4);
            }
            case 5: {
                return appContext.getString(R.string.format5);
            }
            case 6: {
                return appContext.getString(R.string.format6);
            }
            case 7: {
                return appContext.getString(R.string.format7);
            }
            case 8: {
                return appContext.getString(R.string.format8);
            }
            case 9: {
                return appContext.getString(R.string.format9);
            }

            case 20: {
                return appContext.getString(R.string.format20);
            }
            case 30: {
                return appContext.getString(R.string.format30);
            }
            case 60: {
                return appContext.getString(R.string.format60);
            }

            case 70: {
                return appContext.getString(R.string.format70);
            }
            case 71: {
                return appContext.getString(R.string.format71);
            }
            case 72: {
                return appContext.getString(R.string.format72);
            }
            case 73: {
                return appContext.getString(R.string.format73);
            }

            default: {
                ContentApplication.assertFail();
                return "???";
            }
        }
    }

    /**
     * Overrides only codes 0 and 1 with the formatChoice strings and hands every other value to
     * formatLabel. So 70 returns format70's text and 15 still asserts.
     */
    @NonNull
    public static String formatOrDefaultLabel(int formatValue) {
        Context appContext = ContentApplication.getAppContext();
        switch (formatValue) {
            case 0: {
                return appContext.getString(R.string.formatChoice0);
            }
            case 1: {
                return appContext.getString(R.string.formatChoice1);
            }
            default: {
                return formatLabel(formatValue);
            }
        }
    }

    /**
     * Level label for codes 0 to 3 with 0 as matchAny; other codes assert and return "???".
     */
    public static String levelLabel(int levelValue) {
        Context appContext = ContentApplication.getAppContext();
        switch (levelValue) {
            case 0: {
                return appContext.getString(R.string.matchAny);
            }
            case 1: {
                return appContext.getString(R.string.level1);
            }
            case 2: {
                return appContext.getString(R.string.level2);
            }
            case 3: {
                return appContext.getString(R.string.level3);
            }
            default: {
                ContentApplication.assertFail();
                return "???";
            }
        }
    }

    /**
     * Mode label for codes 0 to 2; unknown codes return "???" without asserting.
     */
    public static String modeLabel(int modeValue) {
        Context appContext = ContentApplication.getAppContext();
        switch (modeValue) {
            case 0: {
                return appContext.getString(R.string.mode0);
            }
            case 1: {
                return appContext.getString(R.string.mode1);
            }
            case 2: {
                return appContext.getString(R.string.mode2);
            }
            default: {
                return "???";
            }
        }
    }

    /**
     * Input sample rate uses a compressed numbering in which codes 1 to 4 map to the odd resources
     * sampleRate1, 3, 5 and 7. For example, code 3 yields sampleRate5, and parseSampleRate turns
     * that text back into 3. Code 0 is anyValue; anything else asserts.
     */
    public static String sampleRateLabel(int sampleRateValue) {
        Context appContext = ContentApplication.getAppContext();
        switch (sampleRateValue) {
            case 0: {
                return appContext.getString(R.string.anyValue);
            }
            case 1: {
                return appContext.getString(R.string.sampleRate1);
            }
            case 2: {
                return appContext.getString(R.string.sampleRate3);
            }
            case 3: {
                return appContext.getString(R.string.sampleRate5);
            }
            case 4: {
                return appContext.getString(R.string.sampleRate7);
            }
            default: {
                ContentApplication.assertFail();
                return "???";
            }
        }
    }

    /**
     * Output sample rate spans 0 to 8, with code N mapped to sampleRateN and 0 to outputDefault.
     * So the same stored number means a different label on each side: input code 2 shows
     * sampleRate3, while output code 2 shows sampleRate2. The odd-then-even case order has no
     * effect on the switch.
     */
    public static String outputSampleRateLabel(int sampleRateValue) {
        Context appContext = ContentApplication.getAppContext();
        switch (sampleRateValue) {
            case 0: {
                return appContext.getString(R.string.outputDefault);
            }
            case 1: {
                return appContext.getString(R.string.sampleRate1);
            }
            case 3: {
                return appContext.getString(R.string.sampleRate3);
            }
            case 5: {
                return appContext.getString(R.string.sampleRate5);
            }
            case 7: {
                return appContext.getString(R.string.sampleRate7);
            }

            case 2: {
                return appContext.getString(R.string.sampleRate2);
            }
            case 4: {
                return appContext.getString(R.string.sampleRate4);
            }
            case 6: {
                return appContext.getString(R.string.sampleRate6);
            }
            case 8: {
                return appContext.getString(R.string.sampleRate8);
            }

            default: {
                ContentApplication.assertFail();
                return "???";
            }
        }
    }

    /**
     * Rate label: 0 is defaultChoice, 1 and 2 reuse the level1 and level2 strings, and 3 uses
     * rate3; other codes assert and return "???".
     */
    @NonNull
    public static String rateLabel(int rateValue) {
        Context appContext = ContentApplication.getAppContext();
        switch (rateValue) {
            case 0: {
                return appContext.getString(R.string.defaultChoice);
            }
            case 1: {
                return appContext.getString(R.string.level1);
            }
            case 2: {
                return appContext.getString(R.string.level2);
            }
            case 3: {
                return appContext.getString(R.string.rate3);
            }
            default: {
                ContentApplication.assertFail();
                return "???";
            }
        }
    }

    /**
     * Source label for codes 0 to 2; other codes assert and return "???". parseSource maps the
     * same three strings back.
     */
    public static String sourceLabel(int sourceValue) {
        Context appContext = ContentApplication.getAppContext();
        switch (sourceValue) {
            case 0: {
                return appContext.getString(R.string.source0);
            }
            case 1: {
                return appContext.getString(R.string.source1);
            }
            case 2: {
                return appContext.getString(R.string.source2);
            }
            default: {
                ContentApplication.assertFail();
                return "???";
            }
        }
    }

    /**
     * The getters expose the current labels, not codes, returning whatever onCreate or a setter
     * stored last.
     */
    public String getInputBitDepth() {
        return inputBitDepth;
    }

    public String getInputChannels() {
        return inputChannels;
    }

    String getInputFormat() {
        return inputFormat;
    }

    String getInputSampleRate() {
        return inputSampleRate;
    }

    String getInputSource() {
        return inputSource;
    }

    public String getOutputBitDepth() {
        return outputBitDepth;
    }

    public String getOutputChannels() {
        return outputChannels;
    }

    String getOutputFormat() {
        return outputFormat;
    }

    public String getOutputSampleRate() {
        return outputSampleRate;
    }

    /**
     * Builds the form state from the launching Intent each time the activity is created, then
     * wires Save and Cancel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.initLayout(
                savedInstanceState,
                R.layout.activity_transcode_rule_edit,
                R.id.toolbar,
                R.string.transcodeRuleEditTitle,
                true);

        // Runs only on a fresh start. After recreation the fragment manager restores the existing
        // fragment itself, so this avoids adding a second copy and logs the screen once rather
        // than on every recreation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.fragmentContainer, new TranscodeRuleEditFragment()).
                    commit();

            final AnalyticsTracker tracker = AnalyticsTracker.create(this);
            tracker.logScreen("TranscodeRuleEdit");
        }

        Intent intent = getIntent();

        // A missing extra, a list that fromJson returns as null, or an empty list all leave
        // transcodeRule null, which selects the new-rule defaults below; only index 0 is ever
        // read.
        String jsonList = intent.getStringExtra("ak_rulelist");
        TranscodeRuleList transcodeRuleList = null;
        TranscodeRule transcodeRule = null;
        if (jsonList != null) {
            transcodeRuleList = TranscodeRuleList.fromJson(jsonList);
            if (transcodeRuleList != null) {
                if (transcodeRuleList.size() > 0) {
                    transcodeRule = transcodeRuleList.getRule(0);
                }
            }
        }

        // notSetLabel must be assigned before updateSaveButton runs at the end of onCreate, or the
        // not-set comparison would test against "".
        notSetLabel = getString(R.string.notSet);
        // Required fields default to the not-set text when no rule was given, which keeps Save
        // disabled until they are chosen.
        inputSource = (transcodeRule != null) ? sourceLabel(transcodeRule.getInputSource()) : notSetLabel;
        inputFormat = (transcodeRule == null) ? notSetLabel : formatLabel(transcodeRule.getInputFormat());

        // Optional input fields default to anyValue, which parseSampleRate, parseBitDepth and
        // parseChannels all map to 0.
        final String anyLabel = getString(R.string.anyValue);
        inputSampleRate = (transcodeRule == null) ? anyLabel : sampleRateLabel(transcodeRule.getInputSampleRate());
        inputBitDepth = (transcodeRule == null) ? anyLabel : bitDepthLabel(transcodeRule.getInputSampleSize());
        inputChannels = (transcodeRule != null) ? channelsLabel(transcodeRule.getInputChannels()) : anyLabel;

        outputFormat = (transcodeRule == null) ? notSetLabel : outputFormatLabel(transcodeRule.getOutputFormat());
        // Optional output fields default to outputDefault, which each parseOutput method maps to
        // 0.
        final String noneLabel = getString(R.string.outputDefault);
        outputSampleRate = (transcodeRule == null) ? noneLabel : outputSampleRateLabel(transcodeRule.getOutputSampleRate());
        outputBitDepth = (transcodeRule == null) ? noneLabel : outputBitDepthLabel(transcodeRule.getOutputSampleSize());
        outputChannels = (transcodeRule != null) ? outputChannelsLabel(transcodeRule.getOutputChannels()) : noneLabel;

        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the fields at click time, so any setter calls made after onCreate are
                // reflected in the result.
                final Intent result = new Intent();
                // Yields -1 when the activity was launched through launchForResult, because no
                // ak_ruleid was put on that Intent.
                final int ruleId = getIntent().getIntExtra("ak_ruleid", -1);
                result.putExtra("rk_ruleid", ruleId);
                // Input codes go under isrc, ifmt, isr, iss and ich, and output codes under ofmt,
                // osr, oss and och; the receiver must read these same keys. With Save enabled, the
                // three required labels are neither empty nor not-set, so they hold whatever those
                // labels parse to.
                result.putExtra("isrc", parseSource(inputSource));
                result.putExtra("ifmt", parseFormat(inputFormat));
                result.putExtra("isr", parseSampleRate(inputSampleRate));
                result.putExtra("iss", parseBitDepth(inputBitDepth));
                result.putExtra("ich", parseChannels(inputChannels));

                // The output format goes through parseCompactFormat to match outputFormatLabel, so
                // the result carries a compact code 0 to 6, or -1 for unmatched text.
                result.putExtra("ofmt", parseCompactFormat(outputFormat));
                result.putExtra("osr", parseOutputSampleRate(outputSampleRate));
                result.putExtra("oss", parseOutputBitDepth(outputBitDepth));
                result.putExtra("och", parseOutputChannels(outputChannels));

                // The result is set before finishing so the caller receives it.
                // finishAfterTransition lets any exit transition play before the activity closes.
                setResult(Activity.RESULT_OK, result);
                ActivityCompat.finishAfterTransition(TranscodeRuleEditActivity.this);
            }
        });
        // An existing rule was loaded, so the button reads as an update rather than a create.
        if (transcodeRule != null) {
            saveButton.setText(R.string.updateButton);
        }

        View cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A canceled result carries no data Intent, so the caller gets RESULT_CANCELED
                // with null data.
                setResult(Activity.RESULT_CANCELED);
                ActivityCompat.finishAfterTransition(TranscodeRuleEditActivity.this);
            }
        });

        // Sets the initial enabled state from the labels just computed; for a new rule this leaves
        // Save disabled.
        updateSaveButton();
    }

    /**
     * Inverse of bitDepthLabel: anyValue gives 0, sampleSize1 gives 1 and sampleSize3 gives 2. Any
     * other text asserts and falls back to 0, the any code. TextUtils.equals tolerates null, so a
     * null label simply fails every test.
     */
    private int parseBitDepth(String label) {

        if (TextUtils.equals(label, getString(R.string.anyValue))) {
            return 0;
        }
        if (TextUtils.equals(label, getString(R.string.sampleSize1))) {
            return 1;
        }
        if (TextUtils.equals(label, getString(R.string.sampleSize3))) {
            return 2;
        }
        ContentApplication.assertFail();
        return 0;
    }

    /**
     * Static inverse of compactFormatLabel, using the application context. Checks run top to
     * bottom, so if two of these resources had identical text, the earlier code would win.
     * Unmatched text returns -1 without asserting.
     */
    public static int parseCompactFormat(String label) {

        final Context appContext = ContentApplication.getAppContext();

        if (TextUtils.equals(label, appContext.getString(R.string.format2))) {
            return 0;
        }
        if (TextUtils.equals(label, appContext.getString(R.string.format3))) {
            return 1;
        }
        if (TextUtils.equals(label, appContext.getString(R.string.format4))) {
            return 2;
        }
        if (TextUtils.equals(label, appContext.getString(R.string.format8))) {
            return 3;
        }
        if (TextUtils.equals(label, appContext.getString(R.string.compactFormat4))) {
            return 4;
        }
        if (TextUtils.equals(label, appContext.getString(R.string.format70))) {
            return 5;
        }
        if (TextUtils.equals(label, appContext.getString(R.string.format72))) {
            return 6;
        }

        return -1;
    }

    /**
     * Inverse of formatLabel over the same codes (0 to 9, 20, 30, 60 and 70 to 73); for example,
     * the format71 text returns 71. Unmatched text returns -1 rather than asserting.
     */
    private int parseFormat(String label) {

        if (TextUtils.equals(label, getString(R.string.format0))) {
            return 0;
        }
        if (TextUtils.equals(label, getString(R.string.format1))) {
            return 1;
        }
        if (TextUtils.equals(label, getString(R.string.format2))) {
            return 2;
        }
        if (TextUtils.equals(label, getString(R.string.format3))) {
            return 3;
        }
        if (TextUtils.equals(label, getString(R.string.format4))) {
            return 4;
        }
        if (TextUtils.equals(label, getString(R.string.format5))) {
            return 5;
        }
        if (TextUtils.equals(label, getString(R.string.format6))) {
            return 6;
        }
        if (TextUtils.equals(label, getString(R.string.format7))) {
            return 7;
        }
        if (TextUtils.equals(label, getString(R.string.format8))) {
            return 8;
        }
        if (TextUtils.equals(label, getString(R.string.format9))) {
            return 9;
        }

        if (TextUtils.equals(label, getString(R.string.format20))) {
            return 20;
        }
        if (TextUtils.equals(label, getString(R.string.format30))) {
            return 30;
        }
        if (TextUtils.equals(label, getString(R.string.format60))) {
            return 60;
        }

        if (TextUtils.equals(label, getString(R.string.format70))) {
            return 70;
        }
        if (TextUtils.equals(label, getString(R.string.format71))) {
            return 71;
        }
        if (TextUtils.equals(label, getString(R.string.format72))) {
            return 72;
        }
        if (TextUtils.equals(label, getString(R.string.format73))) {
            return 73;
        }

        return -1;
    }

    /**
     * Inverse of channelsLabel; unmatched text asserts and becomes 0.
     */
    private int parseChannels(String label) {

        if (TextUtils.equals(label, getString(R.string.anyValue))) {
            return 0;
        }
        if (TextUtils.equals(label, getString(R.string.channels1))) {
            return 1;
        }
        if (TextUtils.equals(label, getString(R.string.channels2))) {
            return 2;
        }
        if (TextUtils.equals(label, getString(R.string.channels3))) {
            return 3;
        }
        ContentApplication.assertFail();
        return 0;
    }

    /**
     * Inverse of outputBitDepthLabel, including sampleSize2, which the input side never produces;
     * unknown text asserts and becomes 0.
     */
    private int parseOutputBitDepth(String label) {

        if (TextUtils.equals(label, getString(R.string.outputDefault))) {
            return 0;
        }
        if (TextUtils.equals(label, getString(R.string.sampleSize1))) {
            return 1;
        }
        if (TextUtils.equals(label, getString(R.string.sampleSize2))) {
            return 2;
        }
        if (TextUtils.equals(label, getString(R.string.sampleSize3))) {
            return 3;
        }
        if (TextUtils.equals(label, getString(R.string.sampleSize4))) {
            return 4;
        }
        ContentApplication.assertFail();
        return 0;
    }

    /**
     * Inverse of outputChannelsLabel. Only outputChannels3 maps to 3 here, not channels3, so the
     * input-side label for code 3 stored in outputChannels would assert and save 0.
     */
    private int parseOutputChannels(String label) {

        if (TextUtils.equals(label, getString(R.string.outputDefault))) {
            return 0;
        }
        if (TextUtils.equals(label, getString(R.string.channels1))) {
            return 1;
        }
        if (TextUtils.equals(label, getString(R.string.channels2))) {
            return 2;
        }
        if (TextUtils.equals(label, getString(R.string.outputChannels3))) {
            return 3;
        }
        ContentApplication.assertFail();
        return 0;
    }

    /**
     * Inverse of outputSampleRateLabel, mapping sampleRateN back to N for N from 1 to 8 and
     * outputDefault to 0; for example, sampleRate6 gives 6.
     */
    private int parseOutputSampleRate(String label) {

        if (TextUtils.equals(label, getString(R.string.outputDefault))) {
            return 0;
        }
        if (TextUtils.equals(label, getString(R.string.sampleRate1))) {
            return 1;
        }
        if (TextUtils.equals(label, getString(R.string.sampleRate2))) {
            return 2;
        }

        if (TextUtils.equals(label, getString(R.string.sampleRate3))) {
            return 3;
        }
        if (TextUtils.equals(label, getString(R.string.sampleRate4))) {
            return 4;
        }

        if (TextUtils.equals(label, getString(R.string.sampleRate5))) {
            return 5;
        }
        if (TextUtils.equals(label, getString(R.string.sampleRate6))) {
            return 6;
        }

        if (TextUtils.equals(label, getString(R.string.sampleRate7))) {
            return 7;
        }
        if (TextUtils.equals(label, getString(R.string.sampleRate8))) {
            return 8;
        }
        ContentApplication.assertFail();
        return 0;
    }

    /**
     * Inverse of sampleRateLabel's compressed numbering: sampleRate1, 3, 5 and 7 become 1, 2, 3
     * and 4. An even resource such as sampleRate2 is not accepted, so it asserts and falls back to
     * 0.
     */
    private int parseSampleRate(String label) {

        if (TextUtils.equals(label, getString(R.string.anyValue))) {
            return 0;
        }
        if (TextUtils.equals(label, getString(R.string.sampleRate1))) {
            return 1;
        }
        if (TextUtils.equals(label, getString(R.string.sampleRate3))) {
            return 2;
        }
        if (TextUtils.equals(label, getString(R.string.sampleRate5))) {
            return 3;
        }
        if (TextUtils.equals(label, getString(R.string.sampleRate7))) {
            return 4;
        }
        ContentApplication.assertFail();
        return 0;
    }

    /**
     * Inverse of sourceLabel; unmatched text returns -1 with no assert.
     */
    private int parseSource(String label) {

        if (TextUtils.equals(label, getString(R.string.source0))) {
            return 0;
        }
        if (TextUtils.equals(label, getString(R.string.source1))) {
            return 1;
        }
        if (TextUtils.equals(label, getString(R.string.source2))) {
            return 2;
        }
        return -1;
    }

    /**
     * Each setter stores a label and immediately re-evaluates the Save button, so setters may only
     * be called after onCreate has assigned saveButton.
     */
    public void setInputBitDepth(String inputBitDepth) {
        this.inputBitDepth = inputBitDepth;
        updateSaveButton();
    }

    public void setInputChannels(String inputChannels) {
        this.inputChannels = inputChannels;
        updateSaveButton();
    }

    void setInputFormat(String inputFormat) {
        this.inputFormat = inputFormat;
        updateSaveButton();
    }

    void setInputSampleRate(String inputSampleRate) {
        this.inputSampleRate = inputSampleRate;
        updateSaveButton();
    }

    void setInputSource(String inputSource) {
        this.inputSource = inputSource;
        updateSaveButton();
    }

    public void setOutputBitDepth(String outputBitDepth) {
        this.outputBitDepth = outputBitDepth;
        updateSaveButton();
    }

    public void setOutputChannels(String outputChannels) {
        this.outputChannels = outputChannels;
        updateSaveButton();
    }

    void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
        updateSaveButton();
    }

    public void setOutputSampleRate(String outputSampleRate) {
        this.outputSampleRate = outputSampleRate;
        updateSaveButton();
    }

    /**
     * Save requires only source, input format and output format, each of which must be neither ""
     * nor the not-set text. The six optional fields are not checked because their defaults already
     * parse to code 0.
     */
    void updateSaveButton() {
        final boolean enableSave =
                !inputSource.isEmpty() && !inputSource.equals(notSetLabel) &&
                        !inputFormat.isEmpty() && !inputFormat.equals(notSetLabel) &&
                        !outputFormat.isEmpty() && !outputFormat.equals(notSetLabel);

        saveButton.setEnabled(enableSave);
    }
}
