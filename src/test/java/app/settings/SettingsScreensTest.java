package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.evdelin.app.upnpcast.R;
import com.evdelin.app.upnpcast.UpnpCastLookAndFeelSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.settings3.AnimationSettings;
import app.util.ThemeUtils;

/** Settings screens the main settings links to, and a change on one reaching the code that reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private static <T extends Activity> ActivityController<T> open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(type.getName(), Lifecycle.State.RESUMED, ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState());
        return controller;
    }

    @Test
    public void lookAndFeelChangesReachThemeAndAnimations() {
        ActivityController<UpnpCastLookAndFeelSettingsActivity> screen = open(UpnpCastLookAndFeelSettingsActivity.class);
        FragmentActivity activity = screen.get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.upnpcast_activity_lookandfeel_settings_fragment);
        assertEquals(R.style.modeDark, ThemeUtils.getCurrentThemeMode(activity));
        ListPreference theme = fragment.findPreference(activity.getString(R.string.pref_theme_key));
        String light = activity.getString(R.string.prefThemeLight);
        assertTrue(theme.callChangeListener(light));
        theme.setValue(light);
        assertEquals(R.style.modeLight, ThemeUtils.getCurrentThemeMode(activity));

        assertTrue(AnimationSettings.isAnimateToNowPlaying(activity));
        TwoStatePreference animate = fragment.findPreference(activity.getString(R.string.pref_upnpcast_app_animate_to_now_playing_screen));
        animate.performClick();
        assertFalse(AnimationSettings.isAnimateToNowPlaying(activity));
    }
}
