/*
 * Wraps the RenderingControl volume actions on the Master channel as RetryingActionCallback
 * subclasses. SetVolumeAction converts the requested level into the integer type the service
 * declares for DesiredVolume and rejects values outside the accepted range. GetVolumeAction runs
 * GetVolume and reads CurrentVolume through the static helpers, which give a default when the
 * value is missing or of another type. Neither class sets a retry limit.
 */
package app.upnp.action;

import app.upnp2.UpnpDao;

import java.util.Map;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionArgumentValue;
import org.fourthline.cling.model.meta.ActionArgument;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.Datatype;
import org.fourthline.cling.model.types.IntegerDatatype;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytesDatatype;
import org.fourthline.cling.model.types.UnsignedIntegerOneByte;
import org.fourthline.cling.model.types.UnsignedIntegerOneByteDatatype;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytesDatatype;

import app.ContentApplication;
import app.util.Logger2;

public abstract class RenderingControlActions {
    private static final String logTag = Logger2.makeTag( RenderingControlActions.class);
    private static final boolean debugEnabled = ContentApplication.assertionsEnabled();

    public static class SetVolumeAction extends RetryingActionCallback {

        public SetVolumeAction( UnsignedIntegerFourBytes instanceId, Service service, ControlPoint controlPoint,
                int newVolume) {
            super( service, "SetVolume", controlPoint);
            getInvocation().setInput("InstanceID", instanceId);
            getInvocation().setInput("Channel", "Master");
            // DesiredVolume goes through setArgument rather than setInput(name, value), so that
            // the value's Java type matches the argument's declared datatype.
            setArgument( "DesiredVolume", newVolume);

            if( debugEnabled) {
                Logger2.debug( logTag, "SetVolume(): instanceId=" + instanceId.toString() + ", channel=Master" + ", newVolume=" + newVolume);
            }    
        }

        /**
         * Picks the value class from the argument's datatype: one-byte unsigned accepts 0..127,
         * two-byte 0..32767, four-byte any non-negative int, and a plain integer type takes the
         * int as it is. For example, 200 throws for a one-byte argument but becomes
         * UnsignedIntegerTwoBytes(200) for a two-byte one. A null argument or any other datatype
         * ends in IllegalStateException.
         */
        private Object createArgumentValue( ActionArgument argument, int value) {
            if( argument != null) {
                Datatype dt = argument.getDatatype();
                if( dt instanceof UnsignedIntegerOneByteDatatype) {
                    if( value > 127) {
                        throw new IllegalArgumentException( "OneByte Overflow");
                    }
                    else if( value < 0) {
                        throw new IllegalArgumentException( "-ve unsigned");
                    }
                    return new UnsignedIntegerOneByte( value);
                } else if( dt instanceof UnsignedIntegerTwoBytesDatatype) {
                    if( value > 32767) {
                        throw new IllegalArgumentException( "TwoByte Overflow");
                    }
                    else if( value < 0) {
                        throw new IllegalArgumentException( "-ve unsigned");
                    }
                    return new UnsignedIntegerTwoBytes( value);
                } else if( dt instanceof UnsignedIntegerFourBytesDatatype) {
                    if( value < 0) {
                        throw new IllegalArgumentException( "-ve unsigned");
                    }
                    return new UnsignedIntegerFourBytes( value);
                } else if( dt instanceof IntegerDatatype) {
                    return value;
                }
            }

            throw new IllegalStateException( "RCSA[85]");
        }

        private void setArgument( String k, int v) {
            // Uses the action field's metadata; if it declares no such input argument,
            // getInputArgument returns null and createArgumentValue throws.
            ActionArgument argument = action.getInputArgument( k);
            Object valObj = createArgumentValue( argument, v);
            ActionArgumentValue actionArgVal = new ActionArgumentValue( argument, valObj);
            getInvocation().setInput( actionArgVal);
        }
    }

    public static class GetVolumeAction extends RetryingActionCallback {

        public GetVolumeAction( UnsignedIntegerFourBytes instanceId, Service service, ControlPoint controlPoint) {
            super( service, "GetVolume", controlPoint);
            getInvocation().setInput("InstanceID", instanceId);
            getInvocation().setInput("Channel", "Master");
            // TODO: get rid of the assumption that "Master" exists! Maybe call a Method on Service or something like GetSupportedChannels?

            if( debugEnabled) {
                Logger2.debug( logTag, "GetVolume(): instanceId=" + instanceId.toString() + ", channel=Master");
            }
        }

        /**
         * returns the current volume from the action, or -1 if no value is available
         * @throws UpnpDao.UpnpDaoException */
        public int getVolume() throws UpnpDao.UpnpDaoException {
            invoke();
            // A missing CurrentVolume entry, or a value that is not a two-byte or four-byte
            // unsigned type (a one-byte value, for example), gives -1.
            Map<String,ActionArgumentValue> items = getInvocation().getOutputMap();
            ActionArgumentValue currentVolumeAAV = items.get( "CurrentVolume");
            int result = getIntValue( currentVolumeAAV, -1);
            return result;
        }
    }

    /**
     * Narrows with intValue(), so a four-byte value above Integer.MAX_VALUE, such as 3000000000,
     * becomes a negative int.
     */
    private static int getIntValue( ActionArgumentValue aav, int defaultValue) {
        Long temp = getLongValue( aav);
        if( temp == null)
            return defaultValue;
        else
            return temp.intValue();
    }

    /**
     * Only UnsignedIntegerTwoBytes and UnsignedIntegerFourBytes are unpacked; every other type,
     * including one-byte and signed integers, yields null.
     */
    private static Long getLongValue( ActionArgumentValue aav) {
        if( aav == null)
            return null;
        Object obj = aav.getValue();
        Long result;
        if( obj instanceof UnsignedIntegerTwoBytes)
            result = ((UnsignedIntegerTwoBytes) obj).getValue();
        else if( obj instanceof UnsignedIntegerFourBytes)
            result = ((UnsignedIntegerFourBytes) obj).getValue();
        else
            result = null;
        return result;
    }

}
