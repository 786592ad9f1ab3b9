package settingsui;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.util.LongParser;


/**
 * A static lazy cache of UI preferences. Each int cache holds UNSET (0) until its first read. The
 * style parsers and flag readers all return nonzero values, so their results stay cached until
 * resetCaches runs.
 */
public abstract class SettingsCache {
    /**
     * Cached setting for prefixing titles with track numbers; one of the LAYOUT_TYPE_ constants.
     */
    private static int cachedPrefixTtl;

    public static int PREFIX_TTL_STYLE_2 = 2;
    public static int PREFIX_TTL_STYLE_3 = 3;
    public static int PREFIX_TTL_STYLE_4 = 4;
    public static int PREFIX_TTL_STYLE_5 = 5;

    public static int LAYOUT_STYLE_1 = 1;
    public static int LAYOUT_STYLE_2 = 2;
    public static int LAYOUT_STYLE_3 = 3;
    public static int LAYOUT_STYLE_4 = 4;
    public static int LAYOUT_STYLE_5 = 5;
    public static int BTN_STYLE_1 = 1;
    public static int BTN_STYLE_2 = 2;
    public static int HDR_STYLE_1 = 1;
    public static int HDR_STYLE_2 = 2;
    public static int HDR_STYLE_3 = 3;

    /**
     * Incremented whenever the caches are reset.
     */
    private static int generation;

    // A cache holding this value (the default 0) has not been read yet
    public static int UNSET;

    public static int DEFAULT_PREFIX_STYLE = PREFIX_TTL_STYLE_4;
    public static int DEFAULT_GRID_STYLE = LAYOUT_STYLE_4;

    private static int cachedTrackNumMode;
    private static int cachedTlBarBackToRoot;
    private static int cachedListHdrBtnStyle;
    private static int cachedListHdrImgVis;
    private static int cachedListHdrDefImgSrc;
    private static int cachedAlbumHdrBtnStyle;
    private static int cachedAlbumHdrImgVis;
    private static int cachedAlbumHdrExtra;
    private static int cachedFolderGridSize;
    private static int cachedAlbumGridSize;
    private static int cachedFolderGridStyle;
    private static int cachedAlbumGridStyle;
    private static int cachedShowTrkThumbs;
    private static int cachedGridLayoutShowBtns;

    public static int LAYOUT_TYPE_1 = 1;
    public static int LAYOUT_TYPE_2 = 2;
    public static int LAYOUT_TYPE_3 = 3;

    public static int TRACK_MODE_1 = 1;
    public static int TRACK_MODE_2 = 2;
    public static int TRACK_MODE_3 = 3;

    public static int GRID_MODE_1 = 1;

    /**
     * Returns the setting for prefixing titles with track numbers.
     * @param context arbitrary context for accessing resources
     * @return one of the LAYOUT_TYPE_ constants
     */
    public static int getPrefixTtlWithTrkNum(Context context) {
        // Every getter follows this pattern: read once, then serve the cached value until
        // resetCaches sets it back to UNSET.
        if (cachedPrefixTtl == UNSET) cachedPrefixTtl = parsePrefixTtl(context);
        return cachedPrefixTtl;
    }

    /**
     * @param context valid context
     * @return one of the TRACK_MODE_ constants
     */
    public static int getTrackNumMode(Context context) {
        if (cachedTrackNumMode == UNSET) cachedTrackNumMode = parseTrackMode(context);
        return cachedTrackNumMode;
    }

    public static String getSettingsTitle(Context context) {
        // This key string is also the preference key that isGridLayoutShowBtns reads.
        return context.getString(R.string.grid_layout_show_btns_key);
    }

    /**
     * @return generation. This value is incremented each time the caches are reset.
     */
    public static int getGeneration() {
        return generation;
    }

    public static boolean hasCustomGridLayout(Context context, int gridType) {
        String value = getGridPrefValue(context, gridType);
        // True only when a value exists and differs from the none value. For type 2, a missing
        // value falls back to the album default.
        return value != null && !TextUtils.equals(value, getNoneValue(context));
    }

    public static boolean isGridLayoutShowBtns(Context context) {
        // Not cached; this is read from the preferences on every call.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                getSettingsTitle(context), false);
    }

