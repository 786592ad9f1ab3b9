/*
 * Runs GetSearchCapabilities on a service synchronously and keeps the returned capability string.
 * execute() clears the previous result and runs the invocation on the calling thread, returning a
 * failure as an ActionException instead of throwing. A service without the action also returns
 * null and leaves the string empty, just like a success that reports no capabilities. The callback
 * of the latest run stays reachable through getCallback().
 */
package app.upnp.action;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Service;

import app.util.Logger2;

public class SearchCapabilitiesQuery {
    private static final String logTag = Logger2.makeTag( SearchCapabilitiesQuery.class);
    Service service;
    private ControlPoint controlPoint;
    /**
     * Null until execute() builds an invocation, then replaced on each run that gets that far.
     */
    private ActionCallback callback;
    private String searchCaps = "";

    public SearchCapabilitiesQuery( Service service, ControlPoint controlPoint) {
        this.service = service;
        this.controlPoint = controlPoint;
    }

    private ActionInvocation createInvocation() {
        Service contentDirSvc = service;
        Action caps_action = contentDirSvc.getAction( "GetSearchCapabilities");
        if( caps_action == null) { 
            return null;
        } else { 
            ActionInvocation invocation = new ActionInvocation( caps_action);
            return invocation;
        }
    }

    public ActionCallback getCallback() {
        return callback;
    }

    public String getSearchCaps() {
        return searchCaps;
    }

    public ActionException execute() { 
        searchCaps = "";
        ActionInvocation invocation = createInvocation();
        if( invocation == null) { 
            return null;
        }
        callback = new ActionCallback.Default( invocation, controlPoint);
        callback.run();
        ActionException exception = invocation.getFailure();
        if( exception != null) {
            return exception;
        }

        String search_caps_temp = (String) invocation.getOutput("SearchCaps").getValue();
        // A null SearchCaps output is stored as an empty string, so getSearchCaps() never returns
        // null.
        searchCaps = search_caps_temp == null ? "" : search_caps_temp;
        return null;
    }
}
