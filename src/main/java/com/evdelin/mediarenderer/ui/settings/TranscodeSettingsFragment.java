/*
 * Shows and edits the transcoding settings of one renderer, identified by the UDN of the hosting
 * activity. All state lives in RendererSettingsStore keyed by rendererId. The enable switch and
 * the relay-type list write to the store through onPreferenceChange, and refreshState derives
 * titles, visibility and summaries back from it. A store listener added at the end of
 * onCreatePreferences and removed in onDestroy runs refreshState on each reported change. Other
 * rows open the rule list, reset the renderer's settings after a confirmation dialog, or open a
 * help page.
 */
package com.evdelin.mediarenderer.ui.settings;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import app.ContentApplication;
import app.dialog.DialogHelper;
import app.renderer.DeviceActivity;
import app.settings.CastPreferences;
import app.settings.RendererSettings;
import app.settings.RendererSettingsStore;
import app.settings.SettingsHelper;
import app.upnp7.RouteStore;
import app.util.AndroidUtils;

import com.evdelin.activity.HelpActivity;

import app.prefs.BasePreferenceFragment;

public class TranscodeSettingsFragment extends BasePreferenceFragment {
    /**
     * Set only when the inflated preference really is a SwitchPreference. refreshState checks it
     * for null before use.
     */
    private SwitchPreference enabledPref;
    private ListPreference valuePref;

    /**
     * These stay empty until onCreatePreferences fills them. onPreferenceChange treats an empty
     * rendererId as a failure and writes nothing.
     */
    private String enabledKey = "";
    private String valueKey = "";
    private String rulesKey = "";
    private String rendererId = "";

    /**
     * Re-reads the stored state whenever the store reports a change. It is added at the end of
     * onCreatePreferences and removed in onDestroy.
     */
    RendererSettingsStore.SettingsListener refreshListener = new RendererSettingsStore.SettingsListener() {
        @Override
        public void onSettingsChanged() {
            // The activity is null once the fragment is detached, and then the refresh is skipped.
            FragmentActivity activity = AndroidUtils.getActivityFromFragment(TranscodeSettingsFragment.this);
            if (null != activity) {
                refreshState(activity);
            }
        }
    };



    // Returns a summary of the number of custom rules.
    private String buildRuleSummary() {
        Context context = AndroidUtils.getActivityFromFragment(this);
        if (context == null) {
            return "";
        }

        // A list that fails to parse (null) and an empty list both give the "no rules" summary.
        String json = RendererSettingsStore.getCustomRules(context, rendererId);
        TranscodeRules.TranscodeRuleList ruleList = TranscodeRules.TranscodeRuleList.fromJson(json);
        if (ruleList == null || ruleList.size() == 0) {
            return context.getString(R.string.noRulesSummary);
        }

        // With more than one rule the count is passed as text to the format string, so 3 rules
        // pass "3". Exactly one rule uses its own string.
        int total = ruleList.size();
        if (total > 1) {
            return context.getString(R.string.ruleCountFormat, "" + total);
        }

        return context.getString(R.string.oneRuleSummary);
    }

    /**
     * Builds two lines, a summary and a detail chosen by swapRelay, joined by a newline and ending
     * with a period, for example relaySummaryActive, a newline, then relayDetailActive and ".".
     */
    private String buildSummaryText(boolean swapRelay) {
        Context activity = getContext();
        if (activity == null) {
            return "";
        }
        final String off, on;
        if (swapRelay) {
            off = activity.getString(R.string.relaySummaryActive);
            on = activity.getString(R.string.relayDetailActive);
        } else {
            off = activity.getString(R.string.relaySummaryInactive);
            on = activity.getString(R.string.relayDetailInactive);
        }
        return off + "\n" + on + ".";
    }

    /**
     * True only for the renderer id equal to CastPreferences.category. That renderer is the only
     * one shown the relay-type list.
     */
    static boolean isDefaultSource(String deviceId) {
        return CastPreferences.category.equals(deviceId);
    }



    /**
     * Returns true for every id, so the reset row is always visible.
     */
    private static boolean isDeleteAllowed(String deviceId) {
        return true;
    }

    /**
     * Updates the switch title, the relay type and the rule summary from the stored renderer
     * settings.
     */
    private void refreshState(FragmentActivity activity) {
        boolean isEnabled = RendererSettingsStore.isTranscodingEnabled(activity, rendererId);

        if (null != enabledPref) {
            String title = getString(isEnabled
                    ? R.string.transcodingEnabledTitle
                    : R.string.transcodingDisabledTitle);
            enabledPref.setTitle(title);
        }

        // Dereferenced below without a null check, so the XML must define rulesKey.
        final Preference rulePref = findPreference(rulesKey);

        // When disabled, both the relay list and the rules row are hidden. When enabled for the
        // default source, the list is shown and the rules row appears only if the stored relay
        // type equals relayTypeActiveValue. When enabled for any other renderer, the list is
        // hidden and the rules row is shown.
        if (isEnabled) {
            if (isDefaultSource(rendererId)) {
                valuePref.setVisible(true);
                String value = RendererSettingsStore.getRelayType(activity, rendererId);
                // TextUtils.equals returns false for a null stored value, so an unset relay type
                // counts as inactive.
                boolean isActivated = TextUtils.equals(value, getString(R.string.relayTypeActiveValue));

                if (isActivated) {
                    rulePref.setVisible(true);
                } else {
                    rulePref.setVisible(false);
                }

                String summaryText = buildSummaryText(isActivated);
                valuePref.setSummary(summaryText);
            } else {
                valuePref.setVisible(false);
                rulePref.setVisible(true);
            }
        } else // (!isEnabled)
        {
            valuePref.setVisible(false);
            rulePref.setVisible(false);
        }

        // The rule count summary is refreshed even while the row is hidden.
        rulePref.setSummary(buildRuleSummary());
    }