    /**
     * Marks all caches as unset so that they are read again from the preferences,
     * and increments the generation.
     *
     * @param prefKey key of the changed preference; all caches are reset regardless
     */
    public static void resetCaches(String prefKey) {
        cachedPrefixTtl = UNSET;
        cachedTrackNumMode = UNSET;
        cachedListHdrBtnStyle = UNSET;
        cachedListHdrImgVis = UNSET;
        cachedListHdrDefImgSrc = UNSET;
        cachedAlbumHdrBtnStyle = UNSET;
        cachedAlbumHdrExtra = UNSET;
        cachedAlbumHdrImgVis = UNSET;
        cachedTlBarBackToRoot = UNSET;

        cachedFolderGridSize = UNSET;
        cachedAlbumGridSize = UNSET;
        cachedFolderGridStyle = UNSET;
        cachedAlbumGridStyle = UNSET;

        cachedShowTrkThumbs = UNSET;

        cachedGridLayoutShowBtns = UNSET;

        // Anyone holding a saved getGeneration() value can detect the reset by comparing against
        // it.
        generation++;
    }

    /**
     * @param context valid context
     * @return true if pref is checked
     */
    public static boolean isTrackFlagEnabled(Context context) {
        // The track flag is cached in cachedGridLayoutShowBtns, where 1 means checked and 2
        // unchecked.
        if (cachedGridLayoutShowBtns == UNSET) cachedGridLayoutShowBtns = readTrackFlag(context);
        return cachedGridLayoutShowBtns == 1;
    }

    /**
     * @param context valid context
     * @return true if pref is checked
     */
    public static boolean isShowTrkThumbs(Context context) {
        if (cachedShowTrkThumbs == UNSET) cachedShowTrkThumbs = readShowThumbsFlag(context);
        return cachedShowTrkThumbs == 1;
    }

    /**
     * @param context valid context
     * @return true if the TlBarBackToRoot pref is checked
     */
    public static boolean isTlBarBackToRoot(Context context) {
        if (cachedTlBarBackToRoot == UNSET) cachedTlBarBackToRoot = readTlBarFlag(context);
        return cachedTlBarBackToRoot == 1;
    }

    /**
     * Reads a string setting and parses it as an integer.
     * @param keyResId the string identifier of the key to look up in the settings file
     * @param defaultValue a default value to return if no setting was found
     */
    private static int readIntPref(Context context, int keyResId, int defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key returns defVal, so both a missing key and the stored default marker yield
        // defaultValue.
        String defVal = context.getString(R.string.value_default);
        String pref = prefs.getString(
                context.getString(keyResId), defVal);

        if (pref == null || pref.equals(defVal)) return defaultValue;

        return LongParser.parseInt(pref, defaultValue);

    }

    /**
     * Reads and parses a string setting defining a button style, and returns
     * its integer equivalent.
     * @param context a valid context for accessing resources
     * @param keyResId the string identifier of the key to look up in the settings file
     * @return the integer id corresponding to the setting string
     */
    private static int parseBtnStyle(Context context, int keyResId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // An absent key gives "", which matches none of the values and falls through to
        // GRID_MODE_1.
        String pref = prefs.getString(context.getString(keyResId), "");

        // The results 1 to 5 mix GRID_MODE_ and PREFIX_TTL_STYLE_ constants by value. Default and
        // unknown give 1, none gives 2, and styles 3 to 5 give 3 to 5.
        if (pref.equals(context.getString(R.string.value_default))) {
            return GRID_MODE_1;
        } else if (pref.equals(context.getString(R.string.value_none))) {
            return PREFIX_TTL_STYLE_2;
        } else if (pref.equals(context.getString(R.string.btn_style_value_3))) {
            return PREFIX_TTL_STYLE_3;
        } else if (pref.equals(context.getString(R.string.btn_style_value_4))) {
            return PREFIX_TTL_STYLE_4;
        } else if (pref.equals(context.getString(R.string.btn_style_value_5))) {
            return PREFIX_TTL_STYLE_5;
        } else {
            return GRID_MODE_1;
        }
    }

