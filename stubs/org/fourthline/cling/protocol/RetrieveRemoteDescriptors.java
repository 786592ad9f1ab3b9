/* Stand-in for org.fourthline.cling.protocol.RetrieveRemoteDescriptors: written for this app from its calls. */
package org.fourthline.cling.protocol;

import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.binding.xml.DeviceDescriptorBinder;
import org.fourthline.cling.binding.xml.ServiceDescriptorBinder;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpRequest;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.transport.RouterException;

/**
 * Reads a device's description from its descriptor URL, then the SCPD of each of its services (only
 * those of the configuration's exclusive types when it names any), and adds the device to the
 * registry. The same URL is not retrieved twice at a time.
 */
public class RetrieveRemoteDescriptors implements Runnable {
    private static final Logger log = Logger.getLogger(RetrieveRemoteDescriptors.class.getName());
    private static final Set<URL> activeRetrievals = Collections.synchronizedSet(new HashSet<URL>());
    private static volatile boolean logDescriptors;

    protected final UpnpService upnpService;
    protected final RemoteDevice rd;

    public RetrieveRemoteDescriptors(UpnpService upnpService, RemoteDevice rd) {
        this.upnpService = upnpService;
        this.rd = rd;
    }

    /** While on, the descriptors read are written to the log (for the diagnostics log). */
    public static void setLogDescriptors(boolean on) {
        logDescriptors = on;
    }

    @Override
    public void run() {
        URL descriptorURL = rd.getIdentity().getDescriptorURL();
        // Only the URL set is checked; Cling's run also returns early when the registry already
        // holds a device with this UDN.
        if (descriptorURL == null || !activeRetrievals.add(descriptorURL))
            return;
        try {
            String xml = retrieve(descriptorURL);
            if (xml == null)
                return;
            RemoteDevice device;
            try {
                // No registry notifyDiscoveryStart is made once the device part is read, as Cling
                // does, so a failure is reported with no start before it; Cling also takes the
                // binders from the configuration rather than new ones.
                device = new DeviceDescriptorBinder().describe(rd, xml);
                for (RemoteDevice d : device.findDevices())
                    for (RemoteService service : d.getServices())
                        if (isExclusive(service.getServiceType()))
                            describeService(device, service);
            } catch (Exception ex) {
                log.warning("Could not describe device " + descriptorURL + ": " + ex);
                upnpService.getRegistry().notifyDiscoveryFailure(rd, ex);
                return;
            }
            upnpService.getRegistry().addDevice(device);
        } catch (RouterException ex) {
            log.warning("Could not retrieve descriptors of " + descriptorURL + ": " + ex);
        } finally {
            activeRetrievals.remove(descriptorURL);
        }
    }

    private boolean isExclusive(ServiceType type) {
        ServiceType[] exclusive = upnpService.getConfiguration().getExclusiveServiceTypes();
        if (exclusive == null || exclusive.length == 0)
            return true;
        for (ServiceType t : exclusive)
            if (type != null && type.implementsVersion(t))
                return true;
        return false;
    }

    private void describeService(RemoteDevice device, RemoteService service) throws Exception {
        String xml = retrieve(device.normalizeURI(service.getDescriptorURI()));
        if (xml == null)
            throw new RouterException("No service description for " + service.getServiceType());
        new ServiceDescriptorBinder().describe(service, xml);
    }

    /** GETs a descriptor; null (logged) when it could not be had. */
    private String retrieve(URL url) throws RouterException {
        StreamResponseMessage response = upnpService.getRouter().send(new StreamRequestMessage(UpnpRequest.Method.GET, url, null));
        if (response == null || response.getOperation().isFailed() || !response.hasBody()) {
            log.warning("Could not retrieve " + url + ": " + (response == null ? "no response" : response.getOperation()));
            return null;
        }
        if (logDescriptors)
            log.info("Descriptor " + url + ":\n" + response.getBody());
        return response.getBody();
    }
}
