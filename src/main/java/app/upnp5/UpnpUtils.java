/*
 * Static helpers around a Cling AndroidUpnpService. They send SSDP searches by type header and ask
 * the app's UpnpMediaService binder for unicast descriptor refreshes. They also pull album art and
 * play position out of DIDL and PositionInfo data, name and describe devices for logs, and ping or
 * rediscover stored UPNP devices on background tasks. bindUpnpService hands back an
 * UpnpServiceConnection; when that connects, it wraps the binder in a MusicContentBrowser and
 * gives it to the listener, which waitForService polls. Release the connection with
 * unbindUpnpService. The compiled patterns and the type headers are static and shared by every
 * caller.
 */
package app.upnp5;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ContentApplication;
import app.http.NetworkUtils2;
import app.httpserver.UpnpMediaService;
import app.media.DeviceRecord;
import app.media.MediaSource;
import app.media2.DeviceEntryImpl;
import app.media2.DeviceLookup;
import app.media3.BaseApplication;
import app.media3.MediaLibraryHelper;
import app.upnp2.MusicContentBrowser;
import app.upnp2.RendererApi;
import app.upnp4.DescriptorSettings;
import app.util.Logger2;
import app.util.StringUtils;
import app.util.ThreadUtils;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.message.header.DeviceTypeHeader;
import org.fourthline.cling.model.message.header.ServiceTypeHeader;
import org.fourthline.cling.model.message.header.UDNHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.types.DLNADoc;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.model.DIDLAttribute;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.Res;

