/* Stand-in for org.fourthline.cling.protocol.sync.SendingAction: written for this app from its calls. */
package org.fourthline.cling.protocol.sync;

import java.io.StringReader;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.action.ActionArgumentValue;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpRequest;
import org.fourthline.cling.model.message.control.IncomingActionResponseMessage;
import org.fourthline.cling.model.meta.ActionArgument;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ErrorCode;
import org.fourthline.cling.protocol.SendingAsync;
import org.fourthline.cling.transport.RouterException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Calls an action with a SOAP request to the control URL, the inputs in the action's order. The
 * invocation gets the output values, or the failure: the UPnP error of a SOAP fault, or
 * ACTION_FAILED when there was no usable answer.
 */
public class SendingAction extends SendingAsync {
    public static final String SOAP_ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    protected final ActionInvocation actionInvocation;
    protected final URL controlURL;
    private IncomingActionResponseMessage outputMessage;

    public SendingAction(UpnpService upnpService, ActionInvocation actionInvocation, URL controlURL) {
        super(upnpService);
        this.actionInvocation = actionInvocation;
        this.controlURL = controlURL;
    }

    /** The response, null when none came. */
    public IncomingActionResponseMessage getOutputMessage() {
        return outputMessage;
    }

    @Override
    protected void execute() throws RouterException {
        String actionName = actionInvocation.getAction().getName();
        String serviceType = ((Service) actionInvocation.getAction().getService()).getServiceType().toString();
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
            .append("<s:Envelope xmlns:s=\"").append(SOAP_ENVELOPE_NS)
            .append("\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
            .append("<u:").append(actionName).append(" xmlns:u=\"").append(serviceType).append("\">");
        for (ActionArgument argument : actionInvocation.getAction().getInputArguments()) {
            ActionArgumentValue value = actionInvocation.getInput(argument.getName());
            String name = argument.getName();
            body.append('<').append(name).append('>').append(value == null ? "" : escape(value.toString())).append("</").append(name).append('>');
        }
        body.append("</u:").append(actionName).append("></s:Body></s:Envelope>");

        StreamRequestMessage request = new StreamRequestMessage(UpnpRequest.Method.POST, controlURL, body.toString());
        request.getHeaders().add("CONTENT-TYPE", "text/xml; charset=\"utf-8\"");
        request.getHeaders().add("SOAPACTION", "\"" + serviceType + "#" + actionName + "\"");
        if (actionInvocation.getClientInfo() != null && actionInvocation.getClientInfo().getRequestHeaders() != null)
            for (Map.Entry<String, List<String>> header : actionInvocation.getClientInfo().getRequestHeaders().entrySet())
                for (String v : header.getValue())
                    request.getHeaders().add(header.getKey(), v);

        StreamResponseMessage response = send(request);
        if (response == null) {
            actionInvocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "Connection error or no response received"));
            return;
        }
        outputMessage = new IncomingActionResponseMessage(response);
        try {
            Element content = soapBodyContent(response.getBody());
            // Cling reads a fault only from a 500 response and gives ACTION_FAILED for any other
            // failed status, while here any failed response whose body holds a Fault element gives
            // that fault.
            if (!response.getOperation().isFailed() && content != null && !"Fault".equals(content.getLocalName())) {
                readOutput(content);
            } else if (content != null && "Fault".equals(content.getLocalName())) {
                actionInvocation.setFailure(readFault(content));
            } else {
                actionInvocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED,
                    "Non-recoverable remote execution failure: " + response.getOperation().getResponseDetails()));
            }
        } catch (Exception ex) {
            actionInvocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED,
                "Error reading SOAP response: " + ex, ex));
        }
    }

    private void readOutput(Element actionResponse) throws Exception {
        for (Node child = actionResponse.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE)
                continue;
            String name = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
            // Undeclared outputs are dropped and a declared output that is absent gives no error,
            // unlike Cling's SOAP processor, which fails with ARGUMENT_VALUE_INVALID when it
            // cannot find a declared argument.
            ActionArgument argument = actionInvocation.getAction().getOutputArgument(name);
            if (argument != null)
                actionInvocation.setOutput(name, child.getTextContent());
        }
    }

    private static ActionException readFault(Element fault) {
        Element error = firstByLocalName(fault, "UPnPError");
        if (error == null)
            return new ActionException(ErrorCode.ACTION_FAILED, "SOAP fault without UPnPError: " + fault.getTextContent().trim());
        Element code = firstByLocalName(error, "errorCode");
        Element description = firstByLocalName(error, "errorDescription");
        int errorCode = code == null ? ErrorCode.ACTION_FAILED.getCode() : Integer.parseInt(code.getTextContent().trim());
        return new ActionException(errorCode, description == null ? "" : description.getTextContent().trim());
    }

    /** The first element in the SOAP body: the action response or a fault. */
    static Element soapBodyContent(String xml) throws Exception {
        if (xml == null || xml.trim().isEmpty())
            return null;
        Document document = parse(xml);
        Element body = firstByLocalName(document.getDocumentElement(), "Body");
        if (body == null)
            return null;
        for (Node child = body.getFirstChild(); child != null; child = child.getNextSibling())
            if (child.getNodeType() == Node.ELEMENT_NODE)
                return (Element) child;
        return null;
    }

    public static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
    }

    public static Element firstByLocalName(Element parent, String localName) {
        org.w3c.dom.NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
