/*
 * Navigation drawer listener that handles the send-feedback item itself and passes every other
 * item to NavigationDrawerBase.
 */
package com.evdelin.app.upnpcast;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.browse.MediaLibraryBrowser;
import app.dialogs.MediaListFragment;
import app.media3.NavigationDrawerBase;

import com.evdelin.activity.FeedbackActivity;

public class UpnpCastNavigationListener extends NavigationDrawerBase {

    ///////////////////////////////////////////////////////////////////////////////////////////
    // MARK:        Constructor
    ///////////////////////////////////////////////////////////////////////////////////////////

    public UpnpCastNavigationListener(DrawerLayout drawerLayout, Toolbar toolbar) {
        super(drawerLayout, toolbar, null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // MARK:        NavigationDrawerBase
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Feedback prefers the current browse fragment from MainActivity's contentHelper, so the
        // fragment can add its own context.
        if (item.getItemId() == R.id.nav_drawer_send_feedback) {
            AppCompatActivity activity = getActivity();
            MediaListFragment browseFragment = null;
            if (activity instanceof MainActivity) {
                MediaLibraryBrowser mediaLibraryBrowser = ((MainActivity) activity).contentHelper;
                if (mediaLibraryBrowser != null) {
                    browseFragment = mediaLibraryBrowser.getCurrentBrowseFragment(activity);
                }
            }

            // Without such a fragment, FeedbackActivity opens directly with a note that no active
            // fragment was found.
            if (browseFragment != null) {
                browseFragment.openFeedback();

            } else {
                // Do the best we can
                if (activity != null) {
                    Intent emailIntent = new Intent(activity, FeedbackActivity.class);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Failed to find active fragment in mml");
                    activity.startActivity(emailIntent);
                }
            }

            // The drawer closes whichever path was taken, even when there is no activity.
            drawerLayout.closeDrawers();


            // Returning false tells the navigation view not to mark the feedback item as selected.
            return false;
        }

        // Every other item keeps the base class behaviour.
        return super.onNavigationItemSelected(item);

    }

}
