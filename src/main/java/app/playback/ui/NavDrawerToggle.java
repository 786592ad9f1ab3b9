/*
 * Drawer toggle that links the queue and playing-now menu entries and sends their selections to
 * the hosting playback screen. Checking either of those two items also passes the other one to
 * onDrawerItemSelected. Choosing Playing Now, Queue or Feedback is handled here and then closes
 * the drawer; any other item goes to the base class.
 */
package app.playback.ui;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.media3.NavigationDrawerBase;

import com.evdelin.activity.FeedbackActivity;
import com.evdelin.mediarenderer.ui.PlaybackActivity;

public class NavDrawerToggle extends NavigationDrawerBase {

    public NavDrawerToggle(DrawerLayout drawerLayout, Toolbar toolbar, Drawable toggleDrawable) {
        super(drawerLayout, toolbar, toggleDrawable);
    }

    @Override
    public void setCheckedItem(AppCompatActivity activity, int resId) {
        // The base class marks resId as checked first. Only the two linked ids get the extra call;
        // any other id stops after this line.
        super.setCheckedItem(activity, resId);
        // Queue and playing-now items toggle each other
        if (resId == R.id.navQueue) {
            onDrawerItemSelected(activity, R.id.navPlayingNow);
        } else if (resId == R.id.navPlayingNow) {
            onDrawerItemSelected(activity, R.id.navQueue);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.navPlayingNow) {
            AppCompatActivity activity = getActivity();
            // When the host is not a PlaybackActivity nothing is shown, but the drawer still
            // closes below.
            if (activity instanceof PlaybackActivity) {
                ((PlaybackActivity) activity).showPlayingNow(false);
            }
        } else if (item.getItemId() == R.id.navQueue) {
            AppCompatActivity activity = getActivity();
            if (activity instanceof PlaybackActivity) {
                ((PlaybackActivity) activity).showQueue(false);
            }
        } else if (item.getItemId() == R.id.navFeedback) {
            Context connectedContext = getActivity();
            if (connectedContext != null) {
                connectedContext.startActivity(new Intent(connectedContext, FeedbackActivity.class));
            }
        } else {
            return super.onNavigationItemSelected(item);
        }
        // Only the three items handled above reach this line. Returning false tells the navigation
        // view not to show the tapped item as selected.
        drawerLayout.closeDrawers();
        return false;
    }
}
