package org.fourthline.cling.android;

import static app.upnp.StandInDevice.envelope;
import static app.upnp.StandInDevice.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.controlpoint.SubscriptionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.message.header.DeviceTypeHeader;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedVariableInteger;
import org.fourthline.cling.protocol.RetrieveRemoteDescriptors;
import org.fourthline.cling.transport.impl.NetworkAddressFactoryImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The UPnP service on loopback against a stand-in renderer served by this test: the device is found
 * from its descriptor URL or by an SSDP search, an action is called (a reply and a SOAP fault), an event
 * comes in, the subscription is renewed and ended, and an SSDP byebye removes the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoopbackDeviceTest {
    private static final String UDN_ID = "loopback-renderer-1";
    private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    private HttpServer device;
    private ServiceController<AndroidUpnpServiceImpl> controller;
    private final CountDownLatch renewed = new CountDownLatch(1);
    private final CountDownLatch unsubscribed = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        System.setProperty(NetworkAddressFactoryImpl.SYSTEM_PROPERTY_NET_IFACES, "lo");
        device = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        device.createContext("/desc.xml", ex -> reply(ex, 200, "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
            + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>Loopback</friendlyName>"
            + "<manufacturer>Test</manufacturer><modelName>Stand-in</modelName><UDN>uuid:" + UDN_ID + "</UDN><serviceList><service>"
            + "<serviceType>" + RC + "</serviceType><serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>"
            + "<SCPDURL>/rc.xml</SCPDURL><controlURL>/rc/control</controlURL><eventSubURL>/rc/event</eventSubURL>"
            + "</service></serviceList></device></root>"));
        device.createContext("/rc.xml", ex -> reply(ex, 200, "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList>"
            + action("GetVolume", "<argument><name>InstanceID</name><direction>in</direction><relatedStateVariable>A_ARG_TYPE_InstanceID</relatedStateVariable></argument>"
                + "<argument><name>CurrentVolume</name><direction>out</direction><relatedStateVariable>Volume</relatedStateVariable></argument>")
            + action("SetMute", "<argument><name>InstanceID</name><direction>in</direction><relatedStateVariable>A_ARG_TYPE_InstanceID</relatedStateVariable></argument>")
            + "</actionList><serviceStateTable>"
            + "<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_InstanceID</name><dataType>ui4</dataType></stateVariable>"
            + "<stateVariable sendEvents=\"no\"><name>Volume</name><dataType>ui2</dataType></stateVariable>"
            + "<stateVariable sendEvents=\"yes\"><name>LastChange</name><dataType>string</dataType></stateVariable>"
            + "</serviceStateTable></scpd>"));
        device.createContext("/rc/control", ex -> {
            String soapAction = ex.getRequestHeaders().getFirst("SOAPACTION");
            if (soapAction.contains("#GetVolume"))
                reply(ex, 200, envelope("<u:GetVolumeResponse xmlns:u=\"" + RC + "\"><CurrentVolume>42</CurrentVolume></u:GetVolumeResponse>"));
            else
                reply(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>501</errorCode>"
                    + "<errorDescription>Action Failed</errorDescription></UPnPError></detail></s:Fault>"));
        });
        device.createContext("/rc/event", ex -> {
            String callback = ex.getRequestHeaders().getFirst("CALLBACK");
            ex.getResponseHeaders().add("SID", "uuid:sub-1");
            ex.getResponseHeaders().add("TIMEOUT", "Second-2");
            reply(ex, 200, "");
            if (ex.getRequestHeaders().containsKey("SID"))
                ("SUBSCRIBE".equals(ex.getRequestMethod()) ? renewed : unsubscribed).countDown();
            else if ("SUBSCRIBE".equals(ex.getRequestMethod()) && callback != null)
                new Thread(() -> notifyEvent(callback.substring(1, callback.indexOf('>')))).start();
        });
        device.start();
        controller = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        device.stop(0);
        System.clearProperty(NetworkAddressFactoryImpl.SYSTEM_PROPERTY_NET_IFACES);
    }

    @Test
    public void findsDeviceCallsActionsAndTakesEvents() throws Exception {
        AndroidUpnpService upnp = (AndroidUpnpService) controller.get().onBind(null);
        URL descriptor = new URL("http://127.0.0.1:" + device.getAddress().getPort() + "/desc.xml");
        new RetrieveRemoteDescriptors(upnp.get(), new RemoteDevice(new RemoteDeviceIdentity(
            new UDN(UDN_ID), 86400, descriptor, null, InetAddress.getLoopbackAddress()))).run();
        RemoteDevice found = (RemoteDevice) upnp.getRegistry().t(new UDN(UDN_ID), false);
        assertNotNull(found);
        RemoteService service = found.findService(new UDAServiceType("RenderingControl", 1));

        assertEquals(42L, getVolume(upnp, service));

        ActionInvocation setMute = new ActionInvocation(service.getAction("SetMute"));
        setMute.setInput("InstanceID", new UnsignedIntegerFourBytes(0));
        new ActionCallback.Default(setMute, upnp.e()).run();
        assertEquals(501, setMute.getFailure().a());

        CountDownLatch event = new CountDownLatch(1);
        String[] lastChange = {null};
        SubscriptionCallback subscription = new SubscriptionCallback(service) {
            @Override
            protected void failed(GENASubscription s, UpnpResponse r, Exception e, String msg) {
            }

            @Override
            protected void established(GENASubscription s) {
            }

            @Override
            protected void ended(GENASubscription s, CancelReason reason, UpnpResponse r) {
            }

            @Override
            protected void eventReceived(GENASubscription s) {
                lastChange[0] = String.valueOf(s.getCurrentValues().get("LastChange"));
                event.countDown();
            }

            @Override
            protected void eventsMissed(GENASubscription s, int n) {
            }
        };
        upnp.e().e(subscription);
        assertTrue(event.await(10, TimeUnit.SECONDS));
        assertTrue(lastChange[0], lastChange[0].contains("<Volume channel=\"Master\" val=\"42\"/>"));
        assertTrue(renewed.await(10, TimeUnit.SECONDS));
        subscription.end();
        assertTrue(unsubscribed.await(10, TimeUnit.SECONDS));

        // a network change disables and re-enables the router: the stack works on afterwards
        assertTrue(upnp.get().getRouter().b());
        assertTrue(upnp.get().getRouter().a());
        assertEquals(42L, getVolume(upnp, service));
    }

    @Test
    public void findsDeviceBySsdpSearchAndDropsItOnByebye() throws Exception {
        AndroidUpnpService upnp = (AndroidUpnpService) controller.get().onBind(null);
        InetSocketAddress group = new InetSocketAddress("239.255.255.250", 1900);
        NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        String usn = "USN: uuid:" + UDN_ID + "::urn:schemas-upnp-org:device:MediaRenderer:1\r\n";
        try (MulticastSocket ssdp = new MulticastSocket(1900)) {
            ssdp.joinGroup(group, lo);
            ssdp.setNetworkInterface(lo);
            Thread answering = new Thread(() -> {
                try {
                    DatagramPacket search;
                    do {
                        search = new DatagramPacket(new byte[2048], 2048);
                        ssdp.receive(search);
                    } while (!new String(search.getData(), 0, search.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH"));
                    send(ssdp, "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://127.0.0.1:"
                        + device.getAddress().getPort() + "/desc.xml\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n" + usn + "\r\n",
                        search.getSocketAddress());
                } catch (IOException ignored) {
                }
            });
            answering.start();
            upnp.e().f(new DeviceTypeHeader(new UDADeviceType("MediaRenderer", 1)));
            assertTrue(waitFor(() -> upnp.getRegistry().t(new UDN(UDN_ID), true) != null));

            send(ssdp, "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: urn:schemas-upnp-org:device:MediaRenderer:1\r\n"
                + "NTS: ssdp:byebye\r\n" + usn + "\r\n", group);
            assertTrue(waitFor(() -> upnp.getRegistry().j().isEmpty()));
        }
    }

    private static void send(MulticastSocket socket, String text, SocketAddress to) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, to));
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        return condition.getAsBoolean();
    }

    private static long getVolume(AndroidUpnpService upnp, RemoteService service) throws Exception {
        ActionInvocation getVolume = new ActionInvocation(service.getAction("GetVolume"));
        getVolume.setInput("InstanceID", new UnsignedIntegerFourBytes(0));
        new ActionCallback.Default(getVolume, upnp.e()).run();
        return ((UnsignedVariableInteger) getVolume.getOutput("CurrentVolume").getValue()).getValue();
    }

    private static String action(String name, String arguments) {
        return "<action><name>" + name + "</name><argumentList>" + arguments + "</argumentList></action>";
    }


    /** The renderer's first event, as a GENA NOTIFY to the control point's callback URL. */
    private static void notifyEvent(String callback) {
        try (Socket socket = new Socket()) {
            URL url = new URL(callback);
            socket.connect(new InetSocketAddress(url.getHost(), url.getPort()));
            String lastChange = "&lt;Event xmlns=&quot;urn:schemas-upnp-org:metadata-1-0/RCS/&quot;&gt;&lt;InstanceID val=&quot;0&quot;&gt;"
                + "&lt;Volume channel=&quot;Master&quot; val=&quot;42&quot;/&gt;&lt;/InstanceID&gt;&lt;/Event&gt;";
            byte[] body = ("<?xml version=\"1.0\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">"
                + "<e:property><LastChange>" + lastChange + "</LastChange></e:property></e:propertyset>").getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("NOTIFY " + url.getFile() + " HTTP/1.1\r\nHOST: " + url.getHost() + ":" + url.getPort()
                + "\r\nCONTENT-TYPE: text/xml\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\nSID: uuid:sub-1\r\nSEQ: 0"
                + "\r\nCONTENT-LENGTH: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
            socket.getInputStream().read();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
