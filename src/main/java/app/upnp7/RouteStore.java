/*
 * Persists known playback routes in the default shared preferences as one JSON object keyed by
 * device id, each entry holding name and devicetype. It also stores an IP address per device and
 * the id of the wanted route. Readers parse the whole object on each call, and writers read,
 * change and write it back with apply, so the latest write wins. The id decides the route kind:
 * cast ids are recognised by RouteUtil, "UPNP:" ids are UPnP, and every other id counts as local.
 * Further helpers build icons, debug text and background reachability checks from the stored data.
 */
package app.upnp7;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.media.MediaRouter;

import app.ContentApplication;
import app.http.NetworkUtils2;
import app.renderer.CastRendererDevice;
import app.settings.RendererSettings;
import app.upnp5.UpnpUtils;
import app.util.Logger2;
import app.util.PrefsHelper;
import app.util.ThreadUtils;

import com.evdelin.mediarenderer.ui.settings.CastRouteSource;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class RouteStore {
    private static final String TAG = Logger2.tagFor(RouteStore.class);
    /**
     * Read once at class load; gates debug logging and the rename report.
     */
    private final static boolean DEBUG = ContentApplication.assertionsEnabled();

    /**
     * Stored through PrefsHelper in the "_routeutil_ipaddr" group keyed by device id; getIpAddress
     * reads it back and removeDevice deletes it.
     */
    public static void saveIpAddress(Context context, String deviceId, String ip) {
        PrefsHelper.saveString(context, "_routeutil_ipaddr", deviceId, ip);
    }

    public static void setWantedRoute(Context context, String routeId) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("-wanted-route-id-", routeId)
                .apply();
    }

    /**
     * Builds a fresh map from id to RouteDevice on every call. An entry lacking name or devicetype
     * throws JSONException, which loadDeviceMap turns into an empty map.
     */
    private static Map loadDevices(Context context)
            throws JSONException {
        Map devices = new HashMap();
        JSONObject json = readRoutes(context);

        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String id = (String) iterator.next();
            JSONObject obj = json.getJSONObject(id);
            String name = obj.getString("name");
            String devicetype = obj.getString("devicetype");
            devices.put(id, new RouteDevice(id, name, devicetype));
        }

        return devices;
    }

    /**
     * Returns true when the id was not stored before. apply writes to disk asynchronously, but
     * later reads in this process see the new value.
     */
    private static boolean saveDevice(Context context, RouteDevice device) throws JSONException {
        JSONObject json = readRoutes(context);
        JSONObject obj;
        boolean isNewItem;
        String deviceId = device.getDeviceId();
        if (json.has(deviceId)) {
            // update existing
            obj = json.getJSONObject(deviceId);
            isNewItem = false;
        } else {
            // insert new
            obj = new JSONObject();
            isNewItem = true;
        }
        obj.put("name", device.getDisplayName());
        obj.put("devicetype", device.getDeviceType());
        // Putting obj back is what stores a new entry; for an existing one it replaces the same
        // object.
        json.put(deviceId, obj);

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String string = json.toString();
        preferences
                .edit()
                .putString("-routeutil-routes-", string)
                .apply();

        return isNewItem;
    }

    /**
     * Removes the route entry and its saved IP through one editor, and also resets renderer
     * settings for UPnP ids. Unknown ids change nothing, and JSON errors are only printed.
     */
    public static void removeDevice(Context context, String deviceId) {
        try {
            JSONObject json = readRoutes(context);
            if (json.has(deviceId)) {
                json.remove(deviceId);
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(context);
                String string = json.toString();

                SharedPreferences.Editor editor = preferences
                        .edit()
                        .putString("-routeutil-routes-", string);

                PrefsHelper.removeFromEditor(editor, "_routeutil_ipaddr", deviceId);
                editor.apply();

                if (isUpnpId(deviceId)) {
                    // reset settings too
                    RendererSettings.resetSettings(context, deviceId);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For example, an id containing ".cast.media." gives "CAST", "UPNP:x" gives "UPNP", and
     * anything else, including null, gives "LOCAL".
     */
    public static String getRouteType(String deviceId) {
        if (isCastId(deviceId)) {
            return "CAST";
        } else if (isUpnpId(deviceId)) {
            return "UPNP";
        } else {
            return "LOCAL";
        }
    }

    /**
     * Picks a drawable by the stored device type. castOnly selects the alternate cast image for
     * types that have one, and forSelection swaps UPnP and generic renderers to the selection
     * icon. A null type makes the string switch throw NullPointerException.
     */
    public static int getDeviceIcon(RouteDevice device, boolean forSelection,
                                    boolean castOnly) {

        String devicetype = device.getDeviceType();
        switch (devicetype) {
            case "cca1":
                return castOnly ? R.drawable.ic_cast_alt : R.drawable.ic_cast;
            case "ccv1":
                return castOnly ? R.drawable.ic_cast_v1_alt : R.drawable.ic_cast_v1;
            case "ccv2":
                return castOnly ? R.drawable.ic_cast_v2_alt : R.drawable.ic_cast_v2;
            case "ccvunk":
                return R.drawable.ic_cast_video;
            case "ccunk":
                return castOnly ? R.drawable.ic_cast_alt : R.drawable.ic_cast;

            case "cchome":
                return R.drawable.ic_cast_home;
            case "cchomemini":
                return R.drawable.ic_cast_home_mini;
            case "cchomemax":
                return R.drawable.ic_cast_home_max;

            case "upnp-avtransport":
                return forSelection ? R.drawable.ic_device_selection : R.drawable.ic_upnp_renderer;

            default:
                // Unlisted types that still start with "ccunk", and devices with cast ids, fall
                // back to the plain cast icon.
                if (device.getDeviceType().startsWith("ccunk") || isCastId(device.getDeviceId())) {
                    return R.drawable.ic_cast;
                }

                return forSelection ? R.drawable.ic_device_selection : R.drawable.ic_generic_renderer;
        }
    }

    /**
     * Writes one line per stored device with its description and saved IP, and marks the wanted
     * route. Lines follow HashMap iteration order, which is not stable.
     */
    public static String describeDevices(AppCompatActivity activity) {
        StringBuilder builder = new StringBuilder();
        builder.append("Playback Devices\n");
        String wanted = getWantedRouteId(activity);
        Map routes = loadDeviceMap(activity);
        for (Object object : routes.values()) {
            RouteDevice routeDevice = (RouteDevice) object;

            builder.append(routeDevice.describe());
            builder.append(" IP=");
            builder.append(getIpAddress(activity, routeDevice.getDeviceId()));
            builder.append(" ");

            if (wanted != null && wanted.equals(
                    routeDevice.getDeviceId())) {
                builder.append(" (selected=true)");
            }
            builder.append("\n");
        }
        return builder.toString();
    }

    public static String getIpAddress(Context context, String deviceId) {
        return PrefsHelper.readString(context, "_routeutil_ipaddr", deviceId);
    }

    /**
     * A missing key yields "{}", an empty object, so no routes are stored yet; unparsable text
     * throws JSONException.
     */
    private static JSONObject readRoutes(Context context) throws JSONException {
        String text = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("-routeutil-routes-", "{}");
        return (JSONObject) (new JSONTokener(text)).nextValue();
    }

    /**
     * Wraps a router route in a CastRendererDevice, attaching the stored device when there is one.
     * For cast routes whose router name differs from the stored one, a renamed copy with the same
     * type is saved, so the stored list follows renamed devices.
     */
    public static CastRendererDevice toRouteInfo(Context context, MediaRouter.RouteInfo route) {
        Map devices = loadDeviceMap(context);
        RouteDevice device = (RouteDevice) devices.get(route.getId());
        if (device != null) {
            if (RouteUtil.isCastRoute(route.getId())) {
                // refresh the stored name of a cast route whose name changed
                String routeName = CastRouteSource.routeName(route);
                if (TextUtils.equals(routeName, device.getDisplayName()) == false) {
                    if (DEBUG) {
                        ContentApplication.setUserId("Changed CC Name to: " + routeName);
                    }
                    device = new RouteDevice(device.getDeviceId(), routeName, device.getDeviceType());
                    saveDeviceSafely(context, device);
                }
            }

            return new CastRendererDevice(route, device);

        } else {
            return new CastRendererDevice(route);
        }
    }

    /**
     * Parse errors are reported as an assertion failure and yield an empty map, so callers never
     * receive JSONException.
     */
    public static Map loadDeviceMap(Context context) {
        try {
            return loadDevices(context);
        } catch (JSONException e) {
            ContentApplication.assertFail();
            e.printStackTrace();
            return new HashMap();
        }
    }

    /**
     * Null when no route id is saved or the id is not in the stored map.
     */
    public static RouteDevice getWantedDevice(Context context) {
        String wantedId = getWantedRouteId(context);
        if (TextUtils.isEmpty(wantedId)) return null;

        Map deviceMap = loadDeviceMap(context);
        return (RouteDevice) deviceMap.get(wantedId);
    }

    /**
     * Uses the local device name both when there is no wanted device and when the wanted id is
     * local.
     */
    public static String getWantedDeviceName(Context context) {
        RouteDevice wanted = getWantedDevice(context);
        if (wanted == null || isLocalId(wanted.getDeviceId())) {
            return context.getString(R.string.local_device_name);
        } else {
            return wanted.getDisplayName();
        }
    }

    public static String getWantedRouteId(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("-wanted-route-id-", null);
    }

    public static boolean isCastId(String deviceId) {
        return RouteUtil.isCastRoute(deviceId);
    }

    /**
     * Any id that is neither cast nor UPnP counts as local, including null and unknown formats;
     * the "LOCAL:0" test only answers the common case early.
     */
    public static boolean isLocalId(String deviceId) {
        if ("LOCAL:0".equals(deviceId)) {
            return true;
        }

        if (RouteStore.isCastId(deviceId) || RouteStore.isUpnpId(deviceId)) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isKnownIcon(int i) {
        if (i == R.drawable.ic_device_selection) return true;
        if (i == R.drawable.ic_upnp_renderer) return true;
        if (i == R.drawable.ic_generic_renderer) return true;
        if (i == R.drawable.ic_cast_home_mini) return true;
        if (i == R.drawable.ic_cast_home) return true;
        if (i == R.drawable.ic_cast_home_max) return true;
        return false;
    }

    public static boolean isUpnpId(String deviceId) {
        return deviceId != null && deviceId.startsWith("UPNP:");
    }

    /**
     * With no wanted device, both this and isLocalWanted return true, so isNonLocalWanted returns
     * false.
     */
    public static boolean isCastWanted(Context context) {
        RouteDevice device = getWantedDevice(context);
        if (device == null) {
            return true;
        } else {
            return isCastId(device.getDeviceId());
        }
    }

    public static boolean isLocalWanted(Context context) {
        RouteDevice device = getWantedDevice(context);
        if (device == null) {
            return true;
        } else {
            return isLocalId(device.getDeviceId());
        }
    }

    public static boolean isNonLocalWanted(Context context) {
        return !isLocalWanted(context);
    }

    /**
     * Sends a HEAD request through NetworkUtils2 to a fixed descriptor path on the saved IP. It
     * returns "OK", "Unreachable", a missing-IP message or the exception text, and never throws.
     */
    public static String checkReachability(Context context, String deviceId) {
        try {
            String ip = getIpAddress(context, deviceId);
            if (TextUtils.isEmpty(ip)) {
                return "Unknown IP address";
            } else {
                String url = "http://" + ip + ":8008/ssdp/device-desc.xml";

                boolean ok = NetworkUtils2.resourceExists("HEAD", Uri.parse(url), 2, 2000);
                return (ok) ? "OK" : "Unreachable";
            }
        } catch (Exception ex) {
            return ex.toString();
        }
    }

    /**
     * Starts background reachability checks for cast devices in map iteration order, at most four.
     * Later cast devices are skipped with a debug log, and results are only logged.
     */
    public static void pingCastDevices(Context context) {
        try {
            Map deviceMap = loadDeviceMap(context);
            int count = 0;
            for (Object object : deviceMap.entrySet()) {
                Map.Entry entry = (Map.Entry) object;
                String id = (String) entry.getKey();
                final RouteDevice device = (RouteDevice) entry.getValue();
                if (isCastId(id)) {
                    // The comparison uses the value before the increment, so the first four cast
                    // devices are pinged; the fifth sees 4 and is skipped.
                    if (count++ < 4) {
                        final String deviceId = id;
                        ThreadUtils.executeBackground(new Runnable() {
                            @Override
                            public void run() {
                                if (DEBUG) {
                                    Logger2.info(TAG, "Pinging " + device.getDisplayName());
                                }
                                String result = checkReachability(context, deviceId);
                                if (DEBUG) {
                                    Logger2.info(TAG, "Ping result=" + result + " for " + device.getDisplayName());
                                }
                            }
                        });
                    } else {
                        if (DEBUG) {
                            Logger2.info(TAG, "Too many devices: not pinging " + device.getDisplayName());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ContentApplication.assertFailWithCause(ex);
        }
    }

    /**
     * Same scheme for UPnP devices with a limit of three, pinging the descriptor by the part of
     * the id after "UPNP:". The device list comes from the application context; the given context
     * is passed only to the ping.
     */
    public static void pingUpnpDevices(final Context context) {
        try {
            Collection set = loadDeviceMap(
                    ContentApplication.getAppContext())
                    .values();

            int count = 0;
            for (Object obj : set) {
                final RouteDevice device = (RouteDevice) obj;
                if (isUpnpId(device.getDeviceId())) {
                    // Limit 2 keeps further colons in the second part, e.g. "UPNP:a:b" gives
                    // "a:b".
                    String[] tokens = device.getDeviceId().split(":", 2);
                    if (tokens.length != 2) {
                        Logger2
                                .error(TAG,
                                        "Badly formed device id. Clearing app data might help.");
                    } else {
                        final String deviceId = tokens[1];
                        if (count++ < 3) {
                            ThreadUtils.executeBackground(new Runnable() {
                                @Override
                                public void run() {
                                    if (DEBUG) {
                                        Logger2.info(TAG, "Pinging " + device.getDisplayName());
                                    }
                                    String result = UpnpUtils.pingDescriptor(context, deviceId);
                                    if (DEBUG) {
                                        Logger2.info(TAG, "Ping result=" + result + " for " + device.getDisplayName());
                                    }
                                }
                            });
                        } else {
                            if (DEBUG) {
                                Logger2.info(TAG, "Too many devices: not pinging " + device.getDisplayName());
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ContentApplication.assertFailWithCause(ex);
        }
    }

    /**
     * Returns true for a newly added id. An update returns false, and so does a JSON error, which
     * is also reported as an assertion failure.
     */
    public static boolean saveDeviceSafely(Context context, RouteDevice device) {
        try {
            return saveDevice(context, device);

        } catch (JSONException e) {
            ContentApplication.assertFail();
            e.printStackTrace();
            return false;
        }
    }
}
