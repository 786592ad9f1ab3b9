/*
 * Switches java.util.logging's root handler between an Android logcat handler and a FileLogHandler
 * that writes to the external "logs" directory. toggleLogging opens or closes the app's file log,
 * keeps it in the static handler field and records the new state in the logging preference.
 * applyPreference calls toggleLogging when the preference is on and no file log is open, and
 * otherwise calls configureLevels. Every release path flushes and closes the file, then calls
 * configureLevels to route logging back to logcat.
 */
package app.upnp;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.fourthline.cling.android.FixedAndroidLogHandler;
import org.seamless.util.logging.LoggingUtil;

import app.ContentApplication;
import app.ads.ToastHelper;
import app.media3.BaseApplication;
import app.util.AndroidUtils;
import app.util.Logger2;

public abstract class LogSetup {
    /**
     * Null means no app file log is open. Only toggleLogging assigns this field.
     */
    static private FileLogHandler handler;

    public static FileLogHandler getHandler() {
        return handler;
    }

    public static FileLogHandler openClingLog(Context c, String logName, Level level) throws IOException {
        // The returned handler is not stored in the static field. The caller keeps it and must
        // pass it to release.
        return openLogFile(c, logName, level, "org.fourthline.cling", false);
    }

    private static void configureLevels() {
        FixedAndroidLogHandler androidHandler = new FixedAndroidLogHandler();
        LoggingUtil.resetRootHandler(androidHandler);

        // The library logger is set to INFO when assertions are enabled and to WARNING otherwise.
        if (ContentApplication.assertionsEnabled()) {
            java.util.logging.Logger.getLogger("org.fourthline.cling").setLevel(Level.INFO);
        } else {
            java.util.logging.Logger.getLogger("org.fourthline.cling").setLevel(Level.WARNING);
        }
    }

    private static FileLogHandler openAppLog(Context c, String logName, Level level) throws IOException {
        ContentApplication.setLogName("com.fhdm");
        return openLogFile(c, logName, level, "com.fhdm", true /* append */);
    }

    public static void applyPreference(FragmentActivity a) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        boolean enabled = prefs.getBoolean(a.getString(R.string.pref_key_logging), false);
        if (enabled && handler == null) {
            toggleLogging(a);
        } else {
            configureLevels();
        }
    }

    private static FileLogHandler openLogFile(Context c, String logName, Level level, String tag, boolean append) throws IOException {
        File logDir = AndroidUtils.getExternalDir(c, "logs");
        File file = new File(logDir, logName);

        FileLogHandler handler = new FileLogHandler(file.getAbsolutePath(),
                                                    append /* append */);
        handler.open();

        // While the file log is open, the root logger's output goes to this handler and no longer
        // to the Android handler.
        LoggingUtil.resetRootHandler(handler);
        java.util.logging.Logger.getLogger(tag).setLevel(level);

        return handler;
    }

    public static void release(FileLogHandler h) throws IOException {
        releaseHandler(h);
    }

    /**
     * Clears the application logger before flushing and closing the file.
     */
    private static void clearAndRelease(FileLogHandler h) throws IOException {
        ContentApplication.clearLogger();
        releaseHandler(h);
    }

    private static void releaseHandler(FileLogHandler h) throws IOException {
        h.flush();
        h.closeFile();

        // Runs after the close, so later log records go to logcat rather than to the closed
        // handler.
        configureLevels();
    }

    public static boolean toggleLogging(FragmentActivity a) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        String key = a.getString(R.string.pref_key_logging);
        if (handler == null) {
            try {
                // The app tag is logged at FINER. Diagnostics and the build variant are written
                // first and then flushed, so they reach the file straight away.
                handler = openAppLog(a, "chromecast-log.txt", Level.FINER);
                Logger2.info("ZCU", BaseApplication.getInstance2().buildDiagnostics((AppCompatActivity) a));
                Logger2.info("ZCU", BaseApplication.getInstance2().getBuildVariant());
                handler.flush();
            } catch (Exception e) {
                ToastHelper.showText(a, "Logging error: " + e);
            }
            // The preference is written after the try block, whether or not opening the log
            // succeeded.
            prefs.edit().putBoolean(key, true).apply();
            return true;
        } else {
            try {
                clearAndRelease(handler);
                // The field is cleared only when release succeeds. If release throws, the old
                // handler stays in the field and the next toggle tries to close it again.
                handler = null;
            } catch (Exception e) {
                ToastHelper.showText(a, "Stop-logging error: " + e);
            }
            prefs.edit().putBoolean(key, false).apply();
            return false;
        }
    }
}
