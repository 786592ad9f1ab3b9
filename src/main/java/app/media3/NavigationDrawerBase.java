/*
 * Activity callbacks that wire a DrawerLayout, an optional Toolbar and a NavigationView into an
 * AppCompatActivity and send drawer menu clicks to BaseApplication's static hooks. attach must run
 * first: it creates the ActionBarDrawerToggle and finds the NavigationView, and setCheckedItem and
 * the later callbacks skip their work while these are null. onPostCreate and
 * onConfigurationChanged keep the toggle's indicator in step with the drawer, and options-menu
 * clicks are passed to the toggle.
 */
package app.media3;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evdelin.activity.HelpActivity;
import com.google.android.material.navigation.NavigationView;

import app.ContentApplication;
import androidx.appcompat.view.menu.ActionMenuItem;
import app.dialog.DialogHelper;
import app.lifecycle.ActivityCallbacks;
import app.util.AndroidUtils;

public abstract class NavigationDrawerBase extends ActivityCallbacks implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created in attach and null before that, so every method that uses it checks for null first.
     */
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;

    protected DrawerLayout drawerLayout;

    private Toolbar toolbar;

    /**
     * Indicator drawable, used only when no Toolbar is supplied.
     */
    private Drawable drawerIcon;

    private NavigationView navigationView;

    public NavigationDrawerBase(DrawerLayout layout, Toolbar toolbar, Drawable icon) {
        this.drawerLayout = layout;
        this.toolbar = toolbar;
        this.drawerIcon = icon;
    }

    /**
     * The id must be in the drawer menu, since findItem returns null for an unknown id and
     * setChecked would then be called on null.
     */
    public void setCheckedItem(AppCompatActivity activity,int itemId) {
        if(navigationView != null) {
            navigationView.getMenu().findItem(itemId).setChecked(true);
        }
    }


    /**
     * Visible disables the drawer indicator so the toggle shows its up indicator; not visible
     * re-enables it and calls syncState to redraw it for the current drawer state. Without a
     * support action bar this asserts and returns.
     */
    public void setBackButtonVisible(AppCompatActivity activity,boolean visible) {
        if (activity.getSupportActionBar() == null) {
            ContentApplication.assertFail();
            return;
        }

        if (drawerToggle == null) {
            return;
        }
        if (visible) {
            if (drawerToggle.isDrawerIndicatorEnabled()) {
                drawerToggle.setDrawerIndicatorEnabled(false);
            }
        } else {
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.syncState();
        }

    }

    /**
     * Each known id runs its action, closes the drawers and returns handled, which is never set to
     * true; unknown ids return false and leave the drawers open. With no activity nothing happens.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        boolean handled = false;
        AppCompatActivity activity = getActivity();
        if(activity == null) {
            return false;
        }
        int id = item.getItemId();
        if (id == R.id.navContextReady) {
            BaseApplication.initContext(activity);
        } else if (id == R.id.navContextEvent) {
            BaseApplication.onContextEvent(activity, 0);
        } else if (id == R.id.navViewAttached) {
            BaseApplication.onActivityView(activity, null, null,false);
        } else if (id == R.id.navViewAttachedCurrent) {
            BaseApplication.onActivityView(activity, null, null,true);
        } else if (id == R.id.navActivityPaused) {
            // This item goes through onActivityResumed, which forwards to the subclass
            // onActivityPaused hook.
            BaseApplication.onActivityResumed(activity);
        } else if (id == R.id.navNotImplemented) {
            Toast.makeText(activity, "Not Implemented", Toast.LENGTH_SHORT).show();
        } else if (id == R.id.navShare) {
            // startActivity throws when no app can handle the share intent; that case shows a
            // message.
            final Intent shareIntent = AndroidUtils.createShareIntent();
            try {
                activity.startActivity(shareIntent);
            } catch (Exception e) {
                DialogHelper.showMessage(getActivity(),
                        "Could not find app to share with :(");

            }
        } else if (id == R.id.navRelaunch) {
            BaseApplication.relaunch();
        }  else if (id == R.id.navHelp) {
            HelpActivity.launch(getActivity(),"index.html");
        } else {
            return false;
        }
        drawerLayout.closeDrawers();
        return handled;

    }

    /**
     * Enables the home button, builds the drawer toggle, recolours the navigation items and
     * registers this as their listener. With no Toolbar the toggle is not added as a drawer
     * listener and the back button is made visible, so the up indicator shows.
     */
    @Override
    public void attach(AppCompatActivity activity, Bundle extras) {
        super.attach(activity,extras);
        androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        if (toolbar == null) {
            drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(activity, drawerLayout, R.string.drawerOpen, R.string.drawerClose);

            if (drawerIcon != null) {
                drawerToggle.setHomeAsUpIndicator(drawerIcon);
            }

        } else {
            // With a Toolbar the toggle is added as a drawer listener so it follows open and
            // close, and the toolbar's navigation icon becomes the up indicator.
            drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.drawerOpen, R.string.drawerClose);
            drawerLayout.addDrawerListener(drawerToggle);
            Drawable icon = toolbar.getNavigationIcon();
            if(icon != null) {
                drawerToggle.setHomeAsUpIndicator(icon);
            }
        }

        // While the drawer indicator is disabled, toolbar navigation clicks come here and are
        // passed to the activity's onOptionsItemSelected as a synthetic android.R.id.home item.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuItem response = new ActionMenuItem(activity, 0, android.R.id.home, 0, 0, null);
                activity.onOptionsItemSelected(response);
            }
        });

        // The layout must contain R.id.navigationView, or the next line fails on null.
        navigationView = (NavigationView)activity.findViewById(R.id.navigationView);
        final ColorStateList navigationViewColorStateList = navigationView.getItemIconTintList();
        // ColorStateList uses the first state set that matches, so the empty set must come last;
        // otherwise it would match every item. Example: a checked item matches states[0] and gets
        // checkedItemColor, and every other item gets the original default tint.
        if (null != navigationViewColorStateList) {
            final int defaultColor = AndroidUtils.getThemeColorOrDefault(activity,
                    R.attr.checkedItemColor);
            final int disabledColor = navigationViewColorStateList.getDefaultColor();
            final int[] colors = {defaultColor, disabledColor};
            final int[][] states = new int[2][];
            states[0] = new int[]{android.R.attr.state_checked};
            // The default state
            states[1] = new int[]{};
            ColorStateList colorStateList = new ColorStateList(states, colors);
            navigationView.setItemTextColor(colorStateList);
            navigationView.setItemIconTintList(colorStateList);
            // The view's own background is reused as the background of each item.
            Drawable back = navigationView.getBackground();
            if(back != null){
                navigationView.setItemBackground(back);
            }
        }

        navigationView.setNavigationItemSelectedListener(this);

        if(toolbar == null) {
            setBackButtonVisible(activity, true);
        }
    }

    /**
     * Syncs the indicator with the drawer state once the activity has finished creating.
     */
    @Override
    public void onPostCreate(AppCompatActivity activity,
                             Bundle extras) {
        super.onPostCreate(activity,extras);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    /**
     * Passes configuration changes to the toggle so it updates its indicator.
     */
    @Override
    public void onConfigurationChanged(AppCompatActivity activity,
                                       Configuration newConfig) {
        super.onConfigurationChanged(activity,newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Returns true only when the toggle consumed the item, such as a home click opening or closing
     * the drawer; the superclass result is ignored.
     */
    @Override
    public boolean onOptionsItemSelected(AppCompatActivity activity,MenuItem menuItem) {
        super.onOptionsItemSelected(activity,menuItem);
        return drawerToggle != null && drawerToggle.onOptionsItemSelected(menuItem);
    }

    /**
     * Closes any open drawer but returns false, so the back press is not reported as consumed.
     */
    @Override
    public boolean handleBackPressed(AppCompatActivity activity) {
        super.handleBackPressed(activity);
        drawerLayout.closeDrawers();
        return false;
    }

    protected void onDrawerItemSelected(AppCompatActivity activity,int resId){

    }

}
