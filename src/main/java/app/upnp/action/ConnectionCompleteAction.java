/*
 * Prepares a ConnectionComplete action for the given Integer connection id, and running it is left
 * to the RetryingActionCallback base class.
 */
package app.upnp.action;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.Service;

public class ConnectionCompleteAction extends RetryingActionCallback {

    public ConnectionCompleteAction( Service service, ControlPoint controlPoint, Integer connectionId) {
        super(service, "ConnectionComplete", controlPoint);
        getInvocation().setInput("ConnectionID", connectionId);
    }
}
