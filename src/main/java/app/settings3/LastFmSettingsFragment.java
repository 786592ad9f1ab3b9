/*
 * Sets up the shared credential-edit dialog for Last.fm: the username and password go under two
 * preference keys, and the password is kept as an MD5 hex string. Saving runs the parent save
 * first. Then, on a background thread and only when the device is online, it tries to open a
 * Last.fm session, showing a snackbar for rejected credentials and logging any other failure.
 * Cancelling turns scrobbling off, both in the stored setting and in the visible switch, before
 * the parent handles the cancel.
 */
package app.settings3;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.evdelin.app.upnpcast.R;
import com.google.android.material.snackbar.Snackbar;

import app.ContentApplication;
import app.auth.InvalidCredentialsException;
import de.umass.util.StringUtilities;
import app.dialog.DialogHelper;
import app.http.NetworkUtils2;
import app.player.LastFm;
import app.util.Logger2;
import app.util.ThreadUtils;

/**
 * Edits the Last.fm scrobbling username and password.
 */
public class LastFmSettingsFragment extends DialogHelper.PrefsEditDialog {
    /**
     * Instance field, computed once per fragment so the background task can use it.
     */
    private final String logTag = Logger2.tag(LastFmSettingsFragment.class);

    /**
     * The entered value is stored as its MD5 hex, which the Last.fm login accepts in place of the password.
     */
    @Override
    protected String encodeValue(String rawValue) {
        return StringUtilities.md5(rawValue);
    }

    @Override
    protected int getValueKeyResId() {
        // The password, after encodeValue turns it into MD5 hex, is saved under this key, and the
        // username under the key below.
        return R.string.content_app_pref_key_lastfmscrobbling_password;
    }

    @Override
    protected int getKeyResId() {
        return R.string.content_app_pref_key_lastfmscrobbling_username;
    }

    @Override
    protected String getTitle() {
        return ContentApplication.getAppContext().getString(R.string.content_app_pref_title_lastfmscrobbling);
    }

    @Override
    protected void onCancelClicked(FragmentActivity activity) {
        // Scrobbling is disabled first, so it ends up off even when the settings fragment or its
        // switch cannot be found below.
        LastFm.setEnabled(activity, false);
        // switch the scrobbling preference off as well
        Fragment prefsFragment = activity.getSupportFragmentManager()
                .findFragmentById(R.id.upnpcast_activity_settings_fragment);
        // The lookup uses the settings container id; if another fragment holds it, or the key is
        // not bound to a SwitchPreference, the on-screen switch stays as it is.
        if (prefsFragment instanceof PreferenceFragmentCompat) {
            PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) prefsFragment;
            PreferenceManager screen = prefs.getPreferenceManager();
            if (screen != null) {
                Preference pref = screen.findPreference(
                        activity.getString(R.string.content_app_pref_key_lastfmscrobbling));
                if (pref instanceof SwitchPreference) {
                    ((SwitchPreference) pref).setChecked(false);
                }
            }
        }
        super.onCancelClicked(activity);
    }

    @Override
    protected void onSave(final FragmentActivity activity, String value, String valueKey) {
        // The parent save finishes on the calling thread before the credentials check is
        // scheduled.
        super.onSave(activity, value, valueKey);

        // check the entered credentials off the main thread
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean networkAvailable = NetworkUtils2.isConnected(activity);
                    // With no connection no session is attempted and nothing is shown, so the user
                    // gets no feedback on the entered credentials.
                    if (networkAvailable) {
                        LastFm.createSession(activity.getApplication());
                    }
                } catch (InvalidCredentialsException e) {
                    Snackbar.make(activity.findViewById(R.id.activity_settings_linearlayout),
                            R.string.zmp_incorrect_username_or_password, Snackbar.LENGTH_LONG)
                            .show();
                } catch (Exception e) {
                    // Any other failure, such as a network error during the login, is only logged.
                    Logger2.error(logTag, "Last.fm auth error: " + e.toString());
                }
            }
        });
    }
}
