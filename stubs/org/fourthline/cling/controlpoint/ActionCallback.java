/* Stand-in for org.fourthline.cling.controlpoint.ActionCallback: written for this app from its calls. */
package org.fourthline.cling.controlpoint;

import java.net.URL;

import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ErrorCode;
import org.fourthline.cling.protocol.sync.SendingAction;

/**
 * Calls an action of a remote service on the calling thread (run) and reports success or failure;
 * the invocation then holds the output values or the failure.
 */
public abstract class ActionCallback implements Runnable {
    protected final ActionInvocation actionInvocation;
    protected ControlPoint controlPoint;
    private StreamResponseMessage response;

    protected ActionCallback(ActionInvocation actionInvocation, ControlPoint controlPoint) {
        this.actionInvocation = actionInvocation;
        this.controlPoint = controlPoint;
    }

    protected ActionCallback(ActionInvocation actionInvocation) {
        this(actionInvocation, null);
    }

    public ActionInvocation getActionInvocation() {
        return actionInvocation;
    }

    public synchronized void setControlPoint(ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
    }

    /** The response of the last run, null when there was none. */
    public StreamResponseMessage getResponse() {
        return response;
    }

    @Override
    public void run() {
        Service service = actionInvocation.getAction().getService();
        // A local service fails at once here, unlike Cling's ActionCallback, which runs the action
        // on the local service's executor and then reports success or failure.
        if (!(service instanceof RemoteService)) {
            actionInvocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "Only remote services can be called"));
            failure(actionInvocation, null, actionInvocation.getFailure().getMessage());
            return;
        }
        if (controlPoint == null)
            throw new IllegalStateException("Callback must be executed through ControlPoint");
        RemoteService remoteService = (RemoteService) service;
        URL controlURL;
        try {
            controlURL = ((RemoteDevice) remoteService.getDevice()).normalizeURI(remoteService.getControlURI());
        } catch (IllegalArgumentException ex) {
            actionInvocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "Bad control URL: " + remoteService.getControlURI()));
            failure(actionInvocation, null, actionInvocation.getFailure().getMessage());
            return;
        }
        SendingAction protocol = controlPoint.getProtocolFactory().createSendingAction(actionInvocation, controlURL);
        protocol.run();
        response = protocol.getOutputMessage();
        if (response == null || response.getOperation().isFailed() || actionInvocation.getFailure() != null) {
            UpnpResponse operation = response == null ? null : response.getOperation();
            failure(actionInvocation, operation, createDefaultFailureMessage(actionInvocation, operation));
        } else {
            success(actionInvocation);
        }
    }

    protected String createDefaultFailureMessage(ActionInvocation invocation, UpnpResponse operation) {
        ActionException failure = invocation.getFailure();
        String message = "Error: " + (failure != null ? failure.getMessage() : "");
        if (operation != null)
            message += " (HTTP response was: " + operation.getStatusCode() + " " + operation.getStatusMessage() + ")";
        return message;
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

    /** A callback for callers that read the invocation afterwards. */
    public static class Default extends ActionCallback {
        public Default(ActionInvocation actionInvocation, ControlPoint controlPoint) {
            super(actionInvocation, controlPoint);
        }

        @Override
        public void success(ActionInvocation invocation) {
        }

        @Override
        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        }
    }
}
