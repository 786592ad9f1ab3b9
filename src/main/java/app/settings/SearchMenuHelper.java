package app.settings;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import app.ContentApplication;

/** Handles common code for options menu search. */
public abstract class SearchMenuHelper {

    /**
     * Sets up search functionality when activity inflates the master menu (from a search menu item id)
     */
    public static void setupSearchMenuItem(Activity activity, Menu menu, int menuItemId) {
        // A missing item, or an action view that is not a SearchView, asserts and leaves search
        // unconfigured.
        MenuItem searchMenuItem = menu.findItem(menuItemId);
        if (searchMenuItem == null) {
            ContentApplication.assertFail();
            return;
        }
        View searchView = searchMenuItem.getActionView();
        if (!(searchView instanceof SearchView)) {
            ContentApplication.assertFail();
            return;
        }
        configureSearchView(activity, (SearchView) searchView);
    }

    /**
     * Configures a {@link SearchView} for searcher.
     */
    public static void configureSearchView(Activity activity, SearchView searchView) {
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager == null) {
            ContentApplication.assertFail();
            return;
        }
        ComponentName componentName = activity.getComponentName();
        // Null when this activity declares no searchable configuration.
        SearchableInfo searchInfo = searchManager.getSearchableInfo(componentName);
        searchView.setSearchableInfo(searchInfo);
        searchView.setIconifiedByDefault(false);  // Do not iconify the widget, expand to show
        // OR keeps the existing input flags and only adds the one that turns off keyboard
        // suggestions.
        final int flags = searchView.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        searchView.setInputType(flags);
    }
}
