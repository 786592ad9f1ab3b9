/*
 * Builds the list of HTTP audio formats the renderer accepts and negotiates connection ids through
 * the ConnectionManager service. prepareConnection is the entry point. It loads the protocol info
 * and publishes the resulting list to RendererState. It then sends PrepareForConnection with the
 * first list entry and returns an AVTransport id and a rendering id. The protocol info comes from
 * the renderer's GetProtocolInfo, or from a built-in default string, and is extended with
 * caller-supplied lines and model-specific entries. When preparation is skipped or fails, the
 * method returns two zero ids. A successful preparation stores a connection id, which
 * sendConnectionComplete later sends back. The outcome of each attempt is written to the
 * RendererState variable "PrepareConn" for inspection.
 */
package app.upnp2;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.model.Protocol;
import org.fourthline.cling.support.model.ProtocolInfo;

import app.media.DeviceRecord;
import app.upnp.action.ConnectionCompleteAction;
import app.upnp.action.GetProtocolInfoAction;
import app.upnp.action.PrepareForConnectionAction;
import app.upnp5.RendererState;
import app.upnp5.UpnpUtils;
import app.util.Logger2;
import app.util.StringUtils;
import media.format.AudioFormats;

// Loads the renderer's ProtocolInfo entries and prepares connections through the ConnectionManager service
public class ConnectionManagerClient extends ServiceClientBase {
    private static final String TAG8 = Logger2.tagFor(ConnectionManagerClient.class);
    /**
     * Returned on every fallback path; the same array object is handed out each time, so callers
     * share it.
     */
    private static final UnsignedIntegerFourBytes[] DEFAULT_IDS = new UnsignedIntegerFourBytes[] {
        UpnpUtils.ZERO_UINT, UpnpUtils.ZERO_UINT
    };
    /**
     * Holds ProtocolInfo objects. loadProtocolInfo only adds to it and never clears it, so each
     * prepareConnection call appends to entries left by earlier calls. Iterating it from outside
     * needs synchronizing on the list itself.
     */
    private final List protocolInfos = Collections.synchronizedList(new ArrayList());
    /**
     * Stays 0 until a PrepareForConnection reply carries all three ids; sendConnectionComplete
     * sends whatever value is current.
     */
    private volatile int connectionId = 0;

    public ConnectionManagerClient(Context context, AndroidUpnpService service, DeviceRecord deviceSpec) {
        super(context, service, deviceSpec);
    }

    // First loaded entry as a string, or null if there is none
    private String getFirstProtocolInfo() {
        // This entry is the one PrepareForConnection is sent with. Extra lines are prepended
        // before filtering, so a valid extra line usually wins.
        return this.protocolInfos.size() < 1 ? null : ((ProtocolInfo) this.protocolInfos.get(0)).toString();
    }

    private String getDefaultProtocolInfo() throws UpnpDao.NoSuchDevice {
        // Devices with DLNA documents get an explicit list of audio profiles ending in the
        // wildcard; all others get only the wildcard. A content format of "*" passes the audio
        // filter in loadProtocolInfo.
        if (UpnpUtils.hasDlnaDocs(getOrFindDevice())) {
            return
                "http-get:*:audio/L16:DLNA.ORG_PN=LPCM," +
                "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3," +
                "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE," +
                "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMAFULL," +
                "http-get:*:audio/vnd.dlna.adts:DLNA.ORG_PN=AAC_ADTS," +
                "http-get:*:audio/vnd.dlna.adts:DLNA.ORG_PN=AAC_ADTS_192," +
                "http-get:*:audio/vnd.dlna.adts:DLNA.ORG_PN=AAC_ADTS_320," +
                "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO," +
                "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_192," +
                "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320," +
                "http-get:*:audio/vnd.dlna.adts:DLNA.ORG_PN=HEAAC_L2_ADTS," +
                "http-get:*:audio/vnd.dlna.adts:DLNA.ORG_PN=HEAAC_L2_ADTS_320," +
                "http-get:*:*:*";		// wildcard entry
        }
        else {
            return "http-get:*:*:*";
        }
    }

    private String getProtocolInfoOrDefault() throws UpnpDao.NoSuchDevice {
        try {
            // Any failure of the GetProtocolInfo action falls back to the default. NoSuchDevice
            // can still escape from getDefaultProtocolInfo, because it looks the device up again.
            return fetchProtocolInfo();
        }
        catch (Exception e) {
            Logger2.error(TAG8, "GetProtocolInfo failed (using default): " + e);
        }

        return getDefaultProtocolInfo();
    }

    // throws on any error
    private String fetchProtocolInfo() throws UpnpDao.UpnpDaoException {
        GetProtocolInfoAction action = new GetProtocolInfoAction(this.getServiceFor(getDescriptor()), getUpnpService().getControlPoint());
        // Five attempts are made before the action gives up and throws.
        action.setMaxRetries(5);
        String protocolInfoString = action.getSinkProtocolInfo();
        return protocolInfoString;
    }

