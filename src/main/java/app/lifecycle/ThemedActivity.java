/*
 * Applies the theme chosen by getThemeForMode before the activity's views are built and records a
 * theme key from Config. On each start it resolves the key again and compares it, so subclasses
 * can react through onThemeKeyChanged. A subclass either lets onCreate run or calls initLayout,
 * which does the same theme setup, then inflates the layout and installs the toolbar as the action
 * bar.
 */
package app.lifecycle;

import com.evdelin.app.upnpcast.R;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.util.ThemeUtils;
import app.util.Config;


/**
 * Activity base class that applies the selected theme and resets the volume control stream.
 */
public abstract class ThemedActivity extends AppCompatActivity {

    protected int themeRes = R.style.DEFAULT;
    private String themeKey;

    private void clearVolumeStream() {
        setVolumeControlStream(Integer.MIN_VALUE);
    }
    
    public int getThemeRes() {
        return themeRes;
    }
    
    public int getThemeForMode() {
        // isNightThemeEnabled returns false here, so unless a subclass overrides it the mode-based
        // theme from ThemeUtils is used.
        final boolean useColor = isNightThemeEnabled();
        
        return useColor ? ThemeUtils.getThemeColorRes(this) : ThemeUtils.getCurrentThemeMode(this);
    }

    public boolean isNightThemeEnabled() {
        return false;
    }
    
    protected void initLayout(Bundle savedInstanceState, int layoutId, int toolbarId, int toolbarTitleId,
            boolean addHomeIndicator) {
        // setTheme has to run before super.onCreate and setContentView, or the views are inflated
        // with the previous theme.
        setTheme(themeRes = getThemeForMode());
        themeKey = Config.resolveThemeKey(this,themeKey);
        
        super.onCreate(savedInstanceState);

        setContentView(layoutId);
        setSupportActionBar((Toolbar)findViewById(toolbarId));

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            
            if (addHomeIndicator)
                actionBar.setHomeAsUpIndicator(R.drawable.default_style);

            // Up navigation is enabled even when addHomeIndicator is false; the flag only swaps in
            // the custom indicator drawable.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(toolbarTitleId);
        }
        
        clearVolumeStream();
    }

    protected void onThemeKeyChanged(String key) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(themeRes = getThemeForMode());
        themeKey = Config.resolveThemeKey(this, themeKey);
        super.onCreate(savedInstanceState);
        clearVolumeStream();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fm = getSupportFragmentManager();
        switch (item.getItemId()) {
            case android.R.id.home:
            {
                // With two back-stack entries, home pops one and the activity stays open; with
                // none, the activity finishes after any shared-element transition.
                if (fm.getBackStackEntryCount() > 0)
                    fm.popBackStack();
                else
                    androidx.core.app.ActivityCompat.finishAfterTransition(this);
            }
            return true;
            default: return super.onOptionsItemSelected(item);
        }

    }
    
    @Override
    protected void onStart() {
        final String key = Config.resolveThemeKey(this,  themeKey);
        // TextUtils.equals treats two nulls as equal, so a null key on both sides is not a change;
        // on a real change the options menu is rebuilt.
        if (!TextUtils.equals(key, themeKey)) {
            onThemeKeyChanged(key);
            invalidateOptionsMenu();
        }
        themeKey = key;
        super.onStart();
    }
}
