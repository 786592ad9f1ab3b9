/*
 * A compact now-playing row on top of BasePlaybackFragment: when the queue has songs it shows the
 * current item and seek bar, otherwise a placeholder with an optional play button. Clicks open the
 * playback screen through BaseApplication.onActivityView, handing over the album art as a shared
 * element only when PlaybackActivity.transitionsEnabled is set and the art is visible.
 * updateTitles switches the two states from PlaybackManager's song count, and onViewCreated pulls
 * the seek bar up once its height is known. In test builds the first view created in the process
 * starts library playback, guarded by a static flag.
 */
package com.evdelin.mediarenderer.ui;

import com.evdelin.app.upnpcast.R;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.ContentApplication;
import app.mediaqueue.PlaybackManager;
import app.media3.BaseApplication;
import app.util.Logger2;

public class PlaybackFragmentSmallItem extends BasePlaybackFragment {
    public static final String TAG = "PlaybackFragmentSmallItem";
    /**
     * Gates the layout-params logging in onViewCreated.
     */
    private static final boolean DEBUG2 = ContentApplication.assertionsEnabled();

    View nowPlayingView;
    View statusView2;
    View artworkView;
    View placeholderView;

    @Override
    protected int getFeedbackContainerId() {
        return R.id.small_item_layout;
    }

    @Override
    protected int getExtraViewId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.playback_small_item, container, false);

        // Add item click handler
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while getActivity() returns null.
                if (getActivity() == null) {
                    return;
                }
                // The fragment may be attached to an activity that is not an AppCompatActivity, so
                // a second null check is needed.
                AppCompatActivity activity = getAppCompatActivity();
                if (activity != null) {
                    openWithTransition(activity);

                }
            }
        });

        nowPlayingView = view.findViewById(R.id.now_playing);
        statusView2 = view.findViewById(R.id.status);
        artworkView = view.findViewById(R.id.artwork);
        placeholderView = view.findViewById(R.id.placeholder);
        // On the placeholder a click plays the library when the play button is visible, otherwise
        // it opens the playback screen like the row itself.
        placeholderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AppCompatActivity activity = getAppCompatActivity();
                if (activity == null) {
                    return;
                }
                if (playButton != null && playButton.getVisibility() == View.VISIBLE) {
                    startPlaybackOfLibrary(activity);
                } else {
                    openWithTransition(activity);
                }
            }
        });
        return view;
    }

    /**
     * Passes the album art image as the transition element when transitions are enabled
     * and the image is shown.
     */
    private void openWithTransition(final AppCompatActivity activity) {

        final ImageView imageView;
        final String newTransitionName;

        // All four conditions must hold; otherwise both values are null and the screen opens
        // without a shared element.
        if (PlaybackActivity.transitionsEnabled &&
                nowPlayingView != null && nowPlayingView.getVisibility() == View.VISIBLE &&
                albumArtView != null && albumArtView.getVisibility() == View.VISIBLE) {
            imageView = albumArtView;
            newTransitionName = "playback_transition_image";
        } else {
            imageView = null;
            newTransitionName = null;
        }

        BaseApplication.onActivityView(activity, imageView, newTransitionName, false);
    }

    @Override
    protected void updateTitles(MediaDescriptionCompat mediaDescription) {
        super.updateTitles(mediaDescription);

        // Both views are assigned in onCreateView, so a call before that is flagged and ignored.
        if (nowPlayingView == null || placeholderView == null) {
            ContentApplication.assertFail();
            return;
        }

        PlaybackManager mgr = PlaybackManager.getInstance();
        final int songCount = mgr.getSongCount();
        // Only a queue with songs shows the now-playing views. The else branch leaves artworkView
        // and statusView2 as they were.
        if (songCount > 0) {
            artworkView.setVisibility(View.VISIBLE);
            nowPlayingView.setVisibility(View.VISIBLE);
            placeholderView.setVisibility(View.GONE);
            statusView2.setVisibility(View.VISIBLE);
        } else {
            nowPlayingView.setVisibility(View.GONE);
            placeholderView.setVisibility(View.VISIBLE);

            if (playButton != null) {
                final boolean playable = hasPlayableContent();
                playButton.setVisibility(playable ? View.VISIBLE : View.GONE);
                if (playable) {
                    updatePlayButtonText();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The play button text is refreshed on resume only while the button is showing.
        if (playButton != null && playButton.getVisibility() == View.VISIBLE) {
            updatePlayButtonText();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the marquee to auto-scroll with TextView.setSelected(true)
        if (titleView != null) {
            titleView.setSelected(true);
        }

        // Setup seekbar tweak
        seekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // The listener removes itself on the first layout pass, so the adjustment is tried
                // once; a height of 10 or less on that pass leaves the margin unchanged for good.
                seekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = seekBar.getHeight();
                if (height > 10) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
                    if (DEBUG2) {
                        Logger2.info(TAG, "lp=" + lp);
                    }
                    // Shift up by half of the height reduced by 2
                    int offset = (int)(((height - 2) / 2) * -1);
                    lp.setMargins(lp.leftMargin, offset, lp.rightMargin, lp.bottomMargin);
                    seekBar.setLayoutParams(lp);
                } // else the height is not ready yet
            }
        });
        // Runs only in test builds and only for the first view created in the process, since the
        // flag is static.
        if (ContentApplication.isTestBuild() && !sAutoOpenShown) {
            sAutoOpenShown = true;
            AppCompatActivity activity = getAppCompatActivity();
            if (activity != null) {
                startPlaybackOfLibrary(activity);
            }
        }
    }
    /**
     * Static, so it is shared by every instance and resets only when the process restarts.
     */
    private static boolean sAutoOpenShown = false;

    @Override
    public boolean usesCompactLayout() {
        return true;
    }

    @Override
    public boolean hidesSkipButtons() {
        return true;
    }
}
