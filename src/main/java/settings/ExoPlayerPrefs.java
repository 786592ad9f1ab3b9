/*
 * Reads one boolean from the default shared preferences; it stays false until something stores
 * true under KEY_FORCED.
 */
package settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Whether local playback always uses ExoPlayer instead of android.media.MediaPlayer.
 */
public class ExoPlayerPrefs {
    public static final String KEY_FORCED = "pref_key_exoplayer_forced";

    public static boolean isForced(Context context) {
        // The false default covers a fresh install and any time the key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_FORCED, false);
    }
}
