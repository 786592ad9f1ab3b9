/*
 * Shows and edits the playback settings of one UPnP renderer device, identified by the UDN that
 * the hosting UpnpPlaybackDeviceSettingsActivity supplies. onCreatePreferences inflates the
 * preference XML, caches the preference keys into fields, loads each stored per-device value into
 * its preference, and attaches summary providers to the list preferences. Later edits arrive in
 * onPreferenceChange, which matches the key against the cached fields and writes the value back
 * under a property suffix such as "_gapless". A store listener, registered at the end of setup and
 * removed in onDestroy, refreshes the transcode summary when settings change.
 */
package app.renderer;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.settings.RendererSettings;
import app.settings.RendererSettingsStore;

import app.util.AndroidUtils;
import app.util.LongParser;


import app.ContentApplication;

import com.evdelin.activity.HelpActivity;
import com.evdelin.mediarenderer.ui.settings.TranscodeSettingsActivity;
import com.evdelin.mediarenderer.ui.settings.UpnpPlaybackDeviceSettingsActivity;

import app.prefs.BasePreferenceFragment;

public class UpnpPlaybackSettingsFragment extends BasePreferenceFragment {

    /**
     * These are filled from string resources in onCreatePreferences. onPreferenceChange
     * compares incoming keys against them.
     */
    private String gaplessKey = "";
    private String eventingKey = "";
    private String volumeKey = "";
    private String bufferCountKey = "";
    private String durationTaKey = "";
    private String transportPiKey = "";
    private String skipIncKey = "";
    private String startOffsetKey = "";
    private String modeKey = "";
    private String transcodeKey = "";

    /**
     * Registered with RendererSettingsStore at the end of onCreatePreferences and removed in
     * onDestroy. On any settings change it recomputes the device name and sets it as the transcode
     * preference's summary, which relies on transcodeKey already holding the resource key.
     */
    private RendererSettingsStore.SettingsListener settingsListener = new RendererSettingsStore.SettingsListener() {
        @Override
        public void onSettingsChanged() {
            findPreference(transcodeKey).setSummary(getDeviceName());
        }
    };

    /**
     * Builds the start-offset summary from the fixed duration_summary text, followed on a new line
     * by the label of the selected entry. With no entry selected, only the fixed text is returned;
     * with no context it returns null.
     */
    private String buildDurationSummary(ListPreference listPreference) {
        Context context = listPreference.getContext();
        if (context == null) {
            return null;
        }
        StringBuilder summary = new StringBuilder(context.getString(R.string.duration_summary));
        CharSequence currentValue = listPreference.getEntry();
        if (!TextUtils.isEmpty(currentValue)) {
            summary.append("\n").append(currentValue);
        }
        return summary.toString();
    }

    /**
     * Same shape as buildDurationSummary, but uses the count_summary text for the buffer-count
     * list.
     */
    private String buildCountSummary(ListPreference listPreference) {
        Context context = listPreference.getContext();
        if (context == null) {
            return null;
        }
        StringBuilder summary = new StringBuilder(context.getString(R.string.count_summary));
        CharSequence currentValue = listPreference.getEntry();
        if (!TextUtils.isEmpty(currentValue)) {
            summary.append("\n").append(currentValue);
        }
        return summary.toString();
    }

    /**
     * Puts the selected entry label first, then a line chosen by comparing the raw stored value
     * with the mode_value_primary string. That value gets mode_summary_primary; any other value,
     * including null, gets mode_summary_other.
     */
    public static String buildModeSummary(ListPreference listPreference) {
        Context context = listPreference.getContext();
        if (context == null) {
            return null;
        }
        String currentValue = listPreference.getValue();
        StringBuilder summary = new StringBuilder();
        CharSequence oldSummary = listPreference.getEntry();
        if (!TextUtils.isEmpty(oldSummary)) {
            summary.append(oldSummary).append("\n");
        }
        if (context.getString(R.string.mode_value_primary).equals(currentValue)) {
            summary.append(context.getString(R.string.mode_summary_primary));
        } else {
            summary.append(context.getString(R.string.mode_summary_other));
        }
        return summary.toString();
    }

