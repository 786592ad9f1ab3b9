/*
 * Prepares a PrepareForConnection request for an input connection using the given remote protocol
 * info, and reads back the three ids the device assigns.
 */
package app.upnp.action;

import app.upnp2.UpnpDao;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.VariableValue;
import org.fourthline.cling.model.meta.Service;

public class PrepareForConnectionAction extends RetryingActionCallback {

    public PrepareForConnectionAction( Service service, ControlPoint controlPoint, String remoteProtocolInfo) {
        super( service, "PrepareForConnection", controlPoint);
    
        getInvocation().setInput("RemoteProtocolInfo", remoteProtocolInfo);
        // An empty peer manager and PeerConnectionID -1 name no peer connection.
        getInvocation().setInput("PeerConnectionManager", "");
        getInvocation().setInput("PeerConnectionID", -1);        
        getInvocation().setInput("Direction", "Input");
    }

    // returns {connectionId, rcsId, avTransportId}
    public Integer[] getConnectionIds() throws UpnpDao.UpnpDaoException {
        // Runs the action, then reads each output; the array order is fixed as connection, RCS and
        // AVTransport id, and each entry is the output's value cast to Integer.
        invoke();
        VariableValue v1 = getInvocation().getOutput("ConnectionID");
        VariableValue v2 = getInvocation().getOutput("RcsID");
        VariableValue v3 = getInvocation().getOutput("AVTransportID");
        Integer[] output = {
                (Integer) v1.getValue(),
                (Integer) v2.getValue(),
                (Integer) v3.getValue()
        };
        return output;
    } 
}
