/*
 * Base for helpers that keep a context and a component name. Storing getApplicationContext()
 * instead of the passed context stops subclasses from keeping an Activity alive.
 */
package app.util;

import android.content.Context;

public abstract class AppContextBase {
    //-------------------------------------------------------------------
    // Members
    //-------------------------------------------------------------------
    private Context appContext;
    private String componentName;

    //-------------------------------------------------------------------
    // Construct / Destruct
    //-------------------------------------------------------------------
    protected AppContextBase(Context context, String componentNameIn) {
        // A null context throws NullPointerException here.
        this.appContext = context.getApplicationContext();
        this.componentName = componentNameIn;
    }

}
