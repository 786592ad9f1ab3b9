/*
 * Keeps static, process-wide state for one renderer device: the device, its protocol infos, a map
 * of AVT variable names to text, and four volume bounds. setDevice calls reset before storing the
 * new device, so switching devices drops the earlier device's protocol infos, variables and
 * bounds. The other setters fill in state afterwards, and describe renders all of it as text.
 * Every bound starts at -2 and returns to -2 on reset.
 */
package app.upnp5;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.StateVariable;

/**
 * State variables of the renderer device.
 */
public abstract class RendererState {

    // needed for volume contol
    private static int minVolume = -2;
    private static int maxVolume = -2;
    private static int minDbVolume = -2;
    private static int maxDbVolume = -2;

    private static Device device;
    private static List protocolInfos;
    /**
     * A ConcurrentHashMap rejects null keys and values, so putVariable with a null name or value
     * throws NullPointerException.
     */
    private static final Map avtVariables = new ConcurrentHashMap();

    public static void reset() {
        device = null;
        protocolInfos = null;
        avtVariables.clear();
        minVolume = -2;
        maxVolume = -2;
        minDbVolume = -2;
        maxDbVolume = -2;
    }

    public static String describe() {
        if (device == null) {
            return "Last UPnP Renderer: device=null";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("UPnP Renderer\n");
        sb.append("Device: ").append(UpnpUtils.describeDevice(device)).append("\n");
        sb.append("CMS: PI=");
        if (protocolInfos != null) {
            sb.append("\n");
            // Entries are added with "  " and no newline between them, so all protocol infos run
            // together on one line. The AVT loop below does the same.
            for (Object pi : protocolInfos) {
                sb.append("  ").append(pi.toString());
            }
            sb.append("\n");
        } else {
            sb.append("null").append("\n");
        }

        sb.append("AVT:\n");
        for (Iterator it = avtVariables.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            // Only putVariable and putStateVariable write this map, and both store String keys and
            // values, so these casts hold.
            sb.append("  ").append((String) entry.getKey()).append(": ").append((String) entry.getValue());
        }
        sb.append("\n");

        sb.append("RCS: minVol=").append(minVolume).append(", maxVol=").append(maxVolume);
        sb.append(", minDbVol=").append(minDbVolume).append(", maxDbVol=").append(maxDbVolume).append("\n");
        return sb.toString();
    }

    public static void putVariable(String name, String value) {
        avtVariables.put(name, value);
    }

    public static void putStateVariable(StateVariable variable) {
        if (variable == null) {
            return;
        }
        // The stored value is the whole StateVariable text, not the variable's value alone. A null
        // variable is ignored.
        avtVariables.put(variable.getName(), variable.toString());
    }

    public static void setProtocolInfos(List protocolInfos) {
        RendererState.protocolInfos = protocolInfos;
    }

    /**
     * reset must run before the assignment, because reset sets the device back to null.
     */
    public static void setDevice(Device device) {
        RendererState.reset();
        RendererState.device = device;
    }

    public static void setMaxDbVolume(int maxDbVolume) {
        RendererState.maxDbVolume = maxDbVolume;
    }

    public static void setMaxVolume(int maxVolume) {
        RendererState.maxVolume = maxVolume;
    }

    public static void setMinDbVolume(int minDbVolume) {
        RendererState.minDbVolume = minDbVolume;
    }

    public static void setMinVolume(int minVolume) {
        RendererState.minVolume = minVolume;
    }
}
