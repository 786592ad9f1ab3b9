package app.media3;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.d_2;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evdelin.activity.HelpActivity;
import com.google.android.material.navigation.NavigationView;

import app.ContentApplication;
import app.ads.HomeMenuItem;
import app.dialog.DialogHelper;
import app.lifecycle.ActivityCallbacks;
import app.util.AndroidUtils;

/**
 * Attaches a navigation drawer to an activity and routes its menu selections to BaseApplication
 * hooks.
 */
public abstract class NavigationDrawerBase extends ActivityCallbacks implements NavigationView.d_2 {

    private androidx.appcompat.app.b_2 drawerToggle;

    protected DrawerLayout drawerLayout;

    private Toolbar toolbar;

    private Drawable drawerIcon;

    private NavigationView navigationView;

    public NavigationDrawerBase(DrawerLayout layout, Toolbar toolbar, Drawable icon) {
        this.drawerLayout = layout;
        this.toolbar = toolbar;
        this.drawerIcon = icon;
    }

    /**
     * No-op before attach. An id missing from the menu makes findItem return null, and the call
     * then throws.
     */
    public void setCheckedItem(d_2 activity,int itemId) {
        if(navigationView != null) {
            navigationView.getMenu().findItem(itemId).setChecked(true);
        }
    }


    public void setDrawerIndicatorEnabled(d_2 activity,boolean enabled) {
        // Needs an action bar; without one it only asserts. Returns silently before attach has
        // created drawerToggle.
        if (activity.T() == null) {
            ContentApplication.assertFail();
            return;
        }

        if (drawerToggle == null) {
            return;
        }
        if (enabled) {
            if (drawerToggle.f()) {
                drawerToggle.k(false);
            }
        } else {
            drawerToggle.k(true);
            drawerToggle.o();
        }

    }

    @Override
    public boolean b(MenuItem item) {
        boolean handled = false;
        d_2 activity = getActivity();
        // Unhandled cases return false before drawerLayout is touched.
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
            BaseApplication.onActivityResumed(activity);
        } else if (id == R.id.navNotImplemented) {
            Toast.makeText(activity, "Not Implemented", Toast.LENGTH_SHORT).show();
        } else if (id == R.id.navShare) {
            final Intent shareIntent = AndroidUtils.createShareIntent();
            // startActivity throws when no app can handle the share intent; a message is shown
            // instead.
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
        drawerLayout.h();
        return handled;

    }

    @Override
    public void attach(d_2 activity, Bundle extras) {
        super.attach(activity,extras);
        androidx.appcompat.app.a_2 actionBar = activity.T();
        if (actionBar != null) {
            actionBar.u(true);
            actionBar.y(true);
        }

        // Without a toolbar the explicit icon is used. With one, the toolbar's own navigation icon
        // is kept, and only that branch passes the toggle to drawerLayout.
        if (toolbar == null) {
            drawerToggle = new androidx.appcompat.app.b_2(activity, drawerLayout, R.string.drawerOpen, R.string.drawerClose);

            if (drawerIcon != null) {
                drawerToggle.l(drawerIcon);
            }

        } else {
            drawerToggle = new androidx.appcompat.app.b_2(activity, drawerLayout, toolbar, R.string.drawerOpen, R.string.drawerClose);
            drawerLayout.a(drawerToggle);
            Drawable icon = toolbar.getNavigationIcon();
            if(icon != null) {
                drawerToggle.l(icon);
            }
        }

        // Forwards clicks as an android.R.id.home item so the activity's own home handling runs.
        drawerToggle.n(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeMenuItem response = new HomeMenuItem(android.R.id.home);
                activity.onOptionsItemSelected(response);
            }
        });

        // The layout must contain this view; a missing one throws NullPointerException on the next
        // line.
        navigationView = (NavigationView)activity.findViewById(R.id.navigationView);
        final ColorStateList navigationViewColorStateList = navigationView.getItemIconTintList();
        if (null != navigationViewColorStateList) {
            final int defaultColor = AndroidUtils.getThemeColorOrDefault(activity,
                    R.attr.checkedItemColor);
            final int disabledColor = navigationViewColorStateList.getDefaultColor();
            // Checked items take the theme colour and all others keep the original default. The
            // empty state matches everything, so it must stay last or it would shadow the checked
            // state.
            final int[] colors = {defaultColor, disabledColor};
            final int[][] states = new int[2][];
            states[0] = new int[]{android.R.attr.state_checked};
            // The default state
            states[1] = new int[]{};
            ColorStateList colorStateList = new ColorStateList(states, colors);
            navigationView.setItemTextColor(colorStateList);
            navigationView.setItemIconTintList(colorStateList);
            // Reuses the view background as each item's background.
            Drawable back = navigationView.getBackground();
            if(back != null){
                navigationView.setItemBackground(back);
            }
        }

        navigationView.setNavigationItemSelectedListener(this);

        // Runs last because it needs drawerToggle and returns early without it.
        if(toolbar == null) {
            setDrawerIndicatorEnabled(activity, true);
        }
    }

    @Override
    public void onPostCreate(d_2 activity,
                             Bundle extras) {
        super.onPostCreate(activity,extras);
        // Null until attach has run.
        if (drawerToggle != null) {
            drawerToggle.o();
        }
    }

    @Override
    public void onConfigurationChanged(d_2 activity,
                                       Configuration newConfig) {
        super.onConfigurationChanged(activity,newConfig);
        if (drawerToggle != null) {
            drawerToggle.g(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(d_2 activity,MenuItem menuItem) {
        // The super result is ignored; returns false before attach.
        super.onOptionsItemSelected(activity,menuItem);
        return drawerToggle != null && drawerToggle.h(menuItem);
    }

    @Override
    public boolean handleBackPressed(d_2 activity) {
        // Always returns false, whatever super returns.
        super.handleBackPressed(activity);
        drawerLayout.h();
        return false;
    }

    protected void onDrawerItemSelected(d_2 activity,int resId){

    }

}
