/*
 * Helpers over PlaybackStateCompat: a field-by-field comparison with expected values, active-state
 * tests and readable state names.
 */
package app.player;

import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

public abstract class PlaybackStates {

    /**
     * Returns 3 on any mismatch, 2 when every field matches but the position is off by more than
     * 1000, and 1 otherwise. Fields are compared against the parameters as named: actions against
     * position, error code against actions, the duration extra against extraPosition, active queue
     * item id against bufferedPosition, and position against timestamp.
     */
    public static int matchState(PlaybackStateCompat state,
                                 int stateCode, long position, int actions, String errorMessage, long extraPosition, long timestamp, long bufferedPosition) {

        if (state == null) {
            return 3;
        }

        if(state.getState() != stateCode) {
            return 3;
        }

        if(state.getActions() != position) {
            return 3;
        }

        if(state.getErrorCode() != actions) {
            return 3;
        }

        if(!TextUtils.equals(state.getErrorMessage(), errorMessage)) {
            return 3;
        }

        // Without extras the duration is not checked. With extras but no duration entry, -999 is
        // compared, so extraPosition must be -999 to match.
        if(state.getExtras() != null) {
            long durationExtra = state.getExtras().getLong(
                "MS.PLAYBACK_STATE_EXTRAS_DURATION",
                -999
            );
            if(durationExtra != extraPosition)
                return 3;
        }

        if(state.getActiveQueueItemId() != bufferedPosition) {
            return 3;
        }

        // Example: position 5000 and timestamp 5800 differ by 800 and give 1, while 6200 differs
        // by 1200 and gives 2. The difference is absolute, so being early or late counts alike.
        long timeDiff = Math.abs(state.getPosition() - timestamp);

        if(timeDiff > 1000) {
            return 2;
        }

        return 1;
    }

    /**
     * True for the playing, buffering and connecting states.
     */
    public static boolean isActiveState(int state) {
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
                return true;
            default:
                return false;
        }
    }

    public static boolean isActive(PlaybackStateCompat playbackState) {
        if (playbackState == null)
            return false;
        int state = playbackState.getState();
        return isActiveState(state);
    }

    /**
     * 4 is PlaybackStateCompat.STATE_FAST_FORWARDING, so this is false only for that state.
     */
    public static boolean isNotFastForwarding(int i) {
        return i != 4;
    }

    public static String stateName(int state) {
        String result;
        switch (state) {
            case PlaybackStateCompat.STATE_NONE:
                result = "STATE_NONE";
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                result = "STATE_STOPPED";
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                result = "STATE_PLAYING";
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                result = "STATE_PAUSED";
                break;
            case PlaybackStateCompat.STATE_CONNECTING:
                result = "STATE_CONNECTING";
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                result = "STATE_BUFFERING";
                break;
            case PlaybackStateCompat.STATE_ERROR:
                result = "STATE_ERROR";
                break;
            // States not listed, such as fast forwarding, rewinding or skipping, all map to
            // "STATE_?".
            default:
                result = "STATE_?";
                break;
        }

        return result;
    }

    /**
     * Returns "NULL" for a missing state, which keeps it distinct from STATE_NONE.
     */
    public static String stateNameOf(PlaybackStateCompat playbackState) {
        if(playbackState == null)
            return "NULL";
        int state = playbackState.getState();
        return stateName(state);
    }
}
