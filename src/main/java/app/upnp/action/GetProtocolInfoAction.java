/*
 * Calls GetProtocolInfo, which takes no inputs, and returns the Sink output as text, or an empty
 * string when the invocation has no Sink output.
 */
package app.upnp.action;

import app.upnp2.UpnpDao;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.VariableValue;
import org.fourthline.cling.model.meta.Service;

public class GetProtocolInfoAction extends RetryingActionCallback  {

    public GetProtocolInfoAction( Service service, ControlPoint controlPoint) {
        super(service, "GetProtocolInfo", controlPoint);
    }
    public String getSinkProtocolInfo() throws UpnpDao.UpnpDaoException {
        invoke();
        VariableValue value = getInvocation().getOutput("Sink");
        String output = value == null ? "" : value.toString();
        return output;
    }
}
