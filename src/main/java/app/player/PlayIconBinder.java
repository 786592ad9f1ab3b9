/*
 * Keeps a play/pause ImageView in step with a media session. bindIcon asks stateFor to turn the
 * controller's PlaybackStateCompat into an icon code from 1 to 5. applyIcon then swaps the
 * drawable only when that code differs from the one stored in the view's tag. isCurrentTrack
 * separately checks whether the session's current media id equals a given track's key.
 */
package app.player;

import com.evdelin.app.upnpcast.R;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.media.TrackInfo;

public abstract class PlayIconBinder {

    /**
     * Icon codes are 1 play, 2 pause, 3 loading drawable, 4 frame animation and 5 red-tinted
     * pause. Any other code falls back to play.
     */
    static private void applyIcon(
        AppCompatActivity activity, ImageView playPauseButton, int iconState, String key
    ) {
        // The last applied state is kept as a view tag so the drawable is only replaced on change.
        final int tagKey = R.id.ICON_STATE_TAG;
        // Example: two calls in a row with code 2 load the pause drawable once, and the second
        // call returns here.
        Integer lastIconState = (Integer) playPauseButton.getTag(
                tagKey);
        if (lastIconState != null && lastIconState == iconState) {
            return;
        }
        switch (iconState) {
            case 1: {
                playPauseButton.setImageDrawable(
                    ContextCompat.getDrawable(playPauseButton.getContext(),
                        R.drawable.icon_play_id)
                );
                break;
            }
            case 2: {
                playPauseButton.setImageDrawable(
                    ContextCompat.getDrawable(playPauseButton.getContext(),
                        R.drawable.icon_pause_id)
                );
                break;
            }
            case 3:
            {
                int id = R.drawable.icon_loading_id;
                Drawable tmp = ContextCompat.getDrawable(
                    playPauseButton.getContext(),
                    id
                );
                playPauseButton.setImageDrawable(tmp);
                tmp.setVisible(false, true);
                // The loading drawable is started only if it implements Animatable; otherwise it
                // stays a still image.
                if (tmp instanceof Animatable) {
                    ((Animatable) tmp).start();
                }
                break;
            }
            case 4: {
                int icon = R.drawable.icon_ani_id;
                // The cast assumes icon_ani_id is an animation-list; any other drawable type
                // throws ClassCastException here.
                AnimationDrawable drawable = (AnimationDrawable) ContextCompat.getDrawable(
                    activity, icon
                );
                playPauseButton.setImageDrawable(drawable);
                drawable.setVisible(false, true);
                drawable.start();
                break;
            }
            case 5: {
                Drawable d = DrawableCompat.wrap(
                    ContextCompat.getDrawable(playPauseButton.getContext(),
                        R.drawable.icon_pause_id)
                );
                int c = android.R.color.holo_red_dark;
                int color = ContextCompat.getColor(playPauseButton.getContext(), c);
                // mutate() gives this drawable its own state, so the red tint does not spread to
                // other views sharing the pause icon.
                DrawableCompat
                    .setTint(d.mutate(), color);
                playPauseButton.setImageDrawable(d);
                break;
            }
            default: {
                playPauseButton.setImageDrawable(ContextCompat.getDrawable(
                        playPauseButton.getContext(),
                        R.drawable.icon_play_id)
                );
                break;
            }
        }

        // Written only after a swap completes, so an exception above leaves the old code in place
        // and the next call retries.
        playPauseButton.setTag(tagKey, iconState);
    }

    /**
     * Passing create as false forces the play icon regardless of the controller.
     */
    static public void bindIcon(
        AppCompatActivity activity,
        ImageView playPauseButton, MediaControllerCompat controller,
        boolean create, String key
    ) {
        int iconState = stateFor(controller, create);

        applyIcon(activity, playPauseButton, iconState, key);
    }

    /**
     * Mapping uses PlaybackStateCompat numbers. No controller or create false gives 1; no state or
     * STATE_ERROR (7) gives 5; STATE_PLAYING (3) gives 3; STATE_BUFFERING (6) gives 4. Every other
     * state, such as STATE_PAUSED (2), gives 2, and the initial 0 is always overwritten.
     */
    static private int stateFor(MediaControllerCompat controller, boolean create) {

        int state = 0;

        if (!create || controller == null) {
            state = 1;
        } else {
            PlaybackStateCompat playbackState = controller.getPlaybackState();
            if (playbackState == null
                || playbackState.getState() == 7
            ) {
                state = 5;
            } else {
                switch (playbackState.getState()) {
                    case 3: {
                        state = 3;
                        break;
                    }
                    case 6: {
                        state = 4;
                        break;
                    }
                    default: {
                        state = 2;
                        break;
                    }
                }
            }
        }
        return state;
    }

    /**
     * True only when the session's metadata description carries a media id equal to the track's
     * key. A null controller, metadata, description or id gives false, and trackInfo is read only
     * once a description exists.
     */
    static public boolean isCurrentTrack(
        MediaControllerCompat controller, TrackInfo trackInfo
    ) {

        boolean result = false;

        if (controller != null) {
            MediaMetadataCompat mediaMetadata = controller.getMetadata();

            if (mediaMetadata != null) {
                MediaDescriptionCompat description = mediaMetadata.getDescription();
                if (description != null) {
                    String mediaId = description.getMediaId();
                    String key = trackInfo.getKey();
                    if (mediaId != null && mediaId.equals(key))
                        result = true;
                }
            }
        }

        return result;
    }
}
