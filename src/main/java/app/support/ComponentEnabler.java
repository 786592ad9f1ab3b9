/*
 * Turns an app component on or off through the PackageManager and logs the outcome at debug level,
 * or at error level on failure.
 */
package app.support;

import android.content.ComponentName;
import android.content.Context;

import androidx.work.Logger;

public abstract class ComponentEnabler {
    private static final String TAG = Logger.tagWithPrefix("PackageManagerHelper");

    public static void setComponentEnabled(Context context, Class cls, boolean enabled) {
        try {
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, cls.getName()), enabled ? 1 : 2, 1);
            Logger logger = Logger.get();
            String tag = TAG;
            StringBuilder sb = new StringBuilder();
            sb.append(cls.getName());
            sb.append(" ");
            sb.append(enabled ? "enabled" : "disabled");
            logger.debug(tag, sb.toString());
        } catch (Exception e) {
            Logger logger = Logger.get();
            String tag = TAG;
            StringBuilder sb = new StringBuilder();
            sb.append(cls.getName());
            sb.append("could not be ");
            sb.append(enabled ? "enabled" : "disabled");
            logger.error(tag, sb.toString(), e);
        }
    }
}
