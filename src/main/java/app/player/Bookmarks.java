/*
 * Persists a per-track play status and resume position in the "bm-pos" preferences, keyed "s:" and
 * "p:" plus the track's key, and mirrors them onto the TrackInfo. Status is read through getYear()
 * and written with setTrackNumber(); position is read through getDateAdded() and written with
 * setLength(). A -1 in either field means not loaded yet. Status 0 means nothing to resume, 1
 * playing and 2 stopped. Most public methods check the cached enabled switch first, then loadState
 * fills the track lazily, all under the class lock.
 */
package app.player;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.ContentApplication;
import app.media.TrackInfo;
import app.util.Logger2;
import app.util.PrefsHelper;

public abstract class Bookmarks {

    /**
     * Tri-state cache of the enabled setting: -1 unread, 0 off, 1 on. resetCache puts it back to
     * -1 so the next isEnabled rereads the preference.
     */
    private static int cachedEnabled = -1;
    private static final String TAG = Logger2.makeTag(Bookmarks.class);

    /**
     * Only updates the position while the track's status is 1 (playing). A stopped or never-played
     * track is left alone, and a negative pos trips an assertion and is dropped.
     */
    public static synchronized void savePosition(Context context, TrackInfo trackInfo, long pos) {

        if (!isEnabled(context)) {
            return;
        }

        if (!restoreStatus(context, trackInfo)) {
            return;
        }

        if(pos < 0) {
            ContentApplication.assertFail();
            return;
        }

        storeIfNeeded(context, trackInfo, pos);
    }

    public static boolean isPlayable(TrackInfo trackInfo) {
        return !trackInfo.getParent().isEmpty();
    }

    /**
     * Negative positions become 0 after an assertion failure: -5 gives 0, while 0 and 1200 pass
     * unchanged.
     */
    static private long clampPosition(long pos, TrackInfo trackInfo) {
        if(pos <= -1) {
            ContentApplication.assertFail();
            pos = 0;
        }
        return pos;
    }

    /**
     * Accepts only 0, 1 and 2. Anything else, such as 3 or -1, asserts and becomes 0, which means
     * nothing to resume.
     */
    static private int clampStatus(int status, TrackInfo trackInfo) {
        if(status <= -1 || status > 2) {
            ContentApplication.assertFail();
            status = 0;
        }
        return status;
    }

    /**
     * Returns -1 when bookmarks are off or the track is not in status 1. Otherwise it returns the
     * position that restoreStatus loaded onto the track, never below 0.
     */
    public static synchronized long loadPosition(Context context, TrackInfo trackInfo) {

        if (!isEnabled(context)) {
            return -1;
        }

        if (!canResume(context, trackInfo)) {
            return -1;
        }

        long time = trackInfo.getDateAdded();

        return clampPosition(time, trackInfo);
    }

    private static String positionKey(TrackInfo trackInfo) {
        return "p:" + trackInfo.getKey();
    }

    private static SharedPreferences bookmarkPrefs(Context context) {
        return PrefsHelper.getPrefs(context, "bm-pos");
    }

    private static String statusKey(TrackInfo trackInfo) {
        return "s:" + trackInfo.getKey();
    }

    /**
     * Loads any stored state onto the track if needed, then reports whether it is in status 1.
     * With bookmarks off it returns false without loading.
     */
    public static synchronized boolean restoreStatus(Context context, TrackInfo trackInfo) {
        if (!isEnabled(context)) {
            return false;
        }
        loadState(context, trackInfo);
        return trackInfo.getYear() == 1;
    }

    public static synchronized boolean canResume(Context context, TrackInfo trackInfo) {
        return restoreStatus(context, trackInfo);
    }

    /**
     * Unlike restoreStatus, this loads nothing; it only reports whether both fields are already
     * filled. With bookmarks off it always answers true.
     */
    public static synchronized boolean hasValidPosition(Context context, TrackInfo trackInfo) {
        if (!isEnabled(context)) {
            return true;
        }
        return !(trackInfo.getYear() == -1 || trackInfo.getDateAdded() == -1);
    }

    /**
     * Reads the preference once, defaulting to on, and serves later calls from cachedEnabled until
     * resetCache.
     */
    public static synchronized boolean isEnabled(Context context) {
        if (cachedEnabled <= -1) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            cachedEnabled = (prefs.getBoolean(context.getString(R.string.BOOKMARKS_ENABLED_KEY), true) ? 1 : 0);
        }
        return cachedEnabled == 1;
    }

    // Loads status and position from the preferences when the track has none yet.
    private static synchronized void loadState(
            Context context, TrackInfo trackInfo
    ) {
        int status = trackInfo.getYear();
        long position = trackInfo.getDateAdded();

        // Both fields are filled together, so one being -1 while the other is not trips an
        // assertion. The reload below then overwrites both.
        if(status == -1 || position == -1) {

            if(status != position) {
                ContentApplication.assertFail();
            }

            SharedPreferences prefs = bookmarkPrefs(context);
            status = prefs.getInt(statusKey(trackInfo), 0);

            // Explicit or live tracks with no stored status count as playing. Example: a live
            // stream with no "s:" entry reads 0 and becomes 1, so restoreStatus returns true and
            // loadPosition returns the stored position or 0.
            if (status == 0
                    && (trackInfo.isExplicit() || trackInfo.isLive())
            ) {
                status = 1;
            }

            status = clampStatus(status, trackInfo);
            trackInfo.setTrackNumber(status);
            position = prefs.getLong(positionKey(trackInfo), 0);
            position = clampPosition(position, trackInfo);
            trackInfo.setLength(position);
        }
    }

    public static synchronized void resetCache() {
        cachedEnabled = -1;
    }

    private static void store(
        Context context, TrackInfo trackInfo, int status, long position
    ) {
        // The track fields are set before the asynchronous apply(), so later reads of the same
        // TrackInfo see the new values even before the file is written.
        long clampedPosition = clampPosition(position, trackInfo);
        status = clampStatus(status, trackInfo);
        trackInfo.setTrackNumber(status);
        trackInfo.setLength(position);
        SharedPreferences.Editor edit = bookmarkPrefs(context).edit();
        edit.putInt(statusKey(trackInfo), status);
        edit.putLong(positionKey(trackInfo), clampedPosition);
        edit.apply();
    }

    private static void storeIfNeeded(Context context, TrackInfo trackInfo, long position) {
        // A track still at -1 was never loaded, which savePosition's restoreStatus call should
        // have prevented. Status 0 means nothing to resume, so only 1 or 2 is rewritten with the
        // new position.
        if (trackInfo.getYear() == -1) {
            ContentApplication.assertFail();
        }
        else if(trackInfo.getYear() != 0) {
            store(context, trackInfo, trackInfo.getYear(), position);
        }
    }

    public static synchronized void storePlaying(Context context, TrackInfo trackInfo, long position) {
        if (!isEnabled(context)) {
            return;
        }
        // Marks the track as playing so that later savePosition calls take effect.
        store(context, trackInfo, 1, position);
    }

    public static synchronized void storeStopped(Context context, TrackInfo trackInfo) {
        if (!isEnabled(context)) {
            return;
        }
        // Status 2 with position 0 makes the track non-resumable, and savePosition ignores it
        // until storePlaying runs again.
        store(context, trackInfo, 2, 0 /* pos */);
    }
}
