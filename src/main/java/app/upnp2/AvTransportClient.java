/*
 * Sends AVTransport commands and queries to one renderer instance, and subscribes to its events.
 * Each command builds an action object from three things: the stored instance id, the service
 * resolved through getServiceFor(getDescriptor()), and the UPnP control point. It then invokes
 * that action or reads its result. The query methods pass renderer failures on as UpnpDao
 * exceptions. Their "Safe" variants catch every exception, log it with the caller's name and
 * return null instead. Event subscription goes through the inherited startMonitoring with an
 * AVTransport event parser.
 */
package app.upnp2;

import android.content.Context;
import android.net.Uri;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.message.header.ServiceTypeHeader;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.model.MediaInfo;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.SeekMode;
import org.fourthline.cling.support.model.TransportInfo;

import app.ContentApplication;
import app.media.DeviceRecord;
import app.upnp.AvTransportEventParser;
import app.upnp.action.AvTransportActions;
import app.upnp5.RendererState;
import app.upnp5.UpnpUtils;
import app.util.Logger2;
import app.util.ValueCallback;

// Sends commands to the AVTransport service and subscribes to its events

public class AvTransportClient extends EventSubscriber {
    private static final String TAG6 = Logger2.tagFor(AvTransportClient.class);
    private static final boolean DEBUG6 = ContentApplication.assertionsEnabled();

    /**
     * Instance id that every action built here is addressed to; it is the same value handed to the
     * superclass constructor.
     */
    private UnsignedIntegerFourBytes instanceId2;

    public AvTransportClient(Context context, AndroidUpnpService service, DeviceRecord deviceRecord, UnsignedIntegerFourBytes instanceId) {
        super(context, service, deviceRecord, instanceId);

        this.instanceId2 = instanceId;
    }

    // Throws if the device or service is not available
    private void validateSeekMode() throws UpnpDao.NoSuchDevice, UpnpDao.NoSuchService {
        // Looking up the service is what can throw NoSuchDevice or NoSuchService; on success the
        // SeekMode state variable is also recorded in RendererState as a side effect.
        RendererState.putStateVariable(getServiceFor(getDescriptor()).getStateVariable("A_ARG_TYPE_SeekMode"));
    }

    @Override
    protected String getServiceName() {
        return "AVT";
    }

    @Override
    public ServiceTypeHeader getServiceTypeHeader() {
        return UpnpUtils.AV_TRANSPORT_HEADER;
    }

    @Override
    public ServiceType getServiceType() {
        return UpnpUtils.AV_TRANSPORT_TYPE;
    }

    public MediaInfo getMediaInfo() throws UpnpDao.UpnpDaoException {
        // Uses 2 retries, fewer than the 5 used by getMediaInfoSafe.
        return fetchMediaInfo(2);
    }

    public MediaInfo fetchMediaInfo(int maxRetries) throws UpnpDao.UpnpDaoException {
        AvTransportActions.GetMediaInfoAction action = new AvTransportActions.GetMediaInfoAction(this.instanceId2, getServiceFor(getDescriptor()), upnpService.getControlPoint());
        // The retry count must be set before getMediaInfo, which runs the action.
        action.setMaxRetries(maxRetries);
        MediaInfo result = action.getMediaInfo();

        return result;
    }

    public MediaInfo getMediaInfoSafe(String caller) {
        try {
            // Every exception is swallowed here, so a null result means the request failed or the
            // action itself returned no MediaInfo.
            return fetchMediaInfo(5);
        }
        catch (Exception e) {
            Logger2.error(TAG6, "UASD: " + caller + " called getMediaInfo: " + e.toString());
        }

        return null;
    }

    public PositionInfo getPositionInfo() throws UpnpDao.UpnpDaoException {
        AvTransportActions.GetPositionInfoAction action = new AvTransportActions.GetPositionInfoAction(this.instanceId2, getServiceFor(getDescriptor()), upnpService.getControlPoint());
        PositionInfo info = action.getPositionInfo();
        return info;
    }

