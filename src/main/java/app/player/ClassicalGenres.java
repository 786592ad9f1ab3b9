/*
 * Tests genre tags against a lazily compiled, case-insensitive pattern for classical spellings,
 * and schedules a delayed restart or crash on the main thread.
 */
package app.player;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.ThreadUtils;

public abstract class ClassicalGenres {

    private static Pattern classicalPattern;

    public static synchronized boolean isClassical(String tag) {
        if (tag == null) {
            return false;
        }
        // Expensive
        if (classicalPattern == null) {
            String delimiters = "\\b";
            String goodStuff = "classi\\S|klass[iz\u00ed]\\S|klas[iy]\\S|cl.ss?ica";
            classicalPattern = Pattern.compile(delimiters + "(" + goodStuff + ")", Pattern.CASE_INSENSITIVE);
        }
        Matcher match = classicalPattern.matcher(tag);
        return match.find();
    }

    public static void postDelayedTask(int what, boolean shutdown) {
        Runnable r;
        if(shutdown)
            r = new RestartRunnable();
        else
            r = new ErrorRunnable();
        // After 5 seconds the main handler runs RestartRunnable when shutdown is true; otherwise
        // it runs ErrorRunnable, whose Error escapes on the main thread.
        ThreadUtils.getMainHandler().postDelayed(r, 5000); // 5 s
    }
}
