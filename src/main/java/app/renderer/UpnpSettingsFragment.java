/*
 * Builds the general UPnP settings screen and wires its preferences to actions. Help and
 * device-list clicks launch a page or an event, changing the restart preference shows a restart
 * prompt, and the logging checkbox opens or releases a log file. Logging state lives in the static
 * logger field, so it is shared by every instance of the fragment and outlives any one instance.
 * updateLoggingPref mirrors that field in the checkbox and its summary.
 */
package app.renderer;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import app.ads.ToastHelper;
import app.dialog.DialogHelper;
import app.media3.BaseApplication;
import app.player.RestartPrompt;
import app.upnp.FileLogHandler;
import app.upnp.LogSetup;

import com.evdelin.activity.HelpActivity;

import app.prefs.BasePreferenceFragment;

import java.util.logging.Level;

public class UpnpSettingsFragment extends BasePreferenceFragment {

    /**
     * Non-null while logging is active. The checkbox state is derived from this field, not from
     * the stored preference value.
     */
    private static FileLogHandler logger;

    /**
     * Shows the log file path while a logger is open. It is skipped when the fragment has no
     * activity or the preference is not a checkbox.
     */
    private void updateLoggingPref(Preference loggingPreference) {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        if (!(loggingPreference instanceof CheckBoxPreference)) {
            return;
        }

        ((CheckBoxPreference) loggingPreference).setChecked(logger != null);
        if (logger != null) {
            loggingPreference.setSummary(context.getString(R.string.logging_summary_active, logger.getFilePath()));
        } else {
            loggingPreference.setSummary(context.getString(R.string.logging_summary_inactive));
        }
    }

    public static void openHelp(Context context) {
        HelpActivity.launch(context, "upnp_settings.html");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.upnp_settings);

        Preference helpPreference = findPreference(getString(R.string.pref_key_upnp_help));
        helpPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (activity != null) {
                    openHelp(activity);
                }
                return false;
            }
        });

        Preference deviceListPreference = findPreference(getString(R.string.pref_key_device_list));
        deviceListPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (activity != null) {
                    // Forwards the click to BaseApplication.onContextEvent with the fixed code 2.
                    BaseApplication.onContextEvent(activity, 2);
                }
                return false;
            }
        });

        Preference restartPreference = findPreference(getString(R.string.pref_key_restart));
        // The prompt is shown on every change, and returning true lets the new value be kept.
        restartPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (activity != null) {
                    RestartPrompt.showRestartDialog(activity);
                }
                return true;
            }
        });

        final Preference loggingPreference = findPreference(getString(R.string.pref_key_logging));
        loggingPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Context context = getActivity();
                // buildDiagnostics takes an AppCompatActivity, so the click is ignored for any
                // other context.
                if (!(context instanceof androidx.appcompat.app.AppCompatActivity)) {
                    return false;
                }

                if (logger == null) {
                    try {
                        // Starting opens the log at FINER level, then writes the diagnostics and
                        // the build variant as INFO lines. If a write throws after the open
                        // succeeded, logger is already set, so the toast appears but the checkbox
                        // still shows logging as active.
                        logger = LogSetup.openClingLog(context, "upnp-log.txt", Level.FINER);
                        logger.write(Level.INFO.intValue(),
                                "MARLO",
                                BaseApplication.getInstance2().buildDiagnostics((androidx.appcompat.app.AppCompatActivity) context));
                        logger.write(Level.INFO.intValue(), "MARLO",
                                BaseApplication.getInstance2().getBuildVariant());
                        DialogHelper.showMessage(context, context.getString(R.string.logging_started_message));
                    } catch (Exception e) {
                        ToastHelper.showText(context, "Logging error: " + e);
                    }
                } else {
                    try {
                        LogSetup.release(logger);
                        // Cleared only after release succeeds. If stopping fails, logger stays
                        // set, so the next click tries to stop again.
                        logger = null;
                    } catch (Exception e) {
                        ToastHelper.showText(context, "Stop-logging error: " + e);
                    }
                }

                // Resyncs the checkbox with logger after the click, so its checked state matches
                // whether logging actually started or stopped.
                updateLoggingPref(loggingPreference);
                return false;
            }
        });
        // Initial sync, since the static logger may already be open from an earlier instance.
        updateLoggingPref(loggingPreference);
    }

}