    public TransportInfo getTransportInfo() throws UpnpDao.UpnpDaoException {
        AvTransportActions.GetTransportInfoAction action = new AvTransportActions.GetTransportInfoAction(this.instanceId2, getServiceFor(getDescriptor()), upnpService.getControlPoint());
        TransportInfo info = action.getTransportInfo();

        // A null reply becomes an exception, so callers of getTransportInfo never receive null;
        // only getTransportInfoSafe turns failures back into null.
        if (info == null) {
            throw new UpnpDao.UpnpDaoException("Null TransportInfo returned from renderer");
        }

        // DEBUG6 follows ContentApplication.assertionsEnabled(), so these logs appear only when
        // assertions are on.
        if (DEBUG6) {
            Logger2.info(TAG6, "TransportInfo (action):");
            Logger2.info(TAG6, " getCurrentSpeed=" + info.getCurrentSpeed());
            Logger2.info(TAG6, " getTransportState=" + info.getCurrentTransportState());
            Logger2.info(TAG6, " getTransportStatus=" + info.getCurrentTransportStatus());
        }

        return info;
    }

    public TransportInfo getTransportInfoSafe(String caller) {
        try {
            return getTransportInfo();
        }
        catch (Exception e) {
            Logger2.error(TAG6, "UASD: " + caller + " called getTransportInfo: " + e.toString());
        }

        return null;
    }

    public void checkSeekMode() throws UpnpDao.NoSuchDevice, UpnpDao.NoSuchService {
        validateSeekMode();
    }

    public void pause() throws UpnpDao.UpnpDaoException {
        AvTransportActions.PauseAction action = new AvTransportActions.PauseAction(this.instanceId2, getServiceFor(getDescriptor()), upnpService.getControlPoint());
        action.invoke();
    }

    public void play() throws UpnpDao.UpnpDaoException {
        AvTransportActions.PlayAction action = new AvTransportActions.PlayAction(this.instanceId2, getServiceFor(getDescriptor()), upnpService.getControlPoint());
        action.invoke();
    }

    public void seekRelative(long millis) throws UpnpDao.UpnpDaoException {
        SeekMode seekMode = SeekMode.REL_TIME;

        // Integer division drops the sub-second part before formatting as hours:minutes:seconds,
        // e.g. 90500 ms becomes 90 s, sent as 00:01:30. REL_TIME targets that position measured
        // from the start of the current track.
        AvTransportActions.SeekAction action = new AvTransportActions.SeekAction(this.instanceId2, getServiceFor(getDescriptor()), upnpService.getControlPoint(), seekMode, ModelUtil.toTimeString(millis / 1000));
        // The failure flag is only logged when DEBUG6 is set; the method returns normally whether
        // or not the renderer reported failure.
        UpnpResponse response = (UpnpResponse) action.invoke().getOperation();
        boolean isFailed = response.isFailed();

        if (DEBUG6) { Logger2.info(TAG6, "isFailed=" + isFailed); }
    }

    public void setAvTransportUri(final Uri trackUri, final String dataJson) throws UpnpDao.UpnpDaoException {
        AvTransportActions.SetUriAction action = new AvTransportActions.SetUriAction(this.instanceId2, getServiceFor(getDescriptor()), upnpService.getControlPoint(), trackUri.toString(), dataJson);
        action.invoke();
    }

    public void setNextAvTransportUri(final Uri trackUri, final String dataJson) throws UpnpDao.UpnpDaoException {
        // A null trackUri is sent as an empty string rather than causing a NullPointerException,
        // unlike setAvTransportUri.
        AvTransportActions.SetNextUriAction action = new AvTransportActions.SetNextUriAction(this.instanceId2, getServiceFor(getDescriptor()), upnpService.getControlPoint(), (trackUri == null) ? "" : trackUri.toString(), dataJson);
        action.invoke();
    }

    public synchronized void subscribeEvents(ValueCallback callback) {
        // Synchronized on this client, so two subscribe calls never run startMonitoring at the
        // same time; each call supplies a fresh AvTransportEventParser.
        startMonitoring(callback, new AvTransportEventParser());
    }

    // Implemented with a Stop action
    public void skipToNext() throws UpnpDao.UpnpDaoException {
        // Only a Stop is invoked; the URI queued by setNextAvTransportUri is not changed here.
        AvTransportActions.StopAction action = new AvTransportActions.StopAction(this.instanceId2, getServiceFor(getDescriptor()), upnpService.getControlPoint());
        action.invoke();
    }
}
