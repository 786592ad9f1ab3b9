/*
 * Wraps the UPnP AVTransport actions as RetryingActionCallback subclasses: each constructor names
 * the service action and fills its input arguments, and the command classes also set a retry limit
 * of five. The command classes (set URI, set next URI, stop, play, pause, seek) only prepare the
 * invocation, and running it is left to the base class. Each query class has a getter that calls
 * invoke() and then turns the invocation's output map into a Cling TransportInfo, PositionInfo or
 * MediaInfo. Debug lines are written only when assertions were enabled at class load.
 */
package app.upnp.action;

import app.ContentApplication;
import app.upnp2.UpnpDao;

import java.util.Map;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionArgumentValue;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.model.MediaInfo;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.RecordMediumWriteStatus;
import org.fourthline.cling.support.model.SeekMode;
import org.fourthline.cling.support.model.StorageMedium;
import org.fourthline.cling.support.model.TransportInfo;

import app.util.Logger2;

public abstract class AvTransportActions {
    private static final String logTag = Logger2.makeTag( AvTransportActions.class);
    /**
     * Read once when the class loads, so later changes to the assertion setting do not turn these
     * debug lines on or off.
     */
    private static final boolean debugEnabled = ContentApplication.assertionsEnabled();
    
    /**
     * Sends SetAVTransportURI to replace the media of the given transport instance, passing the
     * URI and its metadata string unchanged.
     */
    public static class SetUriAction extends RetryingActionCallback {

        public SetUriAction( UnsignedIntegerFourBytes instanceId, Service service, ControlPoint controlPoint,
                                String currentURI, String currentURIMetaData) {
            super( service, "SetAVTransportURI", controlPoint);
            
            getInvocation().setInput("InstanceID", instanceId);
            getInvocation().setInput("CurrentURI", currentURI);
            getInvocation().setInput("CurrentURIMetaData", currentURIMetaData);

            if( debugEnabled) {
                Logger2.debug( logTag, "SetAVTransportURI(): instanceId=" + instanceId.toString() +
                        ", CurrentURI=" + currentURI + ", CurrentURIMetaData=" + currentURIMetaData);
            }
            // Commands set a retry limit of five; the three query classes below never call
            // setMaxRetries and keep the base class setting.
            setMaxRetries( 5);
        }
    }

    /**
     * Sends SetNextAVTransportURI to queue the URI the renderer moves to after the current one,
     * with its metadata string.
     */
    public static class SetNextUriAction extends RetryingActionCallback {

        public SetNextUriAction( UnsignedIntegerFourBytes instanceId, Service service, ControlPoint controlPoint,
                                String nextURI, String nextURIMetaData) {
            super( service, "SetNextAVTransportURI", controlPoint);
            
            getInvocation().setInput("InstanceID", instanceId);
            getInvocation().setInput("NextURI", nextURI);
            getInvocation().setInput("NextURIMetaData", nextURIMetaData);

            if( debugEnabled) {
                Logger2.debug( logTag, "SetNextAVTransportURI(): instanceId=" + instanceId.toString() +
                        ", NextURI=" + nextURI + ", NextURIMetaData=" + nextURIMetaData);
            }
            setMaxRetries( 5);
        }
    }

    public static class StopAction extends RetryingActionCallback {

        public StopAction( UnsignedIntegerFourBytes instanceId, Service service, ControlPoint controlPoint) {
            super( service, "Stop", controlPoint);

            getInvocation().setInput("InstanceID", instanceId);

            if( debugEnabled) {
                Logger2.debug( logTag, "Stop(): instanceId=" + instanceId.toString());
            }
            setMaxRetries( 5);
        }
    }

    public static class PlayAction extends RetryingActionCallback {

        public PlayAction( UnsignedIntegerFourBytes instanceId, Service service, ControlPoint controlPoint) {
            super( service, "Play", controlPoint);

            getInvocation().setInput("InstanceID", instanceId);
            // Speed is fixed at "1", so this class always requests normal speed and has no
            // parameter for another rate.
            getInvocation().setInput("Speed", "1");

            if( debugEnabled) {
                Logger2.debug( logTag, "Play(): instanceId=" + instanceId.toString());
            }
            setMaxRetries( 5);
        }
    }

    public static class PauseAction extends RetryingActionCallback {

        public PauseAction( UnsignedIntegerFourBytes instanceId, Service service, ControlPoint controlPoint) {
            super( service, "Pause", controlPoint);

            getInvocation().setInput("InstanceID", instanceId);

            if( debugEnabled) {
                Logger2.debug( logTag, "Pause(): instanceId=" + instanceId.toString());
            }
            setMaxRetries( 5);
        }
    }

