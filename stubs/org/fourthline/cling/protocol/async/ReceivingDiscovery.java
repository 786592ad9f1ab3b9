/* Stand-in for org.fourthline.cling.protocol.async.ReceivingDiscovery: written for this app from its calls. */
package org.fourthline.cling.protocol.async;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.message.UpnpHeaders;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.protocol.RetrieveRemoteDescriptors;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;

/**
 * An SSDP datagram: a NOTIFY (alive or byebye) or the answer to a search. A device not yet known
 * is described from its LOCATION; a known one has its advertisement refreshed; byebye removes it.
 * M-SEARCH requests are ignored: this side hosts no devices.
 */
public class ReceivingDiscovery implements Runnable {
    private static final Logger log = Logger.getLogger(ReceivingDiscovery.class.getName());
    private static final Pattern MAX_AGE = Pattern.compile("max-age\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    protected final UpnpService upnpService;
    protected final DatagramPacket packet;

    public ReceivingDiscovery(UpnpService upnpService, DatagramPacket packet) {
        this.upnpService = upnpService;
        this.packet = packet;
    }

    @Override
    public void run() {
        String[] lines = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8).split("\r?\n");
        String startLine = lines[0].trim();
        boolean notify = startLine.startsWith("NOTIFY");
        // An M-SEARCH ends here, where Cling passes it to ReceivingSearch, which answers for local
        // devices.
        if (!notify && !startLine.startsWith("HTTP/1."))
            return;
        UpnpHeaders headers = new UpnpHeaders();
        for (int i = 1; i < lines.length && !lines[i].trim().isEmpty(); i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0)
                headers.add(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
        }
        String usn = headers.getFirstHeader("USN");
        if (usn == null || !usn.startsWith(UDN.PREFIX))
            return;
        int end = usn.indexOf("::");
        UDN udn = UDN.valueOf(end < 0 ? usn : usn.substring(0, end));

        if (notify && "ssdp:byebye".equals(headers.getFirstHeader("NTS"))) {
            Device device = upnpService.getRegistry().getDevice(udn, true);
            if (device instanceof RemoteDevice)
                upnpService.getRegistry().removeDevice((RemoteDevice) device);
            return;
        }
        if (notify && !"ssdp:alive".equals(headers.getFirstHeader("NTS")))
            return;
        URL location;
        try {
            location = headers.getFirstHeader("LOCATION") == null ? null : new URL(headers.getFirstHeader("LOCATION"));
        } catch (MalformedURLException e) {
            log.fine("Bad LOCATION in SSDP message: " + headers.getFirstHeader("LOCATION"));
            return;
        }
        if (location == null)
            return;
        Matcher maxAge = MAX_AGE.matcher(String.valueOf(headers.getFirstHeader("CACHE-CONTROL")));
        NetworkAddressFactory factory = upnpService.getRouter().getNetworkAddressFactory();
        InetAddress localAddress = factory == null ? null : factory.getLocalAddress(packet.getAddress());
        RemoteDeviceIdentity identity = new RemoteDeviceIdentity(udn, maxAge.find() ? Integer.valueOf(maxAge.group(1)) : 1800,
            location, null, localAddress);
        if (upnpService.getRegistry().update(identity))
            return;
        // The description is read on this thread before run returns; Cling's ReceivingNotification
        // hands RetrieveRemoteDescriptors to the configuration's async protocol executor.
        try {
            // the UDN may be an embedded device's: the root's comes from the description
            new RetrieveRemoteDescriptors(upnpService, new RemoteDevice(new RemoteDeviceIdentity(null, identity.getMaxAgeSeconds(),
                location, null, localAddress))).run();
        } catch (ValidationException e) {
            log.fine("Unusable device advertisement: " + e);
        }
    }
}