    /**
     * Reads and parses a string setting defining a layout style, and returns
     * its integer equivalent.
     * @param context a valid context for accessing resources
     * @param keyResId the string identifier of the key to look up in the settings file
     * @return the integer id corresponding to the setting string
     */
    private static int parseLayoutStyle(Context context, int keyResId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String pref = prefs.getString(context.getString(keyResId), "");

        // Default and unknown values give 1, none gives 2, and image visibility values 3 to 5 give
        // 3 to 5.
        if (pref.equals(context.getString(R.string.value_default))) {
            return LAYOUT_STYLE_1;
        } else if (pref.equals(context.getString(R.string.value_none))) {
            return LAYOUT_STYLE_2;
        } else if (pref.equals(context.getString(R.string.img_vis_value_3))) {
            return LAYOUT_STYLE_3;
        } else if (pref.equals(context.getString(R.string.img_vis_value_4))) {
            return LAYOUT_STYLE_4;
        } else if (pref.equals(context.getString(R.string.img_vis_value_5))) {
            return LAYOUT_STYLE_5;
        } else {
            return LAYOUT_STYLE_1;
        }
    }

    /**
     * Reads the default image source setting of the list header.
     * @param context a valid context for accessing resources
     * @return BTN_STYLE_1 or BTN_STYLE_2
     */
    private static int parseDefImgSrc(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String pref = prefs.getString(context.getString(R.string.list_hdr_def_img_src_key), "");

        // Every value other than def_img_src_value_1, including an absent key, gives BTN_STYLE_2.
        if (pref.equals(context.getString((R.string.def_img_src_value_1)))) {
            return BTN_STYLE_1;
        } else if (pref.equals(context.getString(R.string.def_img_src_value_2))) {
            return BTN_STYLE_2;
        } else {
            return BTN_STYLE_2;
        }
    }

    /**
     * Reads the setting for prefixing titles with track numbers.
     *
     * @param context a valid context for accessing resources
     * @return the integer id corresponding to the setting string
     */
    private static int parsePrefixTtl(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String pref = prefs.getString(context.getString(R.string.prefix_ttl_key), "");

        // Unknown or absent values fall back to LAYOUT_TYPE_1.
        if (pref.equals(context.getString(R.string.prefix_ttl_value_1))) {
            return LAYOUT_TYPE_1;
        } else if (pref.equals(context.getString(R.string.prefix_ttl_value_2))) {
            return LAYOUT_TYPE_2;
        } else if (pref.equals(context.getString(R.string.prefix_ttl_value_3))) {
            return LAYOUT_TYPE_3;
        } else {
            return LAYOUT_TYPE_1;
        }
    }

    /**
     * @param context valid context
     * @return one of the TRACK_MODE_ constants
     */
    private static int parseTrackMode(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String pref = prefs.getString(context.getString(R.string.track_mode_key), "");

        if (pref.equals(context.getString(R.string.track_mode_value_1))) {
            return TRACK_MODE_1;
        } else if (pref.equals(context.getString(R.string.track_mode_value_2))) {
            return TRACK_MODE_2;
        } else if (pref.equals(context.getString(R.string.prefix_ttl_value_1))) {
            return TRACK_MODE_3;
        } else {
            return TRACK_MODE_1;
        }
    }

    /**
     * Reads and parses a string setting defining the extra styling of
     * a header, and returns its integer equivalent.
     *
     * @param keyResId the string identifier of the key to look up in the settings file
     * @return the integer id corresponding to the setting string
     */
    private static int parseHdrExtra(Context context, int keyResId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String pref = prefs.getString(context.getString(keyResId), "");

        // Default and unknown give 1, hdr_extra_value_2 gives 2, and none gives 3.
        if (pref.equals(context.getString(R.string.value_default))) {
            return HDR_STYLE_1;
        } else if (pref.equals(context.getString(R.string.hdr_extra_value_2))) {
            return HDR_STYLE_2;
        } else if (pref.equals(context.getString(R.string.value_none))) {
            return HDR_STYLE_3;
        } else {
            return HDR_STYLE_1;
        }
    }

