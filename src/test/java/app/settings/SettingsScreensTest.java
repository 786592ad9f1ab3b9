/*
 * Starts the app, reaches the look-and-feel settings screen through the drawer and a settings
 * link, then changes two preferences the way the screen's widgets do. It checks that ThemeUtils
 * and AnimationSettings, reading from the same activity, see the new values at once.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.evdelin.app.upnpcast.MainSettingsTest;
import com.evdelin.app.upnpcast.NavigationDrawerTest;
import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings3.AnimationSettings;
import app.util.ThemeUtils;

/** From the start, a change on the look-and-feel settings screen reaching the code that reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void lookAndFeelChangesReachThemeAndAnimations() throws Exception {
        // fromDrawer goes through the navActivityPaused drawer entry, and linked follows the
        // look-and-feel settings key to the activity holding that screen.
        FragmentActivity activity = (FragmentActivity) MainSettingsTest.linked(
                NavigationDrawerTest.fromDrawer(StartRunner.launch(), R.id.navActivityPaused),
                R.string.pref_key_upnpcast_app_lookandfeel_settings);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.upnpcast_activity_lookandfeel_settings_fragment);
        // Dark is the starting theme, so the switch to light can be observed.
        assertEquals(R.style.modeDark, ThemeUtils.getCurrentThemeMode(activity));
        ListPreference theme = fragment.findPreference(activity.getString(R.string.pref_theme_key));
        String light = activity.getString(R.string.prefThemeLight);
        // As for a user's choice, the change listener runs first and must accept the value, and
        // only then does setValue store it.
        assertTrue(theme.callChangeListener(light));
        theme.setValue(light);
        assertEquals(R.style.modeLight, ThemeUtils.getCurrentThemeMode(activity));

        assertTrue(AnimationSettings.isAnimateToNowPlaying(activity));
        TwoStatePreference animate = fragment.findPreference(activity.getString(R.string.pref_upnpcast_app_animate_to_now_playing_screen));
        // performClick toggles the preference and stores the new state, turning the animation off
        // from its starting value of on.
        animate.performClick();
        assertFalse(AnimationSettings.isAnimateToNowPlaying(activity));
    }
}
