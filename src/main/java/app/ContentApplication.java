/*
 * Holds process-wide state for an Android app: a static reference to the running application,
 * version and name values, a shared logger, an error log and a map of wake and Wi-Fi lock states.
 * onCreate stores the instance that getAppContext and getInstance return, so static helpers that
 * reach the context need it to have run. buildReport writes a header that buildDiagnostics extends
 * with thread, lock, error-log and network details, and getErrorReport is the static entry point
 * to both. The assertion helpers throw only when assertionsEnabled is true, which it never is
 * here, so they return null. Subclasses supply the activity name, class, product id and icon.
 */
package app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.ads.RecentItems;
import app.http.NetworkUtils2;
import app.util.Config;
import app.util.Logger2;
import app.util.Notifier;
import app.util.PurchaseManager;
import app.util.ReportUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;


public abstract class ContentApplication extends Application {
    /**
     * Counts calls to trackErrorEvent across the process; only the first two calls send an event.
     */
    private static int errorCount;
    public static ComponentName launcherComponent;
    protected static volatile Context instance;
    /**
     * Read through getErrorLog and listed line by line in buildDiagnostics; built with 15 as its
     * argument.
     */
    private static RecentItems errorLog = new RecentItems(15);
    /**
     * Maps lock name to state text; seeded in onCreate and printed by buildDiagnostics, and
     * concurrent so updates from other threads can land while a report iterates it.
     */
    public static final ConcurrentHashMap lockStates = new ConcurrentHashMap();
    protected static String version = "1";
    protected static int versionCode = 1;
    protected static String appName = "App Name";
    private static boolean debugFlag = false;
    /**
     * When true, the assertion helpers return null even if assertions are enabled.
     */
    private static boolean ignoreAsserts;
    /**
     * Replaced by setLogName and set to null by clearLogger, so getLogger may return null.
     */
    public static volatile Logger logger = null;

    /**
     * Cached after the first loadInstanceId call, so preferences are read at most once per
     * application object.
     */
    private String instanceId;

    /**
     * Created lazily and never stored, so each process start gets a new value.
     */
    private String sessionId;

    public static void clearNotification(int id) {
        Notifier.getInstance(getAppContext()).cancel(getAppContext(), id);
    }


    public static void trackErrorEvent(Application app, String errorName, String description)
    {
        try {
            // Post-increment compares the old value: calls seeing 0 and 1 send events, and the
            // third and later calls only increment.
            if (ContentApplication.errorCount++ < 2)
            {
                // A null application falls back to the running instance set in onCreate.
                if (app == null) {
                    app = ContentApplication.getInstance();
                }
                ContentApplication.sendEvent(app, "ErrorEvent", errorName, description);
            }
        } catch (Exception e) {
            // A failure while sending is logged rather than rethrown, unless assertions are
            // enabled.
            ContentApplication.assertFail();
            Logger2.logError("ContentApplication", "trackErrorEvent(): " + e.toString());
        }
    }


    /** An exception as an error event, named by its class. */
    public static void trackErrorEvent2(Exception ex) {
        // For example, new IOException("x") is tracked as name "IOException" with description
        // "java.io.IOException: x".
        trackErrorEvent(null, ex.getClass().getSimpleName(), ex.toString());
    }


    /**
     * Returns true when the ads preference is off, otherwise whether a network is available.
     */
    public static boolean isTrackingAllowed(Context context)
    {
        // isAdsEnabled defaults to true, so the network check is skipped only when the preference
        // is stored as false.
        if (!Prefs.isAdsEnabled(context)) {
            return  true;
        }
        return NetworkUtils2.isNetworkAvailable(context);
    }


    public static boolean assertionsEnabled()
    {
        return false;
    }


    public static boolean isTestBuild() {
        return false;
    }


    /**
     * Returns true when the ads preference is off, otherwise whether a non-mobile connection is up.
     */
    public static boolean isAdsAllowed(Context context)
    {
        if (!Prefs.isAdsEnabled(context))
        {
            return true;
        }
        return NetworkUtils2.isNonMobileConnected(context);
    }


    public static void sendEvent(Application app, String category, String action, String label) {
    }

    public static void sendFullEvent(Application app, String category, String action, String label, int value,
                                     String param2Key, int param2Value, String param3Key) {
    }


    public static void setUserId(String id) {
        Notifier.getInstance(ContentApplication.getAppContext()).applyUserId(ContentApplication.getAppContext(), id);
    }

    public static void setUserLevel(String id, int level) {
        Notifier.getInstance(ContentApplication.getAppContext()).applyUserLevel(ContentApplication.getInstance(), id, level);
    }


    public static Object checkAssertion(boolean flag)
    {
        // Throws only for a false flag while assertions are enabled and not ignored; otherwise
        // returns null.
        if (!flag && assertionsEnabled() && !ignoreAsserts) {
            throw new IllegalStateException("Assertion failed");
        }
        return null;
    }


    /**
     * Replaces the shared logger with one of the given name.
     * @param name
     */
    public static void setLogName(String name) {
        logger = Logger.getLogger(name);
    }

    public static Object assertFail()
    {
        if (assertionsEnabled() && !ignoreAsserts) {
            // Throws Error rather than an exception, so ordinary catch (Exception) blocks do not
            // stop it.
            throw new Error("Assertion failed");
        }
        return null;
    }

