/*
 * Static accessors for keep settings. The per-device boolean and mode string are stored through
 * PrefsHelper under fixed key prefixes combined with the device record's string form. A global
 * keep flag lives in the default shared preferences. getKeepModeIndex turns the stored mode string
 * into 1, 2 or 3.
 */
package app.upnp4;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import app.media.DeviceRecord;
import app.util.PrefsHelper;

public abstract class UpnpPrefs {

    public static boolean isGlobalKeepEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String keyGlobalKeepEnabled = context.getString(R.string.globalKeepEnabledKey);
        // An unset global flag counts as enabled.
        return prefs.getBoolean(keyGlobalKeepEnabled, true);
    }

    public static boolean isKeepEnabled(Context context, DeviceRecord deviceRecord) {
        // An unset per-device flag counts as disabled.
        return PrefsHelper.readBoolean(context, "usu_kpfse", deviceRecord.toString(), false);
    }

    public static void setKeepEnabled(Context context, DeviceRecord deviceRecord, boolean value) {
        PrefsHelper.saveBoolean(context, "usu_kpfse", deviceRecord.toString(), value);
    }

    public static String getKeepModeValue(Context context, DeviceRecord deviceRecord) {
        String defValue = context.getString(R.string.keepModeDefaultValue);
        // An unset mode falls back to the default mode string from resources.
        return PrefsHelper.readStringFromContext(context, "usu_kpfsofatc", deviceRecord.toString(), defValue);
    }

    public static void setKeepModeValue(Context context, DeviceRecord deviceRecord, String value) {
        PrefsHelper.saveString(context, "usu_kpfsofatc", deviceRecord.toString(), value);
    }

    public static int getKeepModeIndex(Context context, DeviceRecord deviceRecord) {
        // The default value maps to 1, the second to 2 and the third to 3. Any other string also
        // maps to 1, and so does an unset mode, since it reads back as the default value.
        String value = getKeepModeValue(context, deviceRecord);
        if (TextUtils.equals(value, context.getString(R.string.keepModeDefaultValue))) {
            return 1;
        }
        if (TextUtils.equals(value, context.getString(R.string.keepModeSecondValue))) {
            return 2;
        }
        if (TextUtils.equals(value, context.getString(R.string.keepModeThirdValue))) {
            return 3;
        }

        return 1;
    }
}