    public static class SeekAction extends RetryingActionCallback {

        public SeekAction( UnsignedIntegerFourBytes instanceId, Service service, ControlPoint controlPoint, SeekMode seekMode, String target) {
            super( service, "Seek", controlPoint);

            getInvocation().setInput("InstanceID", instanceId);
            // Unit is the SeekMode constant's Java name, so SeekMode.REL_TIME sends "REL_TIME";
            // target is passed through as given, for example a time string such as 00:01:30 for
            // that mode.
            getInvocation().setInput("Unit", seekMode.name());
            getInvocation().setInput("Target", target);

            if( debugEnabled) {
                Logger2.debug( logTag, "Seek(): instanceId=" + instanceId.toString() + ", mode=" + seekMode.name() + ", target=" + target);
            }
            setMaxRetries( 5);
        }
    }

    public static class GetTransportInfoAction extends RetryingActionCallback {

        public GetTransportInfoAction( UnsignedIntegerFourBytes instanceId, Service service, ControlPoint controlPoint) {
            super( service, "GetTransportInfo", controlPoint);
            invocation.setInput("InstanceID", instanceId);
        }

        public TransportInfo getTransportInfo() throws UpnpDao.UpnpDaoException {
            // invoke() runs the action first and any UpnpDaoException it throws propagates, so the
            // output map read next holds this request's reply; each call sends a new request.
            invoke();
            Map<String, ActionArgumentValue> resultMap = getInvocation().getOutputMap();
            // TransportInfo is built from the named output arguments in the map.
            return new TransportInfo(resultMap);
        }
    }

    public static class GetPositionInfoAction extends RetryingActionCallback {

        public GetPositionInfoAction( UnsignedIntegerFourBytes instanceId, Service service, ControlPoint controlPoint) {
            super( service, "GetPositionInfo", controlPoint);
            invocation.setInput("InstanceID", instanceId);
        }

        public PositionInfo getPositionInfo() throws UpnpDao.UpnpDaoException {
            // Same order as getTransportInfo(): run the action, then build a PositionInfo from the
            // output map.
            invoke();
            Map<String, ActionArgumentValue> resultMap = getInvocation().getOutputMap();
            return new PositionInfo(resultMap);
        }
    }

    public static class GetMediaInfoAction extends RetryingActionCallback {

        public GetMediaInfoAction( UnsignedIntegerFourBytes instanceId, Service service, ControlPoint controlPoint) {
            super( service, "GetMediaInfo", controlPoint);
            invocation.setInput("InstanceID", instanceId);
        }

        public MediaInfo getMediaInfo() throws UpnpDao.UpnpDaoException {
            invoke();
            Map<String, ActionArgumentValue> resultMap = getInvocation().getOutputMap();

            // unescape "&amp;" in the returned URIs
            String currentURI = (String) resultMap.get( "CurrentURI").getValue();
            // Only the two URIs are unescaped, in one pass over each string, so "a?x=1&amp;y=2"
            // becomes "a?x=1&y=2" while "&amp;amp;" becomes "&amp;"; the metadata strings keep
            // their entities, and a null URI stays null.
            if( currentURI != null)
                currentURI = currentURI.replace( "&amp;", "&");
            String nextURI = (String) resultMap.get( "NextURI").getValue();
            if( nextURI != null)
                nextURI = nextURI.replace( "&amp;", "&");
            // Every listed output is read as get(...).getValue(), so each must be present in the
            // map; the play and record media go through valueOrVendorSpecificOf and the write
            // status through valueOrUnknownOf, which fall back to a vendor-specific or unknown
            // constant for strings they do not recognise.
            MediaInfo mediaInfo = new MediaInfo( 
                    currentURI,
                    (String) resultMap.get( "CurrentURIMetaData").getValue(),
                    nextURI,
                    (String) resultMap.get( "NextURIMetaData").getValue(),
                    (UnsignedIntegerFourBytes) resultMap.get("NrTracks").getValue(),
                    (String) resultMap.get("MediaDuration").getValue(),
                    StorageMedium.valueOrVendorSpecificOf( (String) resultMap.get("PlayMedium").getValue()),
                    StorageMedium.valueOrVendorSpecificOf( (String) resultMap.get("RecordMedium").getValue()),
                    RecordMediumWriteStatus.valueOrUnknownOf( (String) resultMap.get("WriteStatus").getValue())
            );
            return mediaInfo;
        }
    }
}