    public static Object assertFailWithCause(Exception ex)
    {
        if (assertionsEnabled() && !ignoreAsserts) {
            // The cause is logged before the throw so it is recorded even if the Error is caught.
            Logger2.logException("Assertion Failed", ex);
            throw new Error("Assertion failed", ex);
        }
        return null;
    }


    public static void clearLogger() {
        logger = null;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static String getInstanceId() {
        return ContentApplication.getInstance().loadInstanceId();
    }

    public static String getAppName() {
        return appName;
    }

    public static String getAppPackage() {
        return getInstance().getPackageName();
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static String getVersionName() {
        return version;
    }

    public static String getErrorReport(AppCompatActivity activity) {
        Application app = activity.getApplication();
        // Diagnostics need the subclass instance; any other application type gets a fixed error
        // string instead.
        if (app instanceof ContentApplication) {
            return ((ContentApplication)app).buildDiagnostics(activity);
        }
        ContentApplication.assertFail();
        return "INTERNAL ERROR 97135";
    }

    public static RecentItems getErrorLog() {
        return errorLog;
    }

    public static Logger getLogger() {
        return logger;
    }

    public StringBuilder buildReport(AppCompatActivity activity)
    {
        Locale locale = Locale.getDefault();
        // The tag joins the locale language with a fixed country, for example "en-" followed by
        // Config.COUNTRY, or "NULL" when no default locale is found.
        String country = (locale == null) ? "NULL" : locale.getLanguage() + "-" + Config.COUNTRY;

        // The header is one colon-separated line of date, locale tag, name, version code, purchase
        // state and package, then a line of instance and session ids.
        StringBuilder sb = new StringBuilder(new java.util.Date().toString())
                .append(":").append(country)
                .append(":").append(getAppName())
                .append(" v").append(getVersionCode())
                .append(":").append(PurchaseManager.describeState())
                .append(":").append(ContentApplication.getInstance().getPackageName())
                .append("\nIID=").append(loadInstanceId())
                .append(", SID=").append(getSessionId())
                .append("\n\n");
        // Returned as a builder so buildDiagnostics can keep appending.
        return sb.append(ReportUtils.describe(activity));

    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Seeding all three entries as "released." means every report lists them even before any
        // lock is taken.
        ConcurrentHashMap lockStates = ContentApplication.lockStates;
        lockStates.put("WifiLock-Upnp", "released.");
        lockStates.put("WifiLock-Playback", "released.");
        lockStates.put("WakeLock-Playback", "released.");

        if (instance != this) {
            ContentApplication.assertFail();
        }
        // Set after super.onCreate; before this, getAppContext and getInstance return null.
        instance = this;
    }

    public static ContentApplication getInstance() {
        return (ContentApplication)instance;
    }

    public abstract String getActivityName(Activity activity);

    protected abstract Class getAppClass();

    public static Class getContentClass(Application app) {
        // Throws ClassCastException if the application is not a ContentApplication.
        return ((ContentApplication) app).getAppClass();
    }


    public static String getPremiumPackage() {
        return "upnpcast.premium";
    }

    public static String getProPackage() {
        return "hificast.premium.pro";
    }

    public static String getStdPackage() {
        return "hificast.premium.std";
    }

    public abstract String getProductId();

    public abstract int getIconRes();

    public String buildDiagnostics(AppCompatActivity activity) {
        StringBuilder sb = buildReport(activity);

        // Counts every live thread and those in BLOCKED state, for example "Threads: c=12,
        // blocked=1".
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        int blockCount = 0;
        for (Thread t : threads) {
            if (t.getState() == Thread.State.BLOCKED) blockCount++;
        }
        sb.append("Threads: c=").append(threads.size()).append(", blocked=").append(blockCount).append("\n");

        // WakeLock, WifiLock states.
        Set<Map.Entry<String, String>> states = lockStates.entrySet();
        if (states.size() > 0) {
            // The separator starts empty and becomes ", " after the first entry, giving
            // "A=released., B=released." with no leading comma.
            String sep = "";
            for (Map.Entry<String, String> e : states)
            {
                sb.append(sep).append(e.getKey()).append("=").append(e.getValue());
                sep = ", ";
            }
            sb.append("\n");
        }

        // Error log
        sb.append("\nLog:\n");
        final List<String> entries = getErrorLog().snapshot();
        // Each entry is indented by two spaces; an empty log prints a placeholder line instead.
        if (entries.size() > 0)
        {
            for (String log : entries) {
                sb.append("  ").append(log).append("\n");
            }
        }
        else {
            sb.append("  No logged errors").append("\n");
        }
        sb.append("\n");

        // Network
        sb.append("\n").append("All Network Interfaces:").append("\n").append(NetworkUtils2.describeNetworkInterfaces());

        return sb.toString();
    }

    public String loadInstanceId() {
        // Checks the field, then preferences, and only then generates a random UUID, so the id
        // stays the same for as long as the preference is kept.
        if (null == instanceId) {
            SharedPreferences shares = PreferenceManager.getDefaultSharedPreferences(this);
            instanceId = shares.getString("ContentApplication.INSTANCE_ID", null);
            if (instanceId == null) {
                instanceId = UUID.randomUUID().toString();
                // apply() writes in the background; the field already holds the value, so later
                // calls do not depend on that write finishing.
                shares.edit().putString("ContentApplication.INSTANCE_ID", instanceId).apply();
            }
        }
        return instanceId;
    }

    public String getSessionId() {
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }

}
