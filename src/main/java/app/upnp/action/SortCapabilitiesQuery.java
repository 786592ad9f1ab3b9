/*
 * Runs GetSortCapabilities synchronously on the calling thread and stores the reply's SortCaps
 * text, which is cleared to empty at the start of each execute(). A failure comes back as the
 * returned ActionException. A service lacking the action also returns null, so the caller sees the
 * same result as from a device that reports no sort capabilities.
 */
package app.upnp.action;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Service;

import app.util.Logger2;

/** 
 * manage a GetSortCapabilities action and return the result.
 */
public class SortCapabilitiesQuery {
    private static final String logTag = Logger2.makeTag( SortCapabilitiesQuery.class);
    Service service;
    private ControlPoint controlPoint;
    private String sortCaps = "";

    public SortCapabilitiesQuery( Service service, ControlPoint controlPoint) {
        this.service = service;
        this.controlPoint = controlPoint;
    }

    private ActionInvocation createInvocation() {
        Service contentDirSvc = service;
        Action caps_action = contentDirSvc.getAction( "GetSortCapabilities");
        if( caps_action == null) { 
            return null;
        } else { 
            ActionInvocation invocation = new ActionInvocation( caps_action);
            return invocation;
        }
    }

    public String getSortCaps() {
        return sortCaps;
    }

    public ActionException execute() { 
        // Cleared first, so a failed or missing action leaves an empty string rather than the
        // previous answer.
        sortCaps = "";
        ActionInvocation invocation = createInvocation();
        if( invocation == null) { 
            return null;
        }
        ActionCallback callback = new ActionCallback.Default( invocation, controlPoint);
        callback.run();
        ActionException exception = invocation.getFailure();
        if( exception != null) {
            return exception;
        }

        String sort_caps_temp = (String) invocation.getOutput("SortCaps").getValue();
        // A null output becomes "", so getSortCaps() never returns null.
        sortCaps = sort_caps_temp == null ? "" : sort_caps_temp;
        return null;
    }
}