    // Syncs the switch and the relay type with the stored renderer settings.
    private void refreshSwitchAndValue(FragmentActivity activity) {
        boolean isEnabled = RendererSettingsStore.isTranscodingEnabled(activity, rendererId);

        // Parsed as (!isChecked()) == isEnabled, which is true only when the switch differs from
        // the store, so setChecked runs only on a real mismatch.
        if (!enabledPref.isChecked() == isEnabled) {
            enabledPref.setChecked(isEnabled);
        }

        String value = RendererSettingsStore.getRelayType(activity, rendererId);
        valuePref.setValue(value);
    }


    /**
     * Always returns true, so the widget keeps the new value. Only the switch key and the
     * relay-type key write to the store, under the renderer's id.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue, boolean isLaunching) {
        if (isLaunching) return true;
        if (newValue == null) return true;
        if (rendererId.isEmpty()) {
            ContentApplication.assertFail();
            return true;
        }
        FragmentActivity activity = getActivity();
        // Needs a DeviceActivity host. TranscodeSettingsActivity qualifies, since
        // onCreatePreferences assigns it to a DeviceActivity variable.
        if (!(activity instanceof DeviceActivity)) return true;

        String key = preference.getKey();
        if (key == null || key.isEmpty()) return true;

        if (key.equals(enabledKey)) {
            RendererSettingsStore.setBooleanFromObject(activity, rendererId, "_tr_enbl2", newValue.toString());
        } else if (key.equals(valueKey)) {
            RendererSettingsStore.setRelayType(activity, rendererId, newValue.toString());
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Pairs with the addListener call at the end of onCreatePreferences, so the store stops
        // calling back into a destroyed fragment.
        RendererSettingsStore.removeListener(refreshListener);
        super.onDestroy();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Order matters: the screen is inflated before any lookup, rendererId is read before
        // anything queries the store, and the listener is added only after the first refreshState.
        DeviceActivity activity = (TranscodeSettingsActivity) getActivity();
        if (null == activity) {
            ContentApplication.assertFail();
            return;
        }

        addPreferencesFromResource(R.xml.transcode_settings);

        rendererId = activity.getUdn();
        enabledKey = getString(R.string.transcodeEnabledKey);
        valueKey = getString(R.string.relayTypeKey);
        rulesKey = getString(R.string.transcodeRulesKey);

        boolean isEnabled = RendererSettingsStore.isTranscodingEnabled(activity, rendererId);
        final Preference enabledPreference = setCheckBoxValue(
                R.string.transcodeEnabledKey,
                isEnabled);
        if (enabledPreference instanceof SwitchPreference) {
            enabledPref = (SwitchPreference) enabledPreference;
        }

        final Preference valuePreference = findPreference(valueKey);
        if (valuePreference instanceof ListPreference) {
            valuePref = (ListPreference) valuePreference;
            // Forwards to the three-argument handler with isLaunching set to false, so list
            // changes pass its launch guard.
            valuePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return TranscodeSettingsFragment.this.onPreferenceChange(preference, newValue, false);
                }
            });
        } else {
            ContentApplication.assertFail();
        }

        Preference rulePref = findPreference(rulesKey);
        // Opens the rule list for this renderer and reports the click as handled.
        rulePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentActivity activity = AndroidUtils.getActiveActivity(getActivity());
                if (null != activity) {
                    TranscodeRuleListActivity.start(activity, rendererId);
                }
                return true;
            }
        });

        rulePref.setSummary(buildRuleSummary());

        Preference resetPref = findPreference(getString(R.string.resetSettingsKey));
        resetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Context activity = AndroidUtils.getActivityFromFragment(TranscodeSettingsFragment.this);
                if (null == activity) return false;

                String title = "?";
                // The dialog message is the reset prompt followed by "?".
                String msg = activity.getString(R.string.resetSettingsPrompt) + title;

                DialogHelper.showConfirm(
                        activity,
                        null,
                        msg,
                        activity.getString(R.string.resetConfirmLabel),
                        activity.getString(R.string.resetCancelLabel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FragmentActivity activity = AndroidUtils.getActivityFromFragment(TranscodeSettingsFragment.this);
                                if (null == activity) return;
                                // The reset action depends on the id: "LOCAL:0" rebuilds rules
                                // through SettingsHelper, the default category resets its
                                // preferences, and a UPnP id gets default transcode rules. Any
                                // other id changes nothing but still refreshes.
                                if ("LOCAL:0".equals(rendererId)) {
                                    SettingsHelper.buildRules(activity);
                                } else if (CastPreferences.category.equals(rendererId)) {
                                    CastPreferences.resetCategory(activity, rendererId);
                                } else if (RouteStore.isUpnpId(rendererId)) {
                                    RendererSettings.setDefaultTranscodeRules(activity, rendererId);
                                }
                                // refreshState updates titles, visibility and summaries.
                                // refreshSwitchAndValue then moves the switch and list selection
                                // to the restored stored values.
                                refreshState(activity);
                                refreshSwitchAndValue(activity);
                            }
                        });
                return false;
            }
        });
        resetPref.setVisible(isDeleteAllowed(rendererId));

        Preference helpPref = findPreference(getString(R.string.helpKey));
        helpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentActivity activity = AndroidUtils.getActiveActivity(getActivity());
                // Opens the help page "transcoding.html" when an active activity is found.
                if (null != activity) HelpActivity.launch(activity, "transcoding.html");
                return false;
            }
        });

        // Draws the initial state before the listener is added, so later store changes trigger the
        // same refresh.
        refreshState(activity);
        RendererSettingsStore.addListener(refreshListener);
    }
}
