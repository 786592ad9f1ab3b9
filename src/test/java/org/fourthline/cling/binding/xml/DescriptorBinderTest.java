package org.fourthline.cling.binding.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.URL;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.meta.StateVariable;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.junit.Test;

/** A renderer's device and service descriptions, read as discovery and action calls need them. */
public class DescriptorBinderTest {

    private static final String DEVICE = "<?xml version=\"1.0\"?>\n"
            + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\">"
            + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
            + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
            + "<friendlyName>Living Room</friendlyName><manufacturer>ACME</manufacturer><modelName>Streamer</modelName>"
            + "<modelNumber>2</modelNumber><UDN>uuid:5d4e3c2b-0000-1111-2222-abcdefabcdef</UDN>"
            + "<dlna:X_DLNADOC>DMR-1.50</dlna:X_DLNADOC>"
            + "<iconList><icon><mimetype>image/png</mimetype><width>48</width><height>48</height><depth>24</depth>"
            + "<url>/icons/48.png</url></icon></iconList>"
            + "<serviceList><service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>"
            + "<serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId><SCPDURL>rc.xml</SCPDURL>"
            + "<controlURL>/upnp/control/rc</controlURL><eventSubURL>/upnp/event/rc</eventSubURL></service></serviceList>"
            + "<deviceList><device><deviceType>urn:schemas-upnp-org:device:Player:1</deviceType>"
            + "<friendlyName>Player</friendlyName><UDN>uuid:child-1</UDN><serviceList><service>"
            + "<serviceType>urn:schemas-upnp-org:service:AVTransport:2</serviceType>"
            + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>/avt.xml</SCPDURL>"
            + "<controlURL>/upnp/control/avt</controlURL><eventSubURL>/upnp/event/avt</eventSubURL>"
            + "</service></serviceList></device></deviceList></device></root>";

    private static final String RC_SCPD = "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList><action>"
            + "<name>GetVolume</name><argumentList>"
            + "<argument><name>InstanceID</name><direction>in</direction><relatedStateVariable>A_ARG_TYPE_InstanceID</relatedStateVariable></argument>"
            + "<argument><name>Channel</name><direction>in</direction><relatedStateVariable>A_ARG_TYPE_Channel</relatedStateVariable></argument>"
            + "<argument><name>CurrentVolume</name><direction>out</direction><relatedStateVariable>Volume</relatedStateVariable></argument>"
            + "</argumentList></action></actionList><serviceStateTable>"
            + "<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_InstanceID</name><dataType>ui4</dataType></stateVariable>"
            + "<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_Channel</name><dataType>string</dataType>"
            + "<allowedValueList><allowedValue>Master</allowedValue></allowedValueList></stateVariable>"
            + "<stateVariable sendEvents=\"no\"><name>Volume</name><dataType>ui2</dataType>"
            + "<allowedValueRange><minimum>0</minimum><maximum>100</maximum><step>1</step></allowedValueRange></stateVariable>"
            + "<stateVariable sendEvents=\"yes\"><name>LastChange</name><dataType>string</dataType></stateVariable>"
            + "</serviceStateTable></scpd>";

    private static RemoteDevice describe() throws Exception {
        RemoteDeviceIdentity id = new RemoteDeviceIdentity(new UDN("5d4e3c2b-0000-1111-2222-abcdefabcdef"), 1800,
                new URL("http://127.0.0.1:49152/desc/device.xml"), null, InetAddress.getLoopbackAddress());
        return new DeviceDescriptorBinder().describe(new RemoteDevice(id), DEVICE);
    }

    @Test
    public void deviceDescriptionGivesServicesOfTheWholeTreeWithUrlsResolvedAgainstTheDescriptor() throws Exception {
        RemoteDevice device = describe();
        assertEquals("MediaRenderer", device.y().b());
        assertEquals("Living Room", device.getDetails().d());
        assertEquals("DMR-1.50", device.getDetails().c()[0].toString());
        assertEquals("ACME Streamer 2", device.r());
        assertEquals(48, device.t()[0].h());
        assertTrue(device.F());

        RemoteDevice child = device.s()[0];
        assertFalse(child.F());
        assertEquals("child-1", child.u().b().a());
        assertSame(child, device.findDevice(new UDN("child-1")));

        RemoteService avt = device.findService(new UDAServiceType("AVTransport", 1));
        assertSame(child, avt.getDevice());
        assertEquals("http://127.0.0.1:49152/upnp/control/avt", child.U(avt.o()).toString());
        RemoteService rc = device.findService(new UDAServiceType("RenderingControl", 1));
        assertEquals("http://127.0.0.1:49152/desc/rc.xml", device.U(rc.getDescriptorURI()).toString());
        assertNull(device.findService(new UDAServiceType("ContentDirectory", 1)));
        assertFalse(device.D());
    }

    @Test
    public void serviceDescriptionTypesActionValuesAndGivesTheVolumeRange() throws Exception {
        RemoteDevice device = describe();
        RemoteService rc = new ServiceDescriptorBinder().describe(
                device.findService(new UDAServiceType("RenderingControl", 1)), RC_SCPD);

        StateVariable volume = rc.i("Volume");
        assertEquals(0, volume.d().b().b());
        assertEquals(100, volume.d().b().a());
        assertFalse(volume.getEventDetails().isSendEvents());

        ActionInvocation invocation = new ActionInvocation(rc.getAction("GetVolume"));
        invocation.setInput("InstanceID", "0");
        invocation.setInput("Channel", "Master");
        assertEquals(new UnsignedIntegerFourBytes(0), invocation.f()[0].getValue());
        invocation.setOutput("CurrentVolume", "37");
        assertEquals(new UnsignedIntegerTwoBytes(37), invocation.getOutput("CurrentVolume").getValue());
    }
}