/**
 * The raw List casts on Cling's getProperties and getResources results are what need the unchecked
 * suppression.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public abstract class UpnpUtils {
    public static final String logTag = "f";

    // Read once when the class loads; it gates only the info logs, while the bind-failure error at
    // 485 is always logged.
    private static final boolean debugEnabled =
            ContentApplication.isTestBuild();

    // The search is only sent here; devices that answer show up later in the Cling registry, not
    // in a return value.
    public static void searchAll(AndroidUpnpService mUpnpService) {
        // Searches for all devices of all types.
        mUpnpService.getControlPoint().search();
    }

    public static void searchContentDirectory(AndroidUpnpService mUpnpService) {
        mUpnpService.getControlPoint().search(CONTENT_DIRECTORY_HEADER);
    }

    public static void searchAvTransport(AndroidUpnpService mUpnpService) {
        mUpnpService.getControlPoint().search(AV_TRANSPORT_HEADER);
    }

    public static void searchDevice(AndroidUpnpService service, UDNHeader udnHeader) {
        service.getControlPoint().search(udnHeader);
    }

    public static void searchMediaRenderer(AndroidUpnpService mUpnpService) {
        mUpnpService.getControlPoint().search(MEDIA_RENDERER_HEADER);
    }

    public static void searchMediaServer(AndroidUpnpService mUpnpService) {
        // Searches only for devices of the MediaServer type.
        mUpnpService.getControlPoint().search(MEDIA_SERVER_HEADER);
    }

    // Does anything only when the binder is the app's own UpnpMediaService.LocalBinder; other
    // AndroidUpnpService implementations are ignored. The descriptor URL comes from the copy
    // stored per UDN in DescriptorSettings.
    public static void refreshDescriptor(AndroidUpnpService service, String udn) {
        if(service instanceof UpnpMediaService.LocalBinder) {
            UpnpMediaService controller =
                    ((UpnpMediaService.LocalBinder)service).getService();
            String url = DescriptorSettings.getDescriptorUrl(controller.getApplicationContext(), udn);
            // With no stored URL there is nowhere to send a unicast request, so nothing is
            // discovered.
            if (StringUtils.isNullOrEmpty(url))
                return;
            controller.discoverUnicast(udn, url);
        }
    }

    // Same binder check as refreshDescriptor, but the caller supplies the URL and it is not
    // checked for null or empty.
    public static void updateDescriptor(AndroidUpnpService service, String udn, String url) {
        if(service instanceof UpnpMediaService.LocalBinder) {
            UpnpMediaService controller =
                    ((UpnpMediaService.LocalBinder)service).getService();
            controller.discoverUnicast(udn, url);
        }
    }

    // Backslashes are doubled before quotes are escaped; the other order would double the
    // backslashes just added for quotes. Example: a"b\ becomes a\"b\\.
    public static String escapeString(String x) {
        if (x == null) return null;
        x = x.replace("\\", "\\\\");
        return x.replace("\"", "\\\"");
    }

    // creates a regular expression to extract base name of the specified file
    // Basename is the first group which has beginning '+' or '-' removed
    private final static String baseNameRegex = "[+-]?([^\\.]+)(\\..*)?$";
    // Hours may have any number of digits, but minutes and seconds must have exactly two. The sign
    // is matched and dropped, and group 4 keeps the leading dot of any fraction.
    private static Pattern timePattern  = Pattern.compile("^[+-]?(\\d+):(\\d\\d):(\\d\\d)(\\..*)?");
    private static Pattern baseNamePattern  = Pattern.compile(baseNameRegex);

    /**
     * Removes preceding + or -, and removes everything from the first dot on.
     * @param filePath path to filename of the file (or just filenamer)
     * @return The base name of the specified file
     */
    public static String getBaseName(String filePath) {
        // Null gives an empty string, never null. The whole trimmed string must match, so
        // ".hidden" gives "" because at least one non-dot character must come first. Directory
        // parts are not removed: "+dir/a.mp3.bak" gives "dir/a".
        if (filePath == null) return "";
        Matcher matcherResult = baseNamePattern.matcher(filePath.trim());
        if (matcherResult.matches() && matcherResult.groupCount() >= 1) {
            return matcherResult.group(1);
        }
        return "";
    }

    public static Uri[] getAlbumArtUris(DIDLObject didlObject) {
        Uri result = null;
        String lastUri = null;
        int lastRank = -1;
        String iconUri = null;
        String altUri = null;
        int altRank = -1;
        for (DIDLObject.Property prop : (List<DIDLObject.Property>) didlObject.getProperties()) {
            if (prop.getDescriptorName().equals("albumArtURI")) {
                // A URI with no usable profileID ranks as "SM", 80 in both rankings.
                String size = "SM";
                DIDLObject.Property profileProp = prop.getAttribute("profileID");
                if (profileProp != null && profileProp.getValue() != null) {
                    String profile = ((DIDLAttribute)profileProp.getValue()).getValue();
                    if (profile != null) {
                        // The limit of 2 keeps everything after the first underscore, so
                        // "JPEG_SM_ICO" gives "SM_ICO" and "JPEG_TN" gives "TN".
                        String[] parts = profile.split("_", 2);
                        if (parts.length == 2)
                            size = parts[1];
                    }
                }
                final int rank = getAlbumArtRank(size);
                // With a strict comparison, the earlier property wins a tie. Unknown sizes still
                // rank 10, which beats the starting -1.
                if (rank > lastRank) {
                    lastUri = prop.getValue().toString();
                    lastRank = rank;
                }
                final int altRankNew = getAlternateAlbumArtRank(size);
                if (altRankNew > altRank) {
                    altUri = prop.getValue().toString();
                    altRank = altRankNew;
                }
            } else if (prop.getDescriptorName().equals("icon")) {
                iconUri = prop.getValue().toString();
            }
        }
        // An albumArtURI always beats an icon, whatever its rank; the icon counts only when no
        // albumArtURI was seen.
        if (lastUri == null) lastUri = iconUri;
        if (lastUri == null) {
            // Resources are checked in their listed order, and the first one whose content format
            // starts with "image/" is used.
            for (Res res : (List<Res>) didlObject.getResources()) {
                String type = res.getProtocolInfo() != null ? res.getProtocolInfo().getContentFormat() : null;
                if (type != null && type.startsWith("image/")) {
                    lastUri = res.getValue();
                    break;
                }
            }
        }
        if (lastUri != null)
            result = Uri.parse(lastUri);

        Uri altResult = null;
        // The alternate entry comes only from albumArtURI properties; icons and image resources
        // never fill it.
        if (altUri != null)
            altResult = Uri.parse(altUri);
        return new Uri[] { result, altResult} ;
    }

    // Primary order is TN, LRG_ICO, SM, SM_ICO, MED, LRG, then every other size at 10. Null ranks
    // 0, though getAlbumArtUris always passes a non-null size.
    private static int getAlbumArtRank(String size) {
        if (size == null)
            return 0;
        if (size.equalsIgnoreCase("TN"))
            return 100;
        else if (size.equalsIgnoreCase("LRG_ICO"))
            return 90;
        else if (size.equalsIgnoreCase("SM"))
            return 80;
        else if (size.equalsIgnoreCase("SM_ICO"))
            return 70;
        else if (size.equalsIgnoreCase("MED"))
            return 60;
        else if (size.equalsIgnoreCase("LRG"))
            return 50;
        return 10;
    }

    // Alternate order puts the larger images first: LRG, MED, SM, TN, LRG_ICO, SM_ICO, then every
    // other size at 10.
    private static int getAlternateAlbumArtRank(String size) {
        if (size == null)
            return 0;
        if (size.equalsIgnoreCase("LRG"))
            return 100;
        else if (size.equalsIgnoreCase("MED"))
            return 90;
        else if (size.equalsIgnoreCase("SM"))
            return 80;
        else if (size.equalsIgnoreCase("TN"))
            return 70;
        else if (size.equalsIgnoreCase("LRG_ICO"))
            return 60;
        else if (size.equalsIgnoreCase("SM_ICO"))
            return 50;
        return 10;
    }

    // Whatever class BaseApplication.getActivityClass reports becomes the explicit Intent target
    // in bindUpnpService.
    public static Class getUpnpServiceClass() {
        return BaseApplication.getActivityClass();
    }

    public static DeviceRecord createDeviceRecord(Device device) {
        // Records are keyed by type "UPNP" plus the UDN identifier string. The same type string is
        // what pingAllDevices and discoverDevices filter on, and this class treats a record's
        // getName() as that UDN.
        return DeviceLookup.of("UPNP", device.getIdentity().getUdn().getIdentifierString());
    }

    public static MediaSource createMediaSource(Device device) {
        DeviceRecord record = createDeviceRecord(device);
        // The display name follows getDisplayName's fallbacks, and the identifier is Cling's
        // display string for the device.
        return new DeviceEntryImpl(record, getDisplayName(device), getDeviceIdentifier(device));
    }

    public static String getDeviceIdentifier(Device device) {
        return device.getDisplayString();
    }

    // Builds a log line and accepts null. Local devices show identity, display string and details.
    // Remote devices show UDN, friendly name, manufacturer, model, display string, root flag, max
    // age and the local address the device was found on; a missing identity prints "rdi==null" in
    // place of those fields. Any other Device subclass gives only its simple class name.
    public static String describeDevice(Device device) {
        StringBuilder builder;
        if (device == null) {
            return "device==null";
        } else if (device instanceof LocalDevice) {
            final LocalDevice localDevice = (LocalDevice) device;
            builder = new StringBuilder(localDevice.getIdentity().toString());
            builder.append(" => {")
                    .append("DS=").append(localDevice.getDisplayString())
                    .append(",DD=").append(localDevice.getDetails())
                    .append("}");
        } else if (device instanceof RemoteDevice) {
            final RemoteDevice remoteDevice = (RemoteDevice) device;
            // The local address comes from the remote identity rather than from Device, which is
            // why the identity is cast here.
            final RemoteDeviceIdentity rdi = (RemoteDeviceIdentity) remoteDevice.getIdentity();
            UDN udn = null;
            if (rdi == null) {
                udn = null;
            } else {
                udn = rdi.getUdn();
            }
            final InetAddress localAddress = (rdi == null) ? null : rdi.getDiscoveredOnLocalAddress();
            final String localAddr = localAddress == null ? "null" : localAddress.getHostAddress();
            builder = new StringBuilder(udn == null ? "udn=null" : udn.toString());
            builder.append(" => {");
            final DeviceDetails dd = remoteDevice.getDetails();
            if (dd != null) {
                builder.append("FN=").append(dd.getFriendlyName());
                final ManufacturerDetails md = dd.getManufacturerDetails();
                if (md != null) {
                    builder.append(",MNFCTR=").append(md.getManufacturer());
                }
                final ModelDetails model = dd.getModelDetails();
                if (model != null) {
                    builder.append(",MODEL=").append(model.getModelName());
                }
            }
            builder.append(",DS=").append(remoteDevice.getDisplayString())
                    .append(",ROOT=").append(remoteDevice.isRoot())
                    .append(",MAX_AGE=").append((rdi == null) ? "rdi==null" : rdi.getMaxAgeSeconds())
                    .append(",LOCALIP=").append((rdi == null) ? "rdi==null" : localAddr);
            builder.append("\n}");
        } else {
            return "Unknown device type: " + device.getClass().getSimpleName();
        }
        return builder.toString();
    }

    // Tries the friendly name, then Cling's display string, then the bare UDN identifier.
    // TextUtils.isEmpty counts both null and "" as missing, so an empty friendly name falls
    // through too.
    public static String getDisplayName(Device device) {
        String name = null;
        final DeviceDetails details = device.getDetails();
        if (details != null) {
            name = details.getFriendlyName();
        }
        if (TextUtils.isEmpty(name))
            name = device.getDisplayString();
        if (TextUtils.isEmpty(name))
            name = device.getIdentity().getUdn().getIdentifierString();
        return name;
    }

    // Relative time is tried before absolute time. Example: a RelTime that does not match the time
    // pattern gives -1, then an AbsTime of "0:01:05" gives 65000. A null PositionInfo, or neither
    // time parsing, gives -1.
    public static long getPositionMillis(PositionInfo positionInfo) {
        if (positionInfo == null) return -1;
        long millis = parseTimeMillis(positionInfo.getRelTime());
        if (millis >= 0) return millis;
        millis = parseTimeMillis(positionInfo.getAbsTime());
        if (millis >= 0) return millis;
        return -1;
    }

    // Gives null rather than throwing when the binder is not the app's own, so callers must check
    // the result.
    public static UpnpMediaService getUpnpController(AndroidUpnpService service) {
        if(service != null  && service instanceof UpnpMediaService.LocalBinder) {
            UpnpMediaService controller = ((UpnpMediaService.LocalBinder)service).getService();
            return controller;
        } else {
            return null;
        }
    }

    // The record's name is used as the UDN string.
    public static boolean isDeviceInfoRegistered(AndroidUpnpService upnpService, DeviceRecord deviceInfo) {
        return isDeviceRegistered(upnpService, deviceInfo.getName());
    }

    public static boolean isDeviceRegistered(AndroidUpnpService upnpService,
                                             String udn) {
        UDN deviceIdentifier = new UDN(udn);
        // With rootOnly set to false, embedded devices that carry this UDN count as registered
        // too.
        Device device = upnpService.getRegistry().getDevice(deviceIdentifier, false);
        return device != null;
    }

    // True only when the device details list at least one DLNA document entry; missing details
    // give false.
    public static boolean hasDlnaDocs(Device device) {
        DeviceDetails deviceDetails = device.getDetails();
        if (deviceDetails == null)
            return false;
        DLNADoc[] dlnaDocs = deviceDetails.getDlnaDocs();
        return (dlnaDocs != null && dlnaDocs.length > 0);
    }

    public static Uri resolveUri(RemoteDevice device, URI uri) {
        if (uri == null)
            return null;
        try {
            // normalizeURI resolves the URI against the device's descriptor location. Any failure
            // becomes null instead of being thrown.
            return Uri.parse(device.normalizeURI(uri).toString());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Parse a time string into seconds
     */
    public static long parseTimeSeconds(String s) {
        // Integer division truncates, so 1999 ms gives 1, and an unparseable string gives 0 here
        // rather than -1.
        return parseTimeMillis(s) / 1000;
    }

    /**
     * Parse a time string into milliseconds, or -1 if it cannot be parsed
     */
    public static long parseTimeMillis(String s) {
        if (s == null)
            return -1;
        // HH:MM:SS, HH:MM:SS.frac or HH:MM:SS.num/den
        Matcher m = timePattern.matcher(s.trim());
        // The whole trimmed string must match. Example: "1:02:03.5" gives 3723 seconds, 3723000
        // ms, plus 500 from the fraction, for 3723500.
        if (m.matches() && m.groupCount() >= 3) {
            long seconds = Long.valueOf(m.group(1)) * 60 * 60;
            seconds += Long.valueOf(m.group(2)) * 60;
            seconds += Long.valueOf(m.group(3));
            long ms = seconds * 1000;
            String fraction = m.group(4);
            if (fraction != null) {
                if (fraction.contains("/")) {
                    // [.num/den]
                    String[] parts = fraction.substring(1).split("/");
                    if (parts.length == 2) {
                        ms += Long.valueOf(parts[0]) * 1000 / Long.valueOf(parts[1]);
                    }
                } else {
                    // [.frac]
                    // for example: .233
                    try {
                        // The fraction still has its dot, so ".5" parses as 0.5 and adds 500 ms. A
                        // fraction that does not parse is ignored and leaves only the whole
                        // seconds.
                        float f = Float.valueOf(fraction);
                        ms += (long) (f * 1000);
                    } catch (Exception ex) {

                    }
                }
            }
            return ms;
        }
        return -1;
    }

    // Returns a status text instead of a boolean: "Unknown descriptor URL" when no URL is stored,
    // "OK" or "Unreachable" from a HEAD check, or the text of any exception. Only null skips the
    // check; an empty stored URL is still parsed and tried.
    public static String pingDescriptor(Context context, String udn) {
        try {
            String descUrl = DescriptorSettings.getDescriptorUrl(context, udn);
            if (descUrl == null)
                return "Unknown descriptor URL";
            if (debugEnabled)
                Logger2.i(logTag, "  Pinging: " + descUrl);
            int retries = 2;
            int rerun = 2000;
            // retries and rerun are passed straight to NetworkUtils2.resourceExists, which decides
            // what they mean.
            return NetworkUtils2.resourceExists("HEAD", Uri.parse(descUrl), retries, rerun) ? "OK" : "Unreachable";
        } catch (Exception ex) {
            return ex.toString();
        }
    }

    // Asserts that it is not on the main thread, then schedules a ping task for at most three UPNP
    // sources, taken in the map's iteration order. The rest are only logged. Each result is only
    // logged, so this is diagnostic. A failure while walking the devices goes to
    // ContentApplication.assertFailWithCause.
    public static void pingAllDevices(final Context context) {
        ThreadUtils.assertNotMainThread();
        try {
            Map<String, MediaSource> devices = MediaLibraryHelper.getDevices(ContentApplication.getAppContext());
            int pingonly = 0;
            for (MediaSource source : devices.values()) {
                final DeviceRecord record = source.getRootItem();
                // Non-UPNP sources are skipped before the cap is counted, so they never use up one
                // of the three slots.
                if (!record.matchesType("UPNP"))
                    continue;
                if (pingonly < 3) {
                    pingonly ++;
                    final MediaSource source_ = source;
                    ThreadUtils.executeBackground(new Runnable() {
                        @Override
                        public void run() {
                            if (debugEnabled)
                                Logger2.i(logTag, "Pinging " + source_.getName());
                            final String resp = pingDescriptor(context, record.getName());
                            if (debugEnabled)
                                Logger2.i(logTag, "Ping result=" + resp + " for " + source_.getName());
                        }
                    });
                } else {
                    if (debugEnabled)
                        Logger2.i(logTag, "Too many devices: not pinging " + source.getName());
                }
            }
        } catch (Exception ex) {
            ContentApplication.assertFailWithCause(ex);
        }
    }

    public static void discoverAll(final AndroidUpnpService service) {
        // Loads every stored device with the application context; the main-thread assertion in
        // discoverDevices applies here as well.
        Map<String, MediaSource> devices = MediaLibraryHelper.getDevices(ContentApplication.getAppContext());
        discoverDevices(service, devices);
    }

    // Schedules one background task for each of the first twenty UPNP sources in iteration order.
    // The UPnP setting is read inside each task when it runs, not while tasks are being scheduled.
    public static void discoverDevices(final AndroidUpnpService service, Map<String, MediaSource> devices) {
        ThreadUtils.assertNotMainThread();
        try {
            int pingonly = 0;
            for (MediaSource source : devices.values()) {
                final DeviceRecord record = source.getRootItem();
                if (!record.matchesType("UPNP"))
                    continue;
                if (pingonly < 20) {
                    pingonly ++;
                    final MediaSource source_ = source;
                    ThreadUtils.executeBackground(new Runnable() {
                        @Override
                        public void run() {
                            if (debugEnabled)
                                Logger2.i(logTag, "Discovering " + source_.getName());
                            boolean isUpnpEnabled = DescriptorSettings.isUpnpEnabledForApp();
                            if (isUpnpEnabled) {
                                // Goes through refreshDescriptor, so it does nothing unless the
                                // binder is the app's own and a descriptor URL is stored for this
                                // UDN.
                                refreshDescriptor(service, record.getName());
                            } else {
                                // With UPnP disabled, only a HEAD ping is sent and its status is
                                // discarded, so no device is registered this way.
                                pingDescriptor(ContentApplication.getAppContext(), record.getName());
                            }
                        }
                    });
                } else {
                    if (debugEnabled)
                        Logger2.i(logTag, "Too many devices: not pinging " + source.getName());
                }
            }
        } catch (Exception ex) {
            ContentApplication.assertFailWithCause(ex);
        }
    }

    // Returns the connection to pass to unbindUpnpService later, or null when bindService refuses.
    // BIND_AUTO_CREATE starts the service if it is not running. The renderer arrives later through
    // onServiceConnected, not before this returns.
    public static ServiceConnection bindUpnpService(Context context, RendererApi.Listener listener) {
        final UpnpServiceConnection result = new UpnpServiceConnection(context, listener);
        final Intent sIntent = new Intent(context, UpnpUtils.getUpnpServiceClass());
        boolean bound = context.bindService(sIntent,
                result, Context.BIND_AUTO_CREATE);
        if (bound) {
            if (debugEnabled)
                Logger2.i(logTag, "Bind to Upnp service succeeded");
        } else {
            Logger2.error(logTag, "Failed to bind to android upnp service");
            return null;
        }
        return result;
    }

    public static void unbindUpnpService(Context context, ServiceConnection serviceConnection) {
        // A null connection, as returned by a failed bind, is accepted and ignored.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
    }

    // Checks once per second for a renderer and gives up after ten checks, about ten seconds,
    // blocking the calling thread all the while. A timeout returns silently, so callers must still
    // check getRenderer. An interrupt also ends the wait.
    public static void waitForService(RendererApi.Listener listener) {
        if (listener.getRenderer() != null)
            return; // OK, not waiting
        int wait=0;
        while(wait < 10) {
            try {
                Thread.sleep(1000);
                if (listener.getRenderer() != null)
                    break;
                wait++;
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
    }
    // Version-1 UPnP service types, each wrapped in a ST search header. Static initialisation
    // finishes before any static method runs, so the search methods above can use them safely.
    public static final UDAServiceType CONTENT_DIRECTORY_TYPE = new UDAServiceType("ContentDirectory", 1);
    public static final ServiceTypeHeader CONTENT_DIRECTORY_HEADER = new ServiceTypeHeader(CONTENT_DIRECTORY_TYPE);

    public static final UDAServiceType AV_TRANSPORT_TYPE = new UDAServiceType("AVTransport", 1);
    public static final ServiceTypeHeader AV_TRANSPORT_HEADER = new ServiceTypeHeader(AV_TRANSPORT_TYPE);

    public static final UDAServiceType CONNECTION_MANAGER_TYPE = new UDAServiceType("ConnectionManager", 1);
    public static final ServiceTypeHeader CONNECTION_MANAGER_HEADER = new ServiceTypeHeader(CONNECTION_MANAGER_TYPE);

    public static final UDAServiceType RENDERING_CONTROL_TYPE = new UDAServiceType("RenderingControl", 1);
    public static final ServiceTypeHeader RENDERING_CONTROL_HEADER = new ServiceTypeHeader(RENDERING_CONTROL_TYPE);

    // Version-1 device types wrapped in search headers, used by searchMediaRenderer and
    // searchMediaServer.
    public static final UDADeviceType MEDIA_RENDERER_TYPE = new UDADeviceType("MediaRenderer", 1);
    public static final DeviceTypeHeader MEDIA_RENDERER_HEADER = new DeviceTypeHeader(MEDIA_RENDERER_TYPE);

    public static final UDADeviceType MEDIA_SERVER_TYPE = new UDADeviceType("MediaServer", 1);
    public static final DeviceTypeHeader MEDIA_SERVER_HEADER = new DeviceTypeHeader(MEDIA_SERVER_TYPE);

    public static final UnsignedIntegerFourBytes ZERO_UINT = new UnsignedIntegerFourBytes(0L);

    // Bridges Android service binding to a RendererApi.Listener. The context and listener are
    // passed to each new MusicContentBrowser. The onServiceConnected cast assumes the bound binder
    // implements AndroidUpnpService.
    public static class UpnpServiceConnection implements ServiceConnection {
        public Context context;
        public RendererApi.Listener listener;
        public UpnpServiceConnection(Context context, RendererApi.Listener listener) {
            this.context = context;
            this.listener = listener;
        }
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // A new browser is built on every connect, so a reconnect after the service restarts
            // replaces the earlier one.
            final MusicContentBrowser brw = new MusicContentBrowser(context, (AndroidUpnpService) service);
            listener.setRenderer(brw);
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The listener is cleared before its renderer is set to null. Once the renderer is
            // null, a later waitForService waits again until the service reconnects.
            listener.clear();
            listener.setRenderer(null);
        }
    }
}
