/*
 * Talks to a renderer's RenderingControl service for one instance id. loadVolumeRange must run
 * before setVolume, because setVolume rejects values outside minVolume..maxVolume and both start
 * at -1. Volume reads and writes go through RenderingControlActions on the service found by
 * getServiceFor, which can fall back to the last cached device. Events are parsed with
 * RenderingControlParser via the inherited subscription.
 */
package app.upnp2;

import android.content.Context;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.message.header.ServiceTypeHeader;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.meta.StateVariable;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

import app.ContentApplication;
import app.media.DeviceRecord;
import app.upnp.InstanceLastChange;
import app.upnp.RenderingControlParser;
import app.upnp.action.RenderingControlActions;
import app.upnp5.RendererState;
import app.upnp5.UpnpUtils;
import app.util.Logger2;
import app.util.ValueCallback;

/** Client for a renderer's RenderingControl service: volume range, volume get/set and events. */
public class RenderingControl extends EventSubscriber {
    private final UnsignedIntegerFourBytes instanceId;
    private static final String TAG =  Logger2.tagFor(RenderingControl.class);

    /**
     * -1 until loadVolumeRange finds a range or applies the fallback.
     */
    private int minVolume = -1;
    private volatile int maxVolume = -1;

    public RenderingControl(Context context, AndroidUpnpService upnpService,
                            DeviceRecord descriptor, UnsignedIntegerFourBytes instanceId) {
        super(context, upnpService, descriptor, instanceId);
        this.instanceId = instanceId;
    }

    /** gets a prefix for naming the service. */
    @Override
    protected String getServiceName() { return "RC"; }

    public int getVolume() throws UpnpDao.UpnpDaoException {
        // A missing GetVolume action calls assertFail and, if that returns, gives -1.
        if(getServiceFor(getDescriptor()).getAction("GetVolume") == null) {
            ContentApplication.assertFail();
            return -1;
        } else {
            return new RenderingControlActions.GetVolumeAction(instanceId, getServiceFor(getDescriptor()), upnpService.getControlPoint()).getVolume();
        }
    }

    /**
     * Any failure, including a missing device or service, is logged and turns into defaultValue.
     */
    public int getVolumeOrDefault(int defaultValue) {
        try {
            return getVolume();
        } catch(Exception e) {
            Logger2.error(TAG, "gvwe: " + e);
            return defaultValue;
        }
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    public int getMinVolume() {
        return minVolume;
    }

    public void loadVolumeRange() throws UpnpDao.NoSuchDevice, UpnpDao.NoSuchService {
        Service service = getServiceFor(getDescriptor());
        StateVariable volume = service.getStateVariable("Volume");
        if(volume != null && volume.getTypeDetails() != null && volume.getTypeDetails().getAllowedValueRange() != null) {
            // The declared allowed range is cast to int and also published to RendererState; for
            // example, a declared range of 0..30 gives minVolume 0 and maxVolume 30.
            minVolume = (int) volume.getTypeDetails().getAllowedValueRange().getMinimum();
            maxVolume = (int) volume.getTypeDetails().getAllowedValueRange().getMaximum();

            RendererState.setMinVolume(minVolume);
            RendererState.setMaxVolume(maxVolume);
        }

        // The dB range is optional; any failure reading it is ignored and leaves the volume range
        // untouched.
        try {
            StateVariable volumeDb = service.getStateVariable("VolumeDB");
            if (volumeDb != null && volumeDb.getTypeDetails() != null && volumeDb.getTypeDetails().getAllowedValueRange() != null) {
                int minDb = (int) volumeDb.getTypeDetails().getAllowedValueRange().getMinimum();
                int maxDb = (int) volumeDb.getTypeDetails().getAllowedValueRange().getMaximum();

                RendererState.setMinDbVolume(minDb);
                RendererState.setMaxDbVolume(maxDb);
            }
        } catch(Exception ignored) {}

        // Fallback values stay in this object and are not sent to RendererState; if either action
        // is missing the range stays at -1.
        if(minVolume < 0 || maxVolume < 0) {
            if (canGetVolume() && canSetVolume()) {
                // the range could not be read, but the volume actions exist, so fall back to 0..100.
                if (minVolume < 0) minVolume = 0;
                if (maxVolume < 0) maxVolume = 100;
            }
        }
    }

    /**
     * hasAction answers false on any lookup failure, so an unreachable device reads as lacking the
     * action.
     */
    public boolean canGetVolume() {
        return hasAction("GetVolume");
    }

    public boolean canSetVolume() {
        return hasAction("SetVolume");
    }

    public void setVolume(int vol) throws UpnpDao.UpnpDaoException {
        // For example, with a range of 0..30, setVolume(31) calls assertFail and sends nothing.
        if(vol < minVolume || vol > maxVolume) {
            ContentApplication.assertFail();
            return;
        }
        new RenderingControlActions.SetVolumeAction(instanceId, getServiceFor(getDescriptor()), upnpService.getControlPoint(), vol).invoke();
    }

    /**
     * Does nothing if a subscription already exists; the parser reads RenderingControl LastChange
     * events.
     */
    public synchronized void startMonitoring(ValueCallback<InstanceLastChange> listener) {
        startMonitoring(listener, new RenderingControlParser());
    }

    @Override
    public ServiceTypeHeader getServiceTypeHeader() {
        return UpnpUtils.RENDERING_CONTROL_HEADER;
    }

    @Override
    public ServiceType getServiceType() {
        return UpnpUtils.RENDERING_CONTROL_TYPE;
    }
}
