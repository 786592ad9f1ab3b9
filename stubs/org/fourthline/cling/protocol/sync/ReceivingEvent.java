/* Stand-in for org.fourthline.cling.protocol.sync.ReceivingEvent: written for this app from its calls. */
package org.fourthline.cling.protocol.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.UnsupportedDataException;
import org.fourthline.cling.model.gena.RemoteGENASubscription;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.StateVariable;
import org.fourthline.cling.model.state.StateVariableValue;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An incoming GENA NOTIFY: finds the subscription by SID, reads the propertyset into state
 * variable values and hands them with the SEQ to the subscription.
 */
public class ReceivingEvent {
    private static final Logger log = Logger.getLogger(ReceivingEvent.class.getName());

    protected final UpnpService upnpService;
    protected final StreamRequestMessage request;

    public ReceivingEvent(UpnpService upnpService, StreamRequestMessage request) {
        this.upnpService = upnpService;
        this.request = request;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public StreamResponseMessage execute() {
        String sid = request.getHeaders().getFirstHeader("SID");
        if (sid == null || !"upnp:event".equals(request.getHeaders().getFirstHeader("NT")) || !"upnp:propchange".equals(request.getHeaders().getFirstHeader("NTS")))
            return new StreamResponseMessage(UpnpResponse.PRECONDITION_FAILED, "Precondition Failed");
        // The first event may come before the SUBSCRIBE response has been read: wait a little for it.
        RemoteGENASubscription subscription = upnpService.getRegistry().getRemoteSubscription(sid);
        for (int i = 0; subscription == null && i < 20; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
            subscription = upnpService.getRegistry().getRemoteSubscription(sid);
        }
        if (subscription == null) {
            log.fine("No subscription for event SID " + sid);
            return new StreamResponseMessage(UpnpResponse.PRECONDITION_FAILED, "Precondition Failed");
        }
        List<StateVariableValue> values = new ArrayList<>();
        try {
            Element propertyset = SendingAction.parse(request.getBody()).getDocumentElement();
            NodeList properties = propertyset.getElementsByTagNameNS("*", "property");
            for (int i = 0; i < properties.getLength(); i++)
                for (Node child = properties.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    String name = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
                    StateVariable variable = subscription.getService().getStateVariable(name);
                    if (variable != null)
                        values.add(new StateVariableValue(variable, child.getTextContent()));
                }
        } catch (Exception ex) {
            subscription.invalidMessage(new UnsupportedDataException("Could not read event body: " + ex, ex));
            // Cling answers an unreadable event body with 500 Internal Server Error rather than
            // 400.
            return new StreamResponseMessage(UpnpResponse.BAD_REQUEST, "Bad Request");
        }
        String seq = request.getHeaders().getFirstHeader("SEQ");
        // Called on the request's thread; Cling's ReceivingEvent runs receive and invalidMessage
        // on the registry listener executor.
        subscription.receive(seq == null ? null : new UnsignedIntegerFourBytes(Long.parseLong(seq.trim())), values);
        return new StreamResponseMessage(UpnpResponse.OK, "OK");
    }
}
