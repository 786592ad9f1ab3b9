/*
 * Sends one UPnP action synchronously on the calling thread through a Cling control point, and
 * sends it again when the device answers with error code 501. invoke() loops over sendRequest(),
 * which resolves the service's control URL, builds a sending protocol from the control point and
 * runs it in place. Between attempts the invocation is replaced with a fresh copy carrying the
 * same inputs, so getInvocation() returns the most recent one. After the loop, a missing or failed
 * response becomes an exception, and a good one is returned to the caller.
 */
package app.upnp.action;

import app.ContentApplication;
import app.upnp2.UpnpDao;
import app.util.Logger2;
import app.util.ThreadUtils;

import java.net.URL;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.message.control.IncomingActionResponseMessage;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.protocol.sync.SendingAction;

/**
 * Executes on current thread and retries on error 501.
 */
abstract class RetryingActionCallback {
    private static final String TAG = Logger2.tagOf(RetryingActionCallback.class);
    private static final boolean DEBUG = ContentApplication.assertionsEnabled();

    protected final Service service;
    /**
     * Package-visible so subclasses can read the action and the invocation; invoke() reassigns
     * invocation on each retry.
     */
    Action action;
    ActionInvocation invocation;
    private ControlPoint controlPoint;
    /**
     * Total number of sends, not extra retries; with 0 the loop never runs and invoke() throws
     * with "response=null".
     */
    private int maxRetries = 2;     // 1 attempt + 1 retry

    RetryingActionCallback(Service service, String name, ControlPoint controlPoint) {
        this.service = service;
        this.action = service.getAction(name);
        this.invocation = new ActionInvocation(action);
        this.controlPoint = controlPoint;
    }

    /**
     * Builds a message from the action name and the HTTP-level status, used only when the
     * invocation carries no ActionException.
     */
    private static String errorMessage(ActionInvocation invocation, UpnpResponse response) {
        final String text;
        if(response == null) {
            text = invocation.getAction().getName() + " error: response=null";
        } else {
            text = invocation.getAction().getName() + " error: " + response.getStatusMessage() + " (" + response.getStatusCode() + ")";
        }
        return text;
    }

    /**
     * A new invocation starts with none of the previous attempt's output or failure, while keeping
     * the same action, inputs and client info (such as custom headers).
     */
    private static ActionInvocation copyInvocation(ActionInvocation invocation) {
        return new ActionInvocation(
            invocation.getAction(), invocation.getInput(), invocation.getClientInfo());
    }

    /**
     * Throws UpnpDaoException for a non-remote service or an unusable control URI, and
     * IllegalStateException when no control point was given.
     */
    private IncomingActionResponseMessage sendRequest() throws UpnpDao.UpnpDaoException {
        final Service service = invocation.getAction().getService();

        // Do a basic validation of the input values
        if (!(service instanceof RemoteService))
            throw new UpnpDao.UpnpDaoException("Service must be a RemoteService");
        if (controlPoint == null)
            throw new IllegalStateException("Callback must be executed through ControlPoint");

        // Resolve the control URL and create the sending protocol
        final RemoteService remoteService = (RemoteService)service;
        final URL controlURL;
        try {
            RemoteDevice device = (RemoteDevice) remoteService.getDevice();
            // The control URI may be relative, so it is resolved against the remote device before
            // sending; a malformed value surfaces as IllegalArgumentException.
            controlURL = device.normalizeURI(remoteService.getControlURI());
        } catch (IllegalArgumentException ex) {
            throw new UpnpDao.UpnpDaoException("bad control URL: " + remoteService.getControlURI());
        }
        final SendingAction upnpStream = controlPoint.getProtocolFactory().createSendingAction(
            invocation
            , controlURL
        );

        // Execute it
        upnpStream.run();

        // May be null when no response message was produced; invoke() treats that as a failure.
        return upnpStream.getOutputMessage();
    }

    ActionInvocation getInvocation() {
        return invocation;
    }

    /**
     * Run action synchronously, return result or throw exception on failure.
     *
     * @throws UpnpDao.UpnpDaoException on failure
     */
    public IncomingActionResponseMessage invoke() throws UpnpDao.UpnpDaoException {
        IncomingActionResponseMessage responseMsg = null;
        int i = 0;
        for(i = 0; i < maxRetries; i++) {
            responseMsg = sendRequest();
            final ActionException exception = invocation.getFailure();

            // Interesting: error 501 is normal E_ACTION_FAILED sitting inside this exception object
            // so check its code if we should retry.
            final int STATUS_NOT_IMPLEMENTED = 501;
            // Success and every failure code other than 501 end the loop at once; only 501 falls
            // through to another attempt.
            if(!(exception != null && exception.getErrorCode() == STATUS_NOT_IMPLEMENTED)) {
                break;
            }

            // retry
            Logger2.warn(TAG, "Connection error (501): i=" + i + ", " + invocation.getAction().getName());
            invocation = copyInvocation(invocation);

            // Wait before retrying
            int waitTime = (i+1) * 200;
            ThreadUtils.sleepQuietly(waitTime);
        }

        // Failure is either no message at all or a response whose status is marked failed; an
        // ActionException on the invocation takes precedence over the status text.
        if(responseMsg == null || ((UpnpResponse) responseMsg.getOperation()).isFailed()) {
            final ActionException exception = invocation.getFailure();
            if(exception != null) {
                throw new UpnpDao.ActionFailure(exception);
            }
            else {
                final UpnpResponse response = responseMsg != null ? (UpnpResponse) responseMsg.getOperation() : null;
                final String errorMessage = errorMessage(invocation, response);
                throw new UpnpDao.UpnpDaoException(errorMessage);
            }
        }

        return responseMsg;
    }

    /**
     * Counts total attempts; the default of 2 means one send plus one retry.
     */
    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }
}
