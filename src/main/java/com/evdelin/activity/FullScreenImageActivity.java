/*
 * Full-screen viewer that loads one image URL with Glide and lets taps toggle between an immersive
 * mode, with the system bars and translucent action bar hidden, and a mode that shows them. launch
 * passes the URL and, when a shared view is given, a transition name. With that name, onCreate
 * postpones the enter transition until the image load succeeds or fails. setActionBarShown,
 * showSystemUi, hideSystemUi and scheduleUiHide cooperate through the decor view's visibility
 * listener and delayed main-thread posts, and they skip their work once the activity is finishing
 * or destroyed.
 */
package com.evdelin.activity;

import com.evdelin.app.upnpcast.R;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentActivity;

import app.ContentApplication;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import app.util.AndroidUtils;
import app.util.Logger2;
import app.util.ThemeUtils;
import app.util.ThreadUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

public class FullScreenImageActivity extends AppCompatActivity {
    private static final String TAG = Logger2.getTag(FullScreenImageActivity.class);
    private View decorView;
    private ImageView imageView;
    private String transitionName;

    /**
     * The shared-element animation is used only when both transitionName and sharedImageView are
     * non-null; otherwise the viewer opens with a plain start and never postpones its enter
     * transition.
     */
    public static void launch(FragmentActivity activity, String imageUrl, View sharedImageView, String transitionName) {
        Intent intent = new Intent(activity, FullScreenImageActivity.class);
        intent.putExtra("image-url", imageUrl);

        if (transitionName != null && sharedImageView != null) {
            intent.putExtra("transition-name", transitionName);

            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity,
                    sharedImageView,
                    transitionName);

            activity.startActivity(intent, options.toBundle());
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window and views are built with it.
        setTheme(ThemeUtils.getThemeStyleRes(this));
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; a failure is logged and
        // reported through assertFail rather than stopping the screen.
        try {
            supportRequestWindowFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
            supportRequestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
        } catch (Exception e) {
            Logger2.logMessage(TAG, e.toString());
            ContentApplication.assertFail();
        }

        setContentView(R.layout.full_screen_image);

        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Show Toolbar when SystemUI is visible, start timer to hide SystemUI/Toolbar
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    setActionBarShown(true);
                } else {
                    scheduleUiHide(false);
                }
            }
        });

        // The screen opens immersive; hiding sets FULLSCREEN, which the listener above treats as
        // the hidden state.
        hideSystemUi();

        String imageUrl = getIntent().getStringExtra("image-url");
        imageView = findViewById(R.id.imageView);

        transitionName = getIntent().getStringExtra("transition-name");
        if (imageUrl != null) {
            // Postponing only when there is a transition name pairs with onImageLoaded, which
            // starts the transition under the same condition.
            if (transitionName != null) {
                supportPostponeEnterTransition();
            }

            RequestBuilder<Drawable> requestBuilder =
                    Glide
                            .with(this)
                            .load(Uri.parse(imageUrl))
                            .placeholder(R.drawable.placeholder);

            requestBuilder = requestBuilder.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

            requestBuilder
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            Logger2.logMessage(TAG, "onLoadFailed: " + ((e != null) ? e.toString() : "null"));
                            // Both failure and success call onImageLoaded, so supportStartPostponedEnterTransition() follows supportPostponeEnterTransition()
                            // whether or not the image loads.
                            onImageLoaded();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            onImageLoaded();
                            // Returning false in both callbacks leaves Glide to update the
                            // ImageView itself; the listener only releases the postponed
                            // transition.
                            return false;
                        }

                    })
                    .into(imageView);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            int colorPrimary = AndroidUtils.getThemeColorOrDefault(this, R.attr.colorPrimary);
            // Alpha 128 of 255 makes the bar about half transparent over the image; for example,
            // an opaque primary 0xFF3F51B5 becomes 0x803F51B5.
            int actionBarBackgroundColor = ColorUtils.setAlphaComponent(colorPrimary, 128);
            ab.setBackgroundDrawable(new ColorDrawable(actionBarBackgroundColor));

            ab.hide();
        }

        setTitle("");

        // This call also installs the click listener that brings the UI back on the first tap.
        setActionBarShown(false);
    }

    private void onImageLoaded() {
        if (transitionName != null) {
            supportStartPostponedEnterTransition();
        }
    }

    private void setActionBarShown(boolean showActionBar) {
        ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }

        if (isDestroyed() || isFinishing()) {
            return;
        }

        if (showActionBar) {
            ab.show();

            // While the UI is shown, the image keeps its show-UI click listener for 200 ms before
            // it is swapped for one that hides the UI. A tap in that window therefore shows the UI
            // again instead of hiding it at once.
            ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed() && !isFinishing()) {
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                scheduleUiHide(false);
                            }
                        });
                    }
                }
            }, 200);
        } else {
            ab.hide();

            // When the UI is hidden, the next tap on the image restores the system bars and the
            // action bar.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSystemUi();
                    setActionBarShown(true);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up hides the UI first. ActivityCompat.p runs 300 ms later (200 + 100), and only if the activity
            // is still alive.
            scheduleUiHide(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the layout flags so the content stays laid out behind the bars and only the bars
     * themselves return.
     */
    private void showSystemUi() {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void hideSystemUi() {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        // IMMERSIVE with the hide flags lets an edge swipe bring the bars back and clear
        // FULLSCREEN, which the decor listener turns into showing the action bar.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Hides the action bar immediately and the system bars after 200 ms; exitWhenHidden adds the
     * delayed finish used by Up.
     */
    private void scheduleUiHide(final boolean exitWhenHidden) {
        setActionBarShown(false);
        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSystemUi();

                if (exitWhenHidden) {
                    ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed() && !isFinishing()) {
                                ActivityCompat.finishAfterTransition(FullScreenImageActivity.this);
                            }
                        }
                    }, 100);
                }
            }
        }, 200);
    }
}
