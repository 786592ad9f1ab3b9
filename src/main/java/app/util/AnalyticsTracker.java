/*
 * Analytics facade bound to the application context under the component name "analyticsutil".
 * Every logging and property method has an empty body, so calls are accepted and dropped;
 * logScreen only builds a prefixed tag and forwards it to logEvent.
 */
package app.util;

import android.content.Context;

public class AnalyticsTracker extends AppContextBase {
    //-------------------------------------------------------------------
    // Members
    //-------------------------------------------------------------------
    public static volatile int primaryCode = 125142120;
    public static volatile String secondaryCode = "133129135131130133139137149137135139157";

    //-------------------------------------------------------------------
    // Construct / Destruct
    //-------------------------------------------------------------------
    public AnalyticsTracker(Context context) {
        // The base class keeps only the application context, so passing an Activity here does not
        // hold on to it.
        super(context, "analyticsutil");
    }

    public static AnalyticsTracker create(Context context) {
        return new AnalyticsTracker(context);
    }

    //-------------------------------------------------------------------
    // Public methods
    //-------------------------------------------------------------------
    public void logMessage(String message) {

    }

    public void logEvent (String eventTag) {

    }

    public void logEventWithParams (String eventTag, String param, String value) {

    }

    public void logScreen(String screenTag) {
        // Example: logScreen("Home") forwards "Screen_Home" to logEvent, which has an empty body.
        logEvent("Screen_" + screenTag);
    }

    public void setUserProperty(String key, String value) {

    }

    public void setCurrentScreen(String value) {

    }

    public void setTrackingParam(String key, String value) {

    }
}
