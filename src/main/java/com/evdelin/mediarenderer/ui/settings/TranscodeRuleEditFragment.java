/*
 * Edits one transcode rule whose values are held by the hosting TranscodeRuleEditActivity, not by
 * this fragment. onCreatePreferences inflates the screen, reads the nine preference keys from
 * string resources, fills each list from the activity's getters and then sets which preferences
 * are visible. onPreferenceChange passes each user edit back through the matching activity setter
 * and runs the visibility check again, so the activity keeps the current rule state. The
 * preferences under encodingKey and containerKey are shown only while the output format parses to
 * 3 or 6.
 */
package com.evdelin.mediarenderer.ui.settings;

import com.evdelin.app.upnpcast.R;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.ContentApplication;
import app.prefs.BasePreferenceFragment;

public class TranscodeRuleEditFragment extends BasePreferenceFragment {

    /**
     * All nine keys stay null until onCreatePreferences assigns them, so the change handler and
     * updateEnabledState rely on it having run first.
     */
    private String formatKey;
    private String sampleRateKey;
    private String bitDepthKey;
    private String channelsKey;
    private String sourceKey;
    private String bitrateKey;
    private String encodingKey;
    private String containerKey;
    private String codecKey;



    /**
     * Reads the output format from the parent activity rather than from a preference.
     * onPreferenceChange stores the new value before calling this, so the check sees the edit just
     * made. Does nothing when the host is not a TranscodeRuleEditActivity.
     */
    private void updateEnabledState() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof TranscodeRuleEditActivity)) return;

        TranscodeRuleEditActivity parent = (TranscodeRuleEditActivity)activity;
        String outputFormat = parent.getOutputFormat();

        boolean isAdvancedFormat = false;

        // Only output formats 3 and 6 allow choosing the output sample rate and bit depth.
        switch (TranscodeRuleEditActivity.parseCompactFormat(outputFormat)) {
            case 3:
            case 6:
                isAdvancedFormat = true;
                break;
            default:
                isAdvancedFormat = false;
                break;
        }

        // findPreference is used without a null check, so the inflated XML must contain both keys.
        findPreference(encodingKey).setVisible(isAdvancedFormat);
        findPreference(containerKey).setVisible(isAdvancedFormat);
    }


    /**
     * During launch, for a null value or when there is no suitable host or key, this returns true
     * without touching the activity. Otherwise it returns the base class's result after storing
     * the value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue, boolean isLaunching) {
        if (isLaunching) return true;
        if (newValue == null) return true;
        FragmentActivity activity = getActivity();
        if (!(activity instanceof TranscodeRuleEditActivity)) return true;

        TranscodeRuleEditActivity parent = (TranscodeRuleEditActivity)activity;
        String key = preference.getKey();
        if (key == null || key.isEmpty()) return true;

        // When values are changed, pass them up to the parent Activity.
        if (key.equals(formatKey)) {
            // Each key writes the same activity property that onCreatePreferences reads for it
            // (formatKey uses getInputSource and setInputSource, bitrateKey uses getOutputFormat
            // and setOutputFormat), so a value read and written back stays on the same field.
            parent.setInputSource(newValue.toString());
        } else if (key.equals(sampleRateKey)) {
            parent.setInputFormat(newValue.toString());
        } else if (key.equals(bitDepthKey)) {
            parent.setInputSampleRate(newValue.toString());
        } else if (key.equals(channelsKey)) {
            parent.setInputBitDepth(newValue.toString());
        } else if (key.equals(sourceKey)) {
            parent.setInputChannels(newValue.toString());
        } else if (key.equals(bitrateKey)) {
            // The bitrateKey preference carries the output format, which updateEnabledState reads
            // back straight after this.
            parent.setOutputFormat(newValue.toString());
        } else if (key.equals(encodingKey)) {
            parent.setOutputSampleRate(newValue.toString());
        } else if (key.equals(containerKey)) {
            parent.setOutputBitDepth(newValue.toString());
        } else if (key.equals(codecKey)) {
            parent.setOutputChannels(newValue.toString());
        }

        // Runs after the setter so visibility follows the format just chosen.
        updateEnabledState();

        return super.onPreferenceChange(preference, newValue, isLaunching);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The cast throws ClassCastException under any other host. The null check covers only a
        // fragment with no activity.
        TranscodeRuleEditActivity parentActivity = (TranscodeRuleEditActivity)getActivity();
        if (null == parentActivity) {
            ContentApplication.assertFail();
            return;
        }

        // Must come before the findPreference calls below, which would otherwise find nothing.
        addPreferencesFromResource(R.xml.transcode_rule_edit);

        formatKey = getString(R.string.ruleFormatKey);
        sampleRateKey = getString(R.string.ruleSampleRateKey);
        bitDepthKey = getString(R.string.ruleBitDepthKey);
        channelsKey = getString(R.string.ruleChannelsKey);
        sourceKey = getString(R.string.ruleSourceKey);
        bitrateKey = getString(R.string.ruleBitrateKey);
        encodingKey = getString(R.string.ruleEncodingKey);
        containerKey = getString(R.string.ruleContainerKey);
        codecKey = getString(R.string.ruleCodecKey);

        Preference formatPref = findPreference(formatKey);
        if (formatPref instanceof ListPreference)  {
            String val = parentActivity.getInputSource();
            // Only the format, sample rate and bitrate lists get an extra bracketed default label
            // through bindListPreferenceWithExtra. The other six just receive the stored value
            // through setPreferenceValue.
            String option = "[" + parentActivity.getString(R.string.formatDefaultOption) + "]";
            bindListPreferenceWithExtra((ListPreference) formatPref, val, option);
        }

        Preference sampleRatePref = findPreference(sampleRateKey);
        if (sampleRatePref instanceof ListPreference)  {
            String val = parentActivity.getInputFormat();
            String option = "[" + parentActivity.getString(R.string.sampleRateDefaultOption) + "]";
            bindListPreferenceWithExtra((ListPreference) sampleRatePref, val, option);
        }

        Preference bitDepthPref = findPreference(bitDepthKey);
        if (bitDepthPref instanceof ListPreference)  {
            String val = parentActivity.getInputSampleRate();
            setPreferenceValue((ListPreference) bitDepthPref, val);
        }

        Preference channelsPref = findPreference(channelsKey);
        if (channelsPref instanceof ListPreference)  {
            String val = parentActivity.getInputBitDepth();
            setPreferenceValue((ListPreference) channelsPref, val);
        }

        Preference sourcePref = findPreference(sourceKey);
        if (sourcePref instanceof ListPreference)  {
            String val = parentActivity.getInputChannels();
            setPreferenceValue((ListPreference) sourcePref, val);
        }

        Preference bitratePref = findPreference(bitrateKey);
        if (bitratePref instanceof ListPreference)  {
            String val = parentActivity.getOutputFormat();
            String option = "[" + parentActivity.getString(R.string.bitrateDefaultOption) + "]";
            bindListPreferenceWithExtra((ListPreference) bitratePref, val, option);
        }

        Preference encodingPref = findPreference(encodingKey);
        if (encodingPref instanceof ListPreference)  {
            String val = parentActivity.getOutputSampleRate();
            setPreferenceValue((ListPreference) encodingPref, val);
        }

        Preference containerPref = findPreference(containerKey);
        if (containerPref instanceof ListPreference)  {
            String val = parentActivity.getOutputBitDepth();
            setPreferenceValue((ListPreference) containerPref, val);
        }

        Preference codecPref = findPreference(codecKey);
        if (codecPref instanceof ListPreference)  {
            String val = parentActivity.getOutputChannels();
            setPreferenceValue((ListPreference) codecPref, val);
        }

        // Sets the first visibility from the output format the activity held at creation.
        updateEnabledState();
    }
}
