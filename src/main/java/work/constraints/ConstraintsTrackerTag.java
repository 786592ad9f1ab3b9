/*
 * Holds a log tag for constraint tracking, built once using SessionUpdater's prefix helper.
 */
package work.constraints;

import work.SessionUpdater;

public abstract class ConstraintsTrackerTag {
    private static final String TAG = SessionUpdater.tagWithPrefix("WorkConstraintsTracker");

    public static final String getTag() {
        return TAG;
    }
}