    /**
     * Returns whether the Track Flag is checked
     * @param context a reference to an object wrapping application resources
     * @return 1 if checked, 2 otherwise
     */
    private static int readTrackFlag(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Using 2 rather than 0 for unchecked keeps the result distinct from UNSET, so it stays
        // cached.
        return prefs.getBoolean(
                context.getString(R.string.track_flag_key), false) ?
                1 : 2;
    }

    /**
     * Returns whether the show track thumbnails flag is checked
     * @param context a reference to an object wrapping application resources
     * @return 1 if checked, 2 otherwise
     */
    private static int readShowThumbsFlag(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(
                context.getString(R.string.show_trk_thumbs_key), false) ?
                1 : 2;
    }

    /**
     * Returns whether the TlBarBackToRoot flag is checked
     * @param context a reference to an object wrapping application resources
     * @return 1 if checked, 2 otherwise
     */
    private static int readTlBarFlag(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(
                context.getString(R.string.tl_bar_back_to_root_key), false) ?
                1 : 2;
    }

    /**
     * @return one of the internal constants representing the user's preference for
     * the button style of the album header
     */
    public static int getAlbumHdrBtnStyle(Context context) {
        if (cachedAlbumHdrBtnStyle == UNSET) {
            cachedAlbumHdrBtnStyle =
                    parseBtnStyle(
                            context, (int) R.string.album_hdr_btn_style_key);
        }

        return cachedAlbumHdrBtnStyle;
    }

    /**
     * @return one of the internal constants representing the user's preference for
     * the extra styling of the album header
     */
    public static int getAlbumHdrExtra(Context context) {
        if (cachedAlbumHdrExtra == UNSET) {
            cachedAlbumHdrExtra =
                    parseHdrExtra(
                            context, R.string.album_hdr_extra_key);
        }

        return cachedAlbumHdrExtra;
    }


    /**
     * @return one of the internal constants representing the user's preference for
     * the image visibility of the album header
     */
    public static int getAlbumHdrImgVis(Context context) {
        if (cachedAlbumHdrImgVis == UNSET) {
            cachedAlbumHdrImgVis =
                    parseLayoutStyle(
                            context, (int) R.string.album_hdr_img_vis_key);
        }

        return cachedAlbumHdrImgVis;
    }

    /**
     * @return a text listing the current UI settings
     */
    public static String getSettingsSummary(AppCompatActivity activity) {
        // Calling the getters fills their caches as a side effect. Grid types 2, 16 and 6 select
        // the album, folder and default keys.
        return "Media Server UI Settings\nLayoutType=" + getLayoutType(activity)
                + ", ShowTrkThumbs=" + isShowTrkThumbs(activity)
                + ", GridLayout(ALBUM)=" + hasCustomGridLayout(activity, 2)
                + ", GridLayout(FOLDER)=" + hasCustomGridLayout(activity, 16)
                + ", GridLayout(DEFAULT)=" + hasCustomGridLayout(activity, 6)
                + "\nGridLayoutShowBtns=" + isGridLayoutShowBtns(activity)
                + ", PrefixTtlWithTrkNum=" + getPrefixTtlWithTrkNum(activity)
                + ", TlBarBackToRoot=" + isTlBarBackToRoot(activity)
                + "\nListHdrImgVis=" + getListHdrImgVis(activity)
                + ", ListHdrBtnStyle=" + getListHdrBtnStyle(activity)
                + "\nListHdrDefImgSrc=" + getListHdrDefImgSrc(activity)
                + ", AlbumHdrImgVis=" + getAlbumHdrImgVis(activity)
                + "\nAlbumHdrBtnStyle=" + getAlbumHdrBtnStyle(activity)
                + ", AlbumHdrExtra=" + getAlbumHdrExtra(activity) + "\n";
    }

