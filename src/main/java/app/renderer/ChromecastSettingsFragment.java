/*
 * Builds the Chromecast settings screen from XML and sends bound preference changes through
 * onPreferenceChange. That method updates summaries, stores the streaming mode, records analytics
 * parameters and toggles cast support through LogSetup. The checkbox and summary for cast support
 * mirror whether LogSetup holds a handler, not a stored value. A shared-preferences listener keeps
 * the transcode entry's summary current. onCreatePreferences registers it and onDestroy removes
 * it. Both key fields stay empty until onCreatePreferences assigns them.
 */
package app.renderer;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.ads.ConditionDialogManager;
import app.dialog.DialogHelper;
import app.dialog.DontShowAgainDialog;
import app.prefs.BasePreferenceFragment;
import app.settings.CastPreferences;
import app.settings.RendererSettingsStore;
import app.upnp.FileLogHandler;
import app.upnp.LogSetup;
import app.util.AnalyticsTracker;
import app.util.AndroidUtils;

import com.evdelin.activity.HelpActivity;
import com.evdelin.mediarenderer.ui.settings.TranscodeSettingsActivity;

import java.util.Objects;

public class ChromecastSettingsFragment extends BasePreferenceFragment {
    /**
     * Starts as "" so the equals checks in onPreferenceChange cannot throw before
     * onCreatePreferences sets the key.
     */
    private String castDeviceKey = "";
    /**
     * Starts as "" so the listener's comparison matches no real key until onCreatePreferences sets
     * it.
     */
    private String transcodeKey = "";

    /**
     * Summary text is the preference's own summary, if it is non-empty, followed by a
     * reference-mode or other-mode note on the next line. Returns null when listPreference.getContext()
     * yields null.
     */
    public static String buildSummary(ListPreference listPreference) {
        Context c = listPreference.getContext();
        if (c == null) {
            return null;
        }
        String value = listPreference.getValue();

        StringBuilder sb = new StringBuilder();
        CharSequence summary = listPreference.getEntry();
        if (!TextUtils.isEmpty(summary)) {
            sb.append(summary).append("\n");
        }
        // The resource string is the receiver, so a null value takes the other-mode branch. For
        // example, entry "A" with the reference value gives "A", a newline, then the reference
        // summary.
        if (c.getString(R.string.cast_mode_reference_value).equals(value)) {
            sb.append(c.getString(R.string.cast_mode_reference_summary));
        } else {
            sb.append(c.getString(R.string.cast_mode_other_summary));
        }
        return sb.toString();
    }

    /**
     * Runs only when getActivity() yields an AppCompatActivity. The message depends on LogSetup.toggleLogging,
     * not on newValue, and afterwards the checkbox and summary are resynced from the handler.
     */
    private void handleCastChange(Preference preference, Object newValue, boolean initialValue) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (!(activity instanceof androidx.appcompat.app.AppCompatActivity)) {
            return;
        }

        // toggleLogging returns the new state. The confirmation message is shown only when logging
        // was switched on.
        boolean newCastState = LogSetup.toggleLogging(activity);
        if (newCastState) {
            DialogHelper.showMessage(activity, activity.getString(R.string.cast_support_enabled_message));
        }

