/*
 * Static accessors for a max-items setting in the default shared preferences and for album and
 * artist favorite flags per record, stored through PrefsHelper.
 */
package app.media3;

import android.content.Context;

import app.media.DeviceRecord;
import app.util.PrefsHelper;

public abstract class PreferenceUtils {

    /**
     * Defaults to 250 when never set.
     */
    public static int getMaxItems(Context context) {
        return androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getInt("aa_maxitems", 250);
    }

    public static void setMaxItems(Context context, int maxItems) {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("aa_maxitems", maxItems).apply();
    }

    /**
     * Flags are keyed by the record's toString under a separate group name for albums and artists,
     * and read as false when absent.
     */
    public static boolean isAlbumFavorite(Context context, DeviceRecord id){
        return PrefsHelper.readBoolean(context, "mlsu_falbe", id.toString(), false);
    }

    public static void setAlbumFavorite(Context context, DeviceRecord id, boolean val) {
        PrefsHelper.saveBoolean(context, "mlsu_falbe", id.toString(), val);
    }

    public static boolean isArtistFavorite(Context context, DeviceRecord id){
        return PrefsHelper.readBoolean(context, "mlsu_farte", id.toString(), false);
    }

    public static void setArtistFavorite(Context context, DeviceRecord id, boolean val) {
        PrefsHelper.saveBoolean(context, "mlsu_farte", id.toString(), val);
    }
}
