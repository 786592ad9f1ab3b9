/*
 * Reads two animation switches from the app's default shared preferences, each found by a key
 * taken from a string resource and counted as on when nothing has been stored under that key yet.
 */
package app.settings3;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.evdelin.app.upnpcast.R;

public abstract class AnimationSettings {
    public static boolean isAnimateToFullscreen(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The key text lives in resources, so changing that string changes which stored value is
        // read; an unset key yields true.
        String keyAnimate = context.getString(R.string.pref_upnpcast_app_animate_to_fullscreen_activity);
        return sharedPrefs.getBoolean(keyAnimate, true);
    }

    public static boolean isAnimateToNowPlaying(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String keyAnimate = context.getString(R.string.pref_upnpcast_app_animate_to_now_playing_screen);
        return sharedPrefs.getBoolean(keyAnimate, true);
    }
}
