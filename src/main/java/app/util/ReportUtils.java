/*
 * Builds a plain-text block with the device maker and model, the Android release with its API
 * level, and the given activity's simple class name, one item per line.
 */
package app.util;

import android.app.Activity;
import android.os.Build;

/**
 * The device and screen part of a diagnostics report.
 */
public final class ReportUtils {
    private ReportUtils() {
    }

    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append("\nAndroid: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        // With a null activity, the Screen line is left out.
        if (activity != null) {
            sb.append("Screen: ").append(activity.getClass().getSimpleName()).append('\n');
        }
        return sb.toString();
    }
}