        // Runs whether the toggle turned logging on or off, so the checkbox always ends up
        // matching the handler.
        updateCastStatus(preference);
    }

    /**
     * Checks the box exactly when LogSetup has a handler. The active summary includes that
     * handler's file path. It does nothing without an activity or when the preference is not a
     * checkbox.
     */
    private void updateCastStatus(Preference preference) {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        if (!(preference instanceof CheckBoxPreference)) {
            return;
        }
        FileLogHandler handler = LogSetup.getHandler();
        CheckBoxPreference checkBoxPref = (CheckBoxPreference) preference;
        checkBoxPref.setChecked(handler != null);

        if (handler != null) {
            preference.setSummary(context.getString(R.string.cast_support_active_summary, handler.getFilePath()));

        } else {
            preference.setSummary(context.getString(R.string.cast_support_inactive_summary));
        }
    }

    /**
     * Called for every shared-preference key; only the transcode key refreshes a summary here.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            if (TextUtils.equals(transcodeKey, s)) {
                findPreference(transcodeKey).setSummary(getCastDeviceSummary());
            }
        }
    };

    public static void saveGaplessMode(AnalyticsTracker analyticsTracker, String value) {
        // Stores the gapless value under the "cc_gapless" tracking parameter.
        analyticsTracker.setTrackingParam("cc_gapless", value);
    }

    public static void openHelp(Context context) {
        // Opens the help page for this screen.
        HelpActivity.launch(context, "chromecast_settings.html");
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue, boolean initialValue) {
        Context context = getActivity();
        if (context == null) {
            return false;
        }

        // newValue must be non-null here; its string form drives the summary and analytics.
        String prefValue = newValue.toString();
        // A user change of the streaming mode is only stored and returns at once, with no summary
        // or analytics step. When initialValue is true, the call falls through to the list-summary
        // code.
        if (!initialValue && castDeviceKey.equals(preference.getKey())) {
            RendererSettingsStore.setStreamingMode(context, CastPreferences.category, newValue.toString());
            return true;
        }
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            // findIndexOfValue gives -1 for a value outside the entry values, and the summary is
            // then left as it was.
            int prefIndex = listPref.findIndexOfValue(prefValue);
            if (prefIndex >= 0) {
                CharSequence c = listPref.getEntries()[prefIndex];
                // Only the formatted-list entry is wrapped in its own format string around the
                // chosen entry label.
                if (preference.getKey().equals(getString(R.string.key_cast_formatted_list)) && getActivity() != null) {
                    c = context.getString(R.string.cast_formatted_list_summary, c);
                }
                preference.setSummary(c);
            }
        } else {
            preference.setSummary(prefValue);
        }

        // Computed once because the gapless key decides the steps both inside and after the
        // user-change block.
        boolean gaplessModePref = preference.getKey().equals(getString(R.string.pref_key_cast_gapless));

        // The side effects below run only for changes made by the user.
        if (!initialValue) {
            if (gaplessModePref) {
                ConditionDialogManager.getInstance().markPending(1);
            }
            if (!gaplessModePref) {
                if (preference.getKey().equals(getString(R.string.key_cast_volume_norm))) {
                    AnalyticsTracker analyticsTracker = AnalyticsTracker.create(getActivity());
                    // For example, value "true" is recorded as "volnorm_true" under "experiment2".
                    analyticsTracker.setTrackingParam("experiment2", "volnorm_" + prefValue);

                } else if (preference.getKey().equals(getString(R.string.key_cast_support))) {
                    // Only a user change toggles cast support, and that toggle ignores newValue.
                    handleCastChange(preference, newValue, initialValue);
                }
            }
        }

        // Unlike the block above, the gapless value is recorded for initial changes as well as
        // user ones.
        if (gaplessModePref) {
            saveGaplessMode(AnalyticsTracker.create(getActivity()), prefValue);
        }

        // Every change is accepted. Only the streaming-mode shortcut above returns early.
        return true;
    }

    public String getCastDeviceSummary() {
        // Passes CastPreferences.category in the device-id slot, so transcoding state is looked up
        // under that category.
        return LocalRendererSettingsFragment.describeDevice(AndroidUtils.getActivityFromFragment(this), CastPreferences.category);
    }

    @Override
    public void onDestroy() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        // Removes the listener that onCreatePreferences registered, so it no longer calls
        // findPreference after the fragment is gone.
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDestroy();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.chromecast_settings);

        Preference preference;

        // Assigned before any of the bindings below.
        castDeviceKey = getString(R.string.key_cast_streaming_mode);

        bindPreference(findPreference(getString(R.string.key_cast_option)));

        preference = findPreference(getString(R.string.pref_key_cast_gapless));
        bindPreference(preference);
        // Each click listener here returns false, so the preference's own click handling still
        // runs after the info dialog.
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference v) {
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (activity instanceof androidx.appcompat.app.AppCompatActivity) {
                    // The dialog is tied to this fixed key, so whether it shows is decided by that
                    // key.
                    DontShowAgainDialog.showIfNeeded(activity, "ChromecastSettingsFragment.GaplessModeClick", null, activity.getString(R.string.cast_gapless_info));
                }
                return false;
            }
        });

        bindPreference(findPreference(getString(R.string.key_cast_formatted_list)));
        preference = findPreference(getString(R.string.key_cast_volume_norm));
        bindPreference(preference);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference v) {
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (activity instanceof androidx.appcompat.app.AppCompatActivity) {
                    DontShowAgainDialog.showIfNeeded(activity, "ChromecastSettingsFragment.VolumeNormClick", null, activity.getString(R.string.cast_volume_norm_info));
                }
                return false;
            }
        });

        findPreference(getString(R.string.key_cast_help)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference v) {
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (activity != null) {
                    openHelp(activity);
                }
                return false;
            }
        });

        // The streaming-mode list is filled from RendererSettingsStore, not only from its own
        // saved value.
        preference = findPreference(castDeviceKey);
        if (preference instanceof ListPreference) {
            androidx.fragment.app.FragmentActivity activity = getActivity();
            // Throws when the fragment has no activity, instead of loading the mode with a null
            // context.
            Objects.requireNonNull(activity);
            String streamingMode = RendererSettingsStore.getStreamingMode((Context) activity, CastPreferences.category);
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setValue(streamingMode);
            // Sets the list value first, then routes the stored mode through setPreferenceValue.
            setPreferenceValue(preference, streamingMode);

            // The provider is attached only after setPreferenceValue. User changes to this key
            // return early in onPreferenceChange, so its z0 calls never reach this preference once
            // the provider is in place.
            listPreference.setSummaryProvider(new Preference.SummaryProvider<ListPreference>() {
                @Override
                public CharSequence provideSummary(ListPreference listPreference) {
                    return buildSummary(listPreference);
                }
            });
        }

        // Set before the listener is registered, so the listener can match the transcode key.
        transcodeKey = getString(R.string.key_transcode_settings);
        preference = findPreference(transcodeKey);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (activity != null) {
                    TranscodeSettingsActivity.start(activity, CastPreferences.category);
                }
                // Returns true, so the click counts as handled once the transcode screen is
                // started.
                return true;
            }
        });
        // Sets the initial summary; later changes come through prefListener.
        preference.setSummary(getCastDeviceSummary());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        preferences.registerOnSharedPreferenceChangeListener(prefListener);

        // The checkbox reflects whether logging is running now, not what was last saved.
        setCheckBoxValue(R.string.key_cast_support, LogSetup.getHandler() != null);
    }

}
