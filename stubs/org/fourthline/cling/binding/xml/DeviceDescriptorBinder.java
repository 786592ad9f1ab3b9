// Stand-in for org.fourthline.cling.binding.xml.DeviceDescriptorBinder: written for this app from its calls.
package org.fourthline.cling.binding.xml;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.DLNADoc;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.InvalidValueException;
import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDN;

/**
 * Reads a UPnP device description (UDA 1.0, 2.3) into a RemoteDevice: type, details, icons,
 * services (with their SCPD, control and event URLs, still without actions) and embedded
 * devices. A service entry whose type is unreadable is left out.
 */
public class DeviceDescriptorBinder {

    /**
     * Describes the given device, known so far only by its identity (UDN, descriptor URL), from
     * the description XML, and returns it. Embedded devices get identities of their own UDN with
     * the root's descriptor URL and addresses.
     */
    public RemoteDevice describe(RemoteDevice undescribed, String xml) throws DescriptorBindingException, ValidationException {
        org.w3c.dom.Element root = Xml.parse(xml);
        if (!"root".equals(Xml.localName(root)))
            throw new DescriptorBindingException("Root element is not <root>: " + root.getNodeName());
        org.w3c.dom.Element device = Xml.child(root, "device");
        if (device == null) throw new DescriptorBindingException("No <device> in the description");
        URL base = null;
        String urlBase = Xml.text(root, "URLBase");
        if (urlBase != null) {
            try {
                base = new URL(urlBase);
            } catch (MalformedURLException ex) {
                base = null; // an unusable URLBase: URLs resolve against the descriptor URL
            }
        }
        RemoteDeviceIdentity identity = undescribed.getIdentity();
        if (identity.getUdn() == null) {
            String udn = Xml.text(device, "UDN");
            if (udn == null) throw new ValidationException("Device description has no UDN");
            identity = new RemoteDeviceIdentity(UDN.valueOf(udn), identity.getMaxAgeSeconds(), identity.getDescriptorURL(),
                    identity.getInterfaceMacAddress(), identity.getDiscoveredOnLocalAddress());
            undescribed = new RemoteDevice(identity);
        }
        // Cling builds and returns a new device instance from the description, while this stub
        // calls describe on the device it was given and returns that same object, or a new one
        // only when the given identity had no UDN.
        describe(undescribed, device, base);
        return undescribed;
    }

    private void describe(RemoteDevice target, org.w3c.dom.Element device, URL base) throws ValidationException {
        String typeText = Xml.text(device, "deviceType");
        DeviceType type;
        try {
            type = typeText == null ? null : DeviceType.valueOf(typeText);
        } catch (InvalidValueException ex) {
            throw new ValidationException("Invalid device type '" + typeText + "'", ex);
        }
        if (type == null) throw new ValidationException("Device " + target.getIdentity().getUdn() + " has no deviceType");

        List<DLNADoc> docs = new ArrayList<DLNADoc>();
        for (org.w3c.dom.Element e : Xml.children(device, "X_DLNADOC")) {
            String t = e.getTextContent().trim();
            if (!t.isEmpty()) docs.add(DLNADoc.valueOf(t));
        }
        DeviceDetails details = new DeviceDetails(base, Xml.text(device, "friendlyName"),
                new ManufacturerDetails(Xml.text(device, "manufacturer")),
                new ModelDetails(Xml.text(device, "modelName"), Xml.text(device, "modelNumber")),
                Xml.uri(Xml.text(device, "presentationURL")), docs.toArray(new DLNADoc[0]));

        List<Icon> icons = new ArrayList<Icon>();
        for (org.w3c.dom.Element e : Xml.children(Xml.child(device, "iconList"), "icon")) {
            java.net.URI uri = Xml.uri(Xml.text(e, "url"));
            if (uri == null) continue;
            icons.add(new Icon(Xml.text(e, "mimetype"), Xml.intValue(Xml.text(e, "width"), 0),
                    Xml.intValue(Xml.text(e, "height"), 0), Xml.intValue(Xml.text(e, "depth"), 0), uri));
        }

        List<RemoteService> services = new ArrayList<RemoteService>();
        for (org.w3c.dom.Element e : Xml.children(Xml.child(device, "serviceList"), "service")) {
            String st = Xml.text(e, "serviceType");
            String sid = Xml.text(e, "serviceId");
            if (st == null) continue;
            ServiceType serviceType;
            try {
                serviceType = ServiceType.valueOf(st);
            } catch (InvalidValueException ex) {
                continue;
            }
            services.add(new RemoteService(serviceType, ServiceId.valueOf(sid != null ? sid : serviceType.getType()),
                    Xml.uri(Xml.text(e, "SCPDURL")), Xml.uri(Xml.text(e, "controlURL")), Xml.uri(Xml.text(e, "eventSubURL"))));
        }

        List<RemoteDevice> embedded = new ArrayList<RemoteDevice>();
        RemoteDeviceIdentity rootId = target.getIdentity();
        for (org.w3c.dom.Element e : Xml.children(Xml.child(device, "deviceList"), "device")) {
            String udn = Xml.text(e, "UDN");
            if (udn == null) throw new ValidationException("Embedded device of " + rootId.getUdn() + " has no UDN");
            RemoteDevice child = new RemoteDevice(new RemoteDeviceIdentity(UDN.valueOf(udn), rootId.getMaxAgeSeconds(), rootId.getDescriptorURL(),
                    rootId.getInterfaceMacAddress(), rootId.getDiscoveredOnLocalAddress()));
            describe(child, e, base);
            embedded.add(child);
        }
        target.describe(type, details, icons.toArray(new Icon[0]), services.toArray(new RemoteService[0]),
                embedded.toArray(new RemoteDevice[0]));
    }
}
