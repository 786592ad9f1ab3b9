/*
 * Creates and releases RenderScript contexts through static methods that share the class lock, so
 * a create and a release never run at the same time.
 */
package app.ads;

import android.content.Context;
import android.renderscript.RenderScript;

public abstract class RenderScriptHelper {


    /**
     * Create a RenderScript context.  Threadsafe.
     */
    public static synchronized RenderScript createRenderScript(Context appContext) {

        return RenderScript.create(appContext);
    }



    /**
     * Release all contexts.  Threadsafe.
     */
    public static synchronized void releaseRenderScript() {

        try {
            // Failures during release are swallowed, so callers never see an exception from it.
            RenderScript.releaseAllContexts();
        } catch (Exception e) {
            // ignored
        }
    }
}
