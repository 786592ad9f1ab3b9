/*
 * Runs one session with a renderer. connect gets instance ids from the connection manager, builds
 * the AVTransport and RenderingControl clients for them, loads the volume range and subscribes
 * each client to events when a monitor is given. disconnect undoes this and sends
 * connection-complete. The connection manager client is created once and reused across sessions.
 */
package app.upnp2;

import android.content.Context;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

import app.media.DeviceRecord;
import app.upnp.InstanceLastChange;
import app.util.ValueCallback;
import app.upnp5.RendererState;

public class RendererConnection extends ServiceBase {
    private AvTransportClient avTransport;
    RenderingControl renderingControl;
    private ConnectionManagerClient connectionManager;

    public RendererConnection(Context context, AndroidUpnpService upnpService, DeviceRecord descriptor) {
        super(context, upnpService, descriptor);
        connectionManager = new ConnectionManagerClient(context, upnpService, descriptor);
    }

    public void disconnect() throws UpnpDao.UpnpDaoException {
        // Each client is read into a local and its field cleared after stopping, so isConnected()
        // turns false; sendConnectionComplete runs even when nothing was connected.
        EventSubscriber avTransport = this.avTransport;
        if(avTransport != null) {
            avTransport.stopMonitoring();
            this.avTransport = null;
        }
        EventSubscriber rc = this.renderingControl;
        if(rc != null) {
            rc.stopMonitoring();
            this.renderingControl = null;
        }

        this.connectionManager.sendConnectionComplete();

    }

    public AvTransportClient getAvTransport() {
        return avTransport;
    }

    public ConnectionManagerClient getConnectionManager() {
        return connectionManager;
    }

    /**
     * Registry lookup through the connection manager client; a NoSuchDevice becomes null, which
     * connect then passes on to RendererState and prepareConnection.
     */
    public Device getDevice() {
        try {
            return connectionManager.findDevice(getDeviceInfo());
        } catch (UpnpDao.NoSuchDevice noSuchDevice) {
            return null;
        }
    }

    public RenderingControl getRenderingControl() {
        return renderingControl;
    }

    /** returns true if connected to the renderer */
    public boolean isConnected() {
        return avTransport != null;
    }

    public void connect(ValueCallback<InstanceLastChange> avTransportMonitor,
                        ValueCallback<InstanceLastChange> renderingControlStatus,
                        String protocolInfo, String connectionId) throws UpnpDao.NoSuchDevice, UpnpDao.NoSuchService {
        if(avTransport == null) {
            Device device = getDevice();
            RendererState.setDevice(device);

            // ids[0] is the AVTransport instance id and ids[1] the RenderingControl one.
            UnsignedIntegerFourBytes[] ids = connectionManager.prepareConnection(device, protocolInfo);
            AvTransportClient client = new AvTransportClient(getContext(), getService(), getDeviceInfo(), ids[0]);
            // Set before the later steps, so if one of them throws, isConnected() still reports
            // true and later connect calls do nothing.
            avTransport = client;
            client.checkSeekMode();
            if(avTransportMonitor != null) client.subscribeEvents(avTransportMonitor);
            RenderingControl rc = new RenderingControl(getContext(), getService(), getDeviceInfo(), ids[1]);
            renderingControl =  rc;
            // The range is loaded before events start; setVolume rejects values outside it.
            rc.loadVolumeRange();
            if(renderingControlStatus != null) rc.startMonitoring(renderingControlStatus);
        }
    }
}
