/*
 * Moves a session's published playback state into or out of the error state. Each method reads the
 * current state through the session's own controller, copies it into a builder, changes only the
 * state and error fields, and publishes the result.
 */
package app.util;

import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Puts an error on a media session's playback state for its controllers (e.g. Android Auto shows
 * the message), and takes it off again.
 */
public class MediaSessionHelper {

    public static void setError(MediaSessionCompat session, int errorCode, String message) {
        PlaybackStateCompat state = session.getController().getPlaybackState();
        // Copying keeps the state's actions and other fields; before any state is published, an
        // empty builder is used.
        PlaybackStateCompat.Builder builder = (state == null) ? new PlaybackStateCompat.Builder() : new PlaybackStateCompat.Builder(state);
        // The position is unknown and the speed is 0, since nothing plays while the error stands.
        builder.setState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0f);
        builder.setErrorMessage(errorCode, message);
        session.setPlaybackState(builder.build());
    }

    /**
     * The state becomes STATE_NONE with no error message; the session's next update sets the
     * playback state again.
     */
    public static void clearError(MediaSessionCompat session) {
        PlaybackStateCompat state = session.getController().getPlaybackState();
        PlaybackStateCompat.Builder builder = (state == null) ? new PlaybackStateCompat.Builder() : new PlaybackStateCompat.Builder(state);
        builder.setState(PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0f);
        builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, null);
        session.setPlaybackState(builder.build());
    }
}