    /**
     * @return the selected browser tabs setting
     */
    public static String getLayoutType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(
                context.getString(R.string.browser_tabs_key),
                context.getString(R.string.browser_tabs_default));
    }

    /**
     * @return the default browser tabs setting
     */
    public static String getDefaultLayoutTypeName(Context context) {
        return context.getString(R.string.browser_tabs_default);
    }

    /**
     * @return one of the internal constants representing the user's preference for
     * the button style of the list view header
     */
    public static int getListHdrBtnStyle(Context context) {
        if (cachedListHdrBtnStyle == UNSET) {
            cachedListHdrBtnStyle =
                    parseBtnStyle(
                            context, (int) R.string.list_hdr_btn_style_key);
        }

        return cachedListHdrBtnStyle;
    }

    /**
     * @return one of the internal constants representing the user's preference for
     * the default image source of the list view header
     */
    public static int getListHdrDefImgSrc(Context context) {
        if (cachedListHdrDefImgSrc == UNSET) {
            cachedListHdrDefImgSrc = parseDefImgSrc(context);
        }

        return cachedListHdrDefImgSrc;
    }

    /**
     * @return one of the internal constants representing the user's preference for
     * the image visibility of the list view header
     */
    public static int getListHdrImgVis(Context context) {
        if (cachedListHdrImgVis == UNSET) {
            cachedListHdrImgVis =
                    parseLayoutStyle(
                            context, R.string.list_hdr_img_vis_key);
        }

        return cachedListHdrImgVis;
    }

    private static String getGridPrefValue(Context context, int viewType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String prefKey = getGridPrefKey(context, viewType);
        String value = prefs.getString(prefKey,null);

        // Only the album type falls back to a resource default. Folder and default types return
        // null when unset, so hasCustomGridLayout reports false for them.
        if (value == null && viewType == 2) {
            value = context.getString(R.string.grid_layout_album_default);
        }
        return value;
    }

    /**
     * @return album grid size, as configured by user
     */
    public static int getAlbumGridSizeSetting(Context context) {
        // This is cached in cachedAlbumGridStyle. A stored 0 equals UNSET and is re-read on every
        // call. Negative values become DEFAULT_GRID_STYLE (4).
        if (cachedAlbumGridStyle == UNSET) {
            cachedAlbumGridStyle = readIntPref(
                            context, R.string.album_grid_size_key, DEFAULT_GRID_STYLE);
            if (cachedAlbumGridStyle < 0) {
                cachedAlbumGridStyle = DEFAULT_GRID_STYLE;
            }
        }

        return cachedAlbumGridStyle;
    }

    /**
     * @return folder grid size, as configured by user
     */
    public static int getFolderGridSizeSetting(Context context) {
        if (cachedFolderGridStyle == UNSET) {
            // This is cached in cachedFolderGridStyle and falls back to DEFAULT_PREFIX_STYLE,
            // which is 4, the same as DEFAULT_GRID_STYLE. Negative stored values also become 4.
            cachedFolderGridStyle = readIntPref(
                            context, R.string.folder_grid_size_key, DEFAULT_PREFIX_STYLE);
            if (cachedFolderGridStyle < 0) {
                cachedFolderGridStyle = DEFAULT_PREFIX_STYLE;
            }
        }

        return cachedFolderGridStyle;
    }

    /**
     * @return the configured album grid style, or -1 if not set
     */
    public static int getAlbumGridStyle(Context context) {
        if (cachedAlbumGridSize == UNSET) {
            // This is cached in cachedAlbumGridSize. Since -1 differs from UNSET, an unset style
            // is cached too, while a stored 0 is re-read on each call.
            cachedAlbumGridSize = readIntPref(context, R.string.album_grid_style_key, -1);
        }

        return cachedAlbumGridSize;
    }

    /**
     * @return the configured folder grid style, or -1 if not set
     */
    public static int getFolderGridStyle(Context context) {
        if (cachedFolderGridSize == UNSET) {
            // This is cached in cachedFolderGridSize, with the same -1 and 0 handling as
            // getAlbumGridStyle.
            cachedFolderGridSize = readIntPref(context, R.string.folder_grid_style_key, -1);
        }

        return cachedFolderGridSize;
    }

    public static String getGridPrefKey(Context context, int gridType) {
        String key;
        // 2 selects the album key, 16 the folder key, and any other value the default key.
        if (gridType == 2) {
            key = context.getString(R.string.grid_layout_album_key);
        } else {
            key = gridType == 16 ?
                    context.getString(R.string.grid_layout_folder_key) :
                    context.getString(R.string.grid_layout_default_key);
        }

        return key;
    }

    private static String getNoneValue(Context context) {
        return context.getString(R.string.grid_layout_none_value);
    }
}