    /**
     * Returns the "???" placeholder when the host is not the device settings activity or that
     * activity has no UDN. Otherwise LocalRendererSettingsFragment.describeDevice builds the label
     * from the UDN.
     */
    private String getDeviceName() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (!(activity instanceof UpnpPlaybackDeviceSettingsActivity)) {
            return "???";
        }

        String udn = ((UpnpPlaybackDeviceSettingsActivity) activity).getUdn();
        if (udn == null) {
            return "???";
        }
        return LocalRendererSettingsFragment.describeDevice(AndroidUtils.getActivityFromFragment(this), udn);
    }

    /**
     * Reads the stored boolean for this device and property suffix, falling back to defaultValue
     * when nothing is stored, and applies it as the checked state of the preference whose key
     * resource is prefKey.
     */
    private void bindBoolPref(androidx.fragment.app.FragmentActivity activity,
                              String udn,
                              String propPrefix,
                              int prefKey,
                              boolean defaultValue) {
        setCheckBoxValue(prefKey, RendererSettingsStore.getBoolean2(activity, udn, propPrefix, defaultValue));
    }

    /**
     * String counterpart of bindBoolPref, taking the Preference object itself instead of a key
     * resource.
     */
    private void bindStringPref(androidx.fragment.app.FragmentActivity activity,
                                String udn,
                                String propPrefix,
                                Preference preference,
                                String defaultValue) {
        setPreferenceValue(preference, RendererSettingsStore.getString2(activity, udn, propPrefix, defaultValue));
    }

    /**
     * Does nothing when the host activity or UDN is missing. The value passes through toString and
     * Boolean.valueOf, so a Boolean true or the text "true" in any case gives true and anything
     * else gives false. Store failures go to assertFailWithCause instead of propagating.
     */
    private void setBoolSetting(String propKey, Object newValue) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (!(activity instanceof UpnpPlaybackDeviceSettingsActivity)) {
            return;
        }
        String udn = ((UpnpPlaybackDeviceSettingsActivity) activity).getUdn();
        if (udn==null) {
            return;
        }
        try {
            RendererSettingsStore.setBoolean(activity, udn, propKey, Boolean.valueOf(newValue.toString()));
        } catch (Exception e) {
            ContentApplication.assertFailWithCause(e);
        }
    }

    /**
     * Uses the same guards as setBoolSetting, but stores only a String value. Any other type
     * triggers assertFail and nothing is written.
     */
    private void setStringSetting(String propKey, Object newValue) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (!(activity instanceof UpnpPlaybackDeviceSettingsActivity)) {
            return;
        }
        String udn = ((UpnpPlaybackDeviceSettingsActivity) activity).getUdn();
        if (udn==null) {
            return;
        }
        try {
            if (newValue instanceof String) {
                RendererSettingsStore.setString(activity, udn, propKey, (String) newValue);
            } else {
                ContentApplication.assertFail();
            }
        } catch (Exception e) {
            ContentApplication.assertFailWithCause(e);
        }
    }

    // The gapless preference is disabled while duration TA is enabled.
    private void updateTranscodeEnabled(androidx.fragment.app.FragmentActivity activity, String udn) {
        // The enabled state and summary both follow the stored duration TA flag. This runs at
        // setup and again after that flag is written in onPreferenceChange.
        boolean enabled = RendererSettings.isDurationTaEnabled(
                activity, udn);
        Preference transcodePreference = findPreference(getString(R.string.pref_key_gapless));
        transcodePreference.setEnabled(!enabled);
        transcodePreference.setSummary((enabled ? R.string.gapless_summary_unavailable : R.string.gapless_summary));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Setup needs the hosting device settings activity for its UDN. With no activity, it
        // aborts before inflating anything.
        final UpnpPlaybackDeviceSettingsActivity activity = (UpnpPlaybackDeviceSettingsActivity) getActivity();
        if (activity == null) {
            ContentApplication.assertFail();
            return;
        }

        addPreferencesFromResource(R.xml.upnp_playback_settings);

        final String udn = activity.getUdn();
        // With no UDN, setup stops after inflation. The preferences are shown, but nothing is
        // bound, the key fields stay empty and no store listener is registered.
        if (udn == null) {
            ContentApplication.assertFail();
            return;
        }

        // The keys are cached before any binding, because settingsListener and onPreferenceChange
        // compare against these fields.
        gaplessKey = getString(R.string.pref_key_gapless);
        eventingKey = getString(R.string.pref_key_eventing);
        volumeKey = getString(R.string.pref_key_volume);
        bufferCountKey = getString(R.string.pref_key_buffer_count);
        durationTaKey = getString(R.string.pref_key_duration_ta);
        transportPiKey = getString(R.string.pref_key_transport_pi);
        skipIncKey = getString(R.string.pref_key_skip_inc);
        startOffsetKey = getString(R.string.pref_key_start_offset);
        modeKey = getString(R.string.pref_key_mode);
        transcodeKey = getString(R.string.pref_key_transcode);

        // Each suffix here must match the one onPreferenceChange writes for the same key, or an
        // edit would be saved under a different property than the one read back. The defaults
        // apply only when nothing is stored for this device.
        bindBoolPref(activity,
                udn,
                "_gapless",
                R.string.pref_key_gapless,
                false);
        bindBoolPref(activity,
                udn,
                "_eventing",
                R.string.pref_key_eventing,
                true);
        bindBoolPref(activity,
                udn,
                "_volume",
                R.string.pref_key_volume,
                true);
        bindBoolPref(activity,
                udn,
                "_duration_ta",
                R.string.pref_key_duration_ta,
                false);
        bindBoolPref(activity,
                udn,
                "_skip_inc",
                R.string.pref_key_skip_inc,
                false);

        Preference bufferCountPreference = findPreference(bufferCountKey);
        if (bufferCountPreference instanceof ListPreference) {
            // The buffer-count list is loaded from RendererSettings.getMaxVolume. A count of zero
            // or less becomes a null value, leaving no entry selected: 4 becomes "4", while 0
            // becomes null.
            int count = RendererSettings.getMaxVolume(
                    activity, udn);
            String countValue = (count > 0 ? "" + count : null);
            ((ListPreference) bufferCountPreference).setValue(countValue);
            setPreferenceValue(bufferCountPreference, countValue);
            // The provider recomputes the text from the current entry each time the summary is
            // shown, so no manual setSummary is needed after a change.
            bufferCountPreference.setSummaryProvider(new Preference.SummaryProvider() {
                @Override
                public CharSequence provideSummary(Preference preference) {
                    return buildCountSummary((ListPreference) preference);
                }
            });
        }

        Preference reportPiPreference = findPreference(getString(R.string.pref_key_renderer_help));
        // Returning false leaves the click unconsumed after the help page is launched.
        reportPiPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (activity != null) {
                    HelpActivity.launch(activity, "upnp_renderer_settings.html");
                }
                return false;
            }
        });

        // The transport value is a free string, and RendererSettings.NO_VALUE is used when nothing
        // is stored.
        bindStringPref(activity, udn, "_to_pi",
                findPreference(transportPiKey), RendererSettings.NO_VALUE);

        Preference offsetPreference = findPreference(startOffsetKey);
        if (offsetPreference instanceof ListPreference) {
            // The start offset comes from RendererSettings.getDefaultFileSize. Unlike the buffer
            // count, zero is kept and only negative values map to null, so 0 shows as "0" and -1
            // as no selection.
            long offset = RendererSettings.getDefaultFileSize(
                    activity, udn);
            String offsetValue = (offset >= 0 ? ("" + offset) : null);
            ((ListPreference) offsetPreference).setValue(offsetValue);
            setPreferenceValue(offsetPreference, offsetValue);
            offsetPreference.setSummaryProvider(new Preference.SummaryProvider() {
                @Override
                public CharSequence provideSummary(Preference preference) {
                    return buildDurationSummary((ListPreference) preference);
                }
            });
        }

        // The stored streaming mode is bound and summarised, but the preference is then hidden
        // unconditionally.
        Preference modePreference = findPreference(modeKey);
        if (modePreference instanceof ListPreference) {
            String currentMode = RendererSettingsStore.getStreamingMode(activity, udn);
            ((ListPreference) modePreference).setValue(currentMode);
            setPreferenceValue(modePreference, currentMode);
            modePreference.setSummaryProvider(new Preference.SummaryProvider() {
                @Override
                public CharSequence provideSummary(Preference preference) {
                    return buildModeSummary((ListPreference) preference);
                }
            });
        }
        modePreference.setVisible(false);

        Preference transcodePreference = findPreference(transcodeKey);
        // Re-reads the UDN from the currently active activity and opens TranscodeSettingsActivity
        // for it. Returning true marks the click consumed even when nothing is launched.
        transcodePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                androidx.fragment.app.FragmentActivity currentActivity = AndroidUtils.getActiveActivity(getActivity());
                if (!(currentActivity instanceof UpnpPlaybackDeviceSettingsActivity)) {
                    return true;
                }
                String udn = ((UpnpPlaybackDeviceSettingsActivity) currentActivity).getUdn();
                if (udn!=null) {
                    TranscodeSettingsActivity.start(activity, udn);
                }
                return true;
            }
        });
        // The summary is set once here and then kept current by settingsListener, although the
        // preference itself is hidden.
        transcodePreference.setSummary(getDeviceName());
        transcodePreference.setVisible(false);

        // Registering last means the listener only fires once every key field and preference has
        // been set up.
        RendererSettingsStore.addListener(settingsListener);
        updateTranscodeEnabled(activity, udn);
    }

    /**
     * Every path returns true, so the UI always accepts the new value and only whether it is
     * persisted differs. Null values, a missing host activity or UDN, and preferences without a
     * key are accepted without saving anything.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue, boolean preValidated) {
        // preValidated might be true or false, we make our own decision below.
        if (newValue == null) {
            // No value set
            return true;
        }

        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (!(activity instanceof UpnpPlaybackDeviceSettingsActivity)) {
            return true;
        }
        String udn = ((UpnpPlaybackDeviceSettingsActivity) activity).getUdn();
        if (udn==null) {
            return true;
        }
        String key = preference.getKey();
        if (key == null || key.isEmpty()) {
            return true;
        }

        // The buffer count and transport keys are handled before the preValidated check: the count
        // is saved only when the change is not prevalidated, while the transport string is saved
        // either way.
        if (key.equals(bufferCountKey)) {
            if (!preValidated) {
                // Parse failures give -1, so text such as "abc" or "0" is accepted by the UI but
                // not stored.
                int count = LongParser.parseInt(newValue.toString(), -1);
                if (count > 0) {
                    RendererSettings.setMaxVolume(
                            activity, udn, count);
                }
            }
            return true;
        }

        if (key.equals(transportPiKey)) {
            setStringSetting("_to_pi", newValue);
            // This preference has no summary provider, so its summary is updated by hand to the
            // new text.
            if (newValue instanceof CharSequence) {
                preference.setSummary((CharSequence) newValue);
            }
            return true;
        }

        // For the remaining keys, a prevalidated change is accepted without writing to the store.
        if (preValidated) {
            return true;
        }

        if (key.equals(gaplessKey)) {
            setBoolSetting("_gapless", newValue);
        } else if (key.equals(eventingKey)) {
            setBoolSetting("_eventing", newValue);
        } else if (key.equals(volumeKey)) {
            setBoolSetting("_volume", newValue);
        } else if (key.equals(durationTaKey)) {
            setBoolSetting("_duration_ta", newValue);
            // This must follow the write, because updateTranscodeEnabled reads the flag back from
            // the store to enable or disable the gapless preference.
            updateTranscodeEnabled(activity, udn);
        } else if (key.equals(skipIncKey)) {
            setBoolSetting("_skip_inc", newValue);
        } else if (key.equals(startOffsetKey)) {
            // As with the buffer count, unparsable text maps to -1 and is skipped, but 0 is
            // stored.
            long offset = LongParser.parseLong(newValue.toString(), -1L);
            if (offset > -1) {
                RendererSettings.setDefaultFileSize(
                        activity, udn, offset);
            }
        } else if (key.equals(modeKey)) {
            // The value is stored as its string form without checking it against the list entries.
            RendererSettingsStore.setStreamingMode(activity, udn, newValue.toString());
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Unregisters the store listener so settings changes stop reaching this fragment once it
        // is destroyed.
        RendererSettingsStore.removeListener(settingsListener);
        super.onDestroy();
    }
}
