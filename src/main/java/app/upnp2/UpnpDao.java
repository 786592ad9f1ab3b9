package app.upnp2;

import android.content.Context;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.message.header.ServiceTypeHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.types.ServiceType;

import app.media.DeviceRecord;
import app.res.R;

/**
 * An entry-point for UPnP actions.
 */
public interface UpnpDao {

    /** checks if the specified device is in the list of upnp devices we've found. */
    boolean isAvailable(DeviceRecord descriptor);

    /**
     * Gets the UPnP service.
     */
    AndroidUpnpService getUpnpService();
    /**
     * These name the service type this DAO searches for and looks up on a device.
     */
    ServiceTypeHeader getServiceTypeHeader();
    ServiceType getServiceType();

    class UpnpDaoException extends Exception {
        public UpnpDaoException(String msg) {
            super(msg);
        }
    }

    /**
     * The message carries the UDN that was asked for.
     */
    class NoSuchDevice extends UpnpDaoException {
        public NoSuchDevice(String udn) {
            super("No such device: "+udn);
        }
    }

    class NoSuchService extends UpnpDaoException {
        public NoSuchService() {
            super("No such service");
        }
    }

    class ActionNotImplemented extends UpnpDaoException {
        public ActionNotImplemented(String actionName) {
            super(actionName + " action not implemented by the media server");
        }
    }

    /**
     * Wraps a Cling ActionException and takes its message.
     */
    class ActionFailure extends UpnpDaoException {
        ActionException actionException;
        public ActionFailure(ActionException ae) {
            super(ae.getMessage());
            actionException = ae;
        }

        public ActionException getActionException() {
            return actionException;
        }

        /**
         * Returns the localized "action failed" text. When a wrapped exception is present, its
         * localized message and getErrorCode() value are appended in parentheses.
         */
        public String describe(Context ctx) {
            String result = ctx.getString(R.string.upnp_action_failed);
            if(getActionException() != null) {
                result += ": " + getActionException().getLocalizedMessage() + " ("+getActionException().getErrorCode()+")";
            }

            return result;
        }
    }

    /**
     * Gets the upnp device associated with the specified descriptor.
     */
    Device getDevice(DeviceRecord descriptor) throws NoSuchDevice;
}