    private void loadProtocolInfo(String sExtraProtocolLines) throws UpnpDao.NoSuchDevice {
        String sProtocolInfo = this.getProtocolInfoOrDefault();

        // Add protocolInfo if specified
        if (sExtraProtocolLines != null) {
            // Caller-supplied entries arrive one per line; blank and whitespace-only lines are
            // skipped after trimming.
            String[] splitLines = TextUtils.split(sExtraProtocolLines, "\n");
            for (String s1 : splitLines) {
                if (s1 != null) {
                    String sExtraProtocol = s1.trim();

                    if (!sExtraProtocol.isEmpty()) {
                        // complete the entry depending on how many sections it has
                        String sPipToAdd;
                        // The colon count decides how much of the four-part
                        // "protocol:network:format:info" form is missing. For example,
                        // "audio/flac" becomes "http-get:*:audio/flac:*" and "audio/flac:*"
                        // becomes "http-get:*:audio/flac:*".
                        int countColon = StringUtils.countChar(sExtraProtocol, ':');

                        switch (countColon) {
                            case 0:
                                sPipToAdd = "http-get:*:" + sExtraProtocol + ":*";      // "audio/vnd.dlna.adts:*"
                                break;

                            case 1:
                                sPipToAdd = "http-get:*:" + sExtraProtocol;             // "audio/vnd.dlna.adts"
                                break;

                            case 3:
                                sPipToAdd = sExtraProtocol;                             // assumed complete
                                break;

                            default:
                                // unexpected
                                Logger2.warn(TAG8, "Unexpected piToAdd: " + sExtraProtocol);
                                // Inside the switch, continue moves on to the next input line, so
                                // entries with 2 or 4+ colons are logged and dropped.
                                continue;
                        }

                        // extra protocol goes at the front
                        sProtocolInfo = sPipToAdd + ((StringUtils.isNullOrEmpty(sProtocolInfo) ? "" : ",") + sProtocolInfo);
                    }
                }
            }
        }

        String[] protocolInfoList = ModelUtil.fromCommaSeparatedList(sProtocolInfo);

        if (protocolInfoList != null) {
            for (String s : protocolInfoList) {
                // Each entry is parsed on its own; one that the ProtocolInfo constructor rejects
                // is logged and skipped without affecting the rest.
                try {
                    ProtocolInfo info = new ProtocolInfo(s);
                    // Only http-get entries are kept. The content format must be "*", start with
                    // "audio", or be an application/ type that AudioFormats recognises. For
                    // example, "http-get:*:video/mp4:*" and any rtsp entry are dropped.
                    if (info.getProtocol() == Protocol.HTTP_GET) {
                        String mimeType = info.getContentFormat();
                        if (mimeType != null && (mimeType.startsWith("audio") || mimeType.equals("*"))) {
                            this.protocolInfos.add(info);
                        }
                        // application mime types of known audio formats
                        else if (mimeType != null && mimeType.startsWith("application/")) {
                            AudioFormats.FileFormat format = AudioFormats.FileFormat.fromMimeString(mimeType);
                            if (format != AudioFormats.FileFormat.UNKNOWN) {
                                this.protocolInfos.add(info);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger2.error(TAG8, "UCMSD: " + e.toString());
                }
            }
        }

        // Looked up again after parsing; NoSuchDevice propagates to prepareConnection's caller.
        Device device = getOrFindDevice();

        // add special PI entries for some specific models
        if (device instanceof RemoteDevice) {
            RemoteDevice remoteDevice = (RemoteDevice) device;
            DeviceDetails deviceDetails = remoteDevice.getDetails();
            if (deviceDetails != null) {
                ManufacturerDetails manufacturerDetails = deviceDetails.getManufacturerDetails();
                ModelDetails modeDetails = deviceDetails.getModelDetails();

                String manufacturer = (manufacturerDetails == null || manufacturerDetails.getManufacturer() == null) ? "" : manufacturerDetails.getManufacturer().toUpperCase(Locale.US);
                String modelName = (modeDetails == null || modeDetails.getModelName() == null) ? "" : modeDetails.getModelName().toUpperCase(Locale.US);

                if (manufacturer.startsWith("ONKYO")) {
                    if (modelName.startsWith("TX-")) {
                        protocolInfos.add(new ProtocolInfo(Protocol.HTTP_GET, "*", "audio/mp4", "*"));
                    }
                }
                else if (manufacturer.startsWith("YAMAHA")) {
                    if (modelName.startsWith("RX-V6")) {
                        protocolInfos.add(new ProtocolInfo(Protocol.HTTP_GET, "*", "audio/flac", "*"));
                    }
                }
                else if (manufacturer.startsWith("DENON")) {
                    if (modelName.startsWith("AVR-19")) {
                        protocolInfos.add(new ProtocolInfo(Protocol.HTTP_GET, "*", "audio/ogg", "*"));
                    }
                }
            }
        }
    }

    /* Public */

    public void sendConnectionComplete() throws UpnpDao.UpnpDaoException {
        // skip if the service has no ConnectionComplete action
        if (getServiceFor(getDescriptor()).getAction("ConnectionComplete") == null) {
            return;
        }

        // If prepareConnection never obtained ids, the connection id sent is 0.
        ConnectionCompleteAction action = new ConnectionCompleteAction(getServiceFor(getDescriptor()), getUpnpService().getControlPoint(), this.connectionId);
        action.invoke();
    }

    public List getProtocolInfoList() {
        // Returns the live list, not a copy; later loads change what callers see.
        return protocolInfos;
    }

    // returns 2 elements
    public UnsignedIntegerFourBytes[] prepareConnection(Device device, String extraProtocols) throws UpnpDao.NoSuchDevice, UpnpDao.NoSuchService {
        // "PrepareConn" ends as one of several values. "NA" means the action is absent, "err1" a
        // wrong id count, "err2" no protocol entry, "f:" plus the message an exception, and
        // "cid=..." the ids received. It stays "false" when the model check returns early.
        RendererState.putVariable("PrepareConn", "false");

        // Runs before the action check, so the protocol list is loaded and published even when no
        // connection is prepared.
        loadProtocolInfo(extraProtocols);
        RendererState.setProtocolInfos(protocolInfos);

        // Try to prepare the connection ... protect from errors, return defaults
        if (getServiceFor(getDescriptor()).getAction("PrepareForConnection") == null) {
            RendererState.putVariable("PrepareConn", "NA");
            return DEFAULT_IDS;
        }

        // models containing "SC-61" keep the default IDs
        if (device != null) {
            DeviceDetails deviceDetails = device.getDetails();
            if (deviceDetails != null) {
                ModelDetails modelDetails = deviceDetails.getModelDetails();
                if (modelDetails != null) {
                    String modelName = modelDetails.getModelName();
                    if (modelName != null) {
                        if (modelName.contains("SC-61")) {
                            return DEFAULT_IDS;
                        }
                    }
                }
            }
        }
        else Logger2.error(TAG8, "NULL device: [UCMSSD:78]");

        String piFirst = getFirstProtocolInfo();

        if (piFirst != null) {
            try {
                // Set before the call so the status shows "failed" if the action runs but nothing
                // below records a more specific outcome.
                RendererState.putVariable("PrepareConn", "failed");

                PrepareForConnectionAction action = new PrepareForConnectionAction(getServiceFor(getDescriptor()), getUpnpService().getControlPoint(), piFirst);
                action.setMaxRetries(5);
                Integer[] connectionIds = action.getConnectionIds();

                // The reply order is connection id, rendering id, AVTransport id, while the
                // returned array is AVTransport id first. For example, a reply of [5, 7, 9] stores
                // connectionId 5 and returns {9, 7}.
                if (connectionIds.length != 3) {
                    RendererState.putVariable("PrepareConn", "err1");
                }
                else {
                    Integer connectionId = connectionIds[0];
                    Integer avtransportId = connectionIds[2];
                    Integer renderingId = connectionIds[1];

                    try {
                        RendererState.putVariable("PrepareConn",
                            "cid=" + ((connectionId == null) ? "null" : connectionId.toString()) + "," +
                            "aid=" + ((avtransportId == null) ? "null" : avtransportId.toString()) + "," +
                            "rid=" + ((renderingId == null) ? "null" : renderingId.toString()) + ","
                        );
                    }
                    catch (Exception e) {
                        RendererState.putVariable("PrepareConn", "oops");
                    }

                    // Only a reply with all three ids present is used. Otherwise the defaults are
                    // returned and connectionId keeps its previous value.
                    if (connectionId != null && avtransportId != null && renderingId != null) {
                        this.connectionId = connectionId;
                        UnsignedIntegerFourBytes[] ucmIds = new UnsignedIntegerFourBytes[] {
                            new UnsignedIntegerFourBytes(avtransportId),
                            new UnsignedIntegerFourBytes(renderingId)
                        };
                        return ucmIds;
                    }
                }
            }
            catch (Exception e) {
                Logger2.error(TAG8, "CM Prepare failed: " + e.toString());
                RendererState.putVariable("PrepareConn", "f:" + e.getMessage());
            }
        }
        else {
            RendererState.putVariable("PrepareConn", "err2");
        }

        // Reached when the reply has the wrong size, contains a null id, throws, or no protocol
        // entry exists.
        return DEFAULT_IDS;
    }
}
