/*
 * Serves a fake UPnP device over plain HTTP on a loopback port so tests can exercise real
 * discovery-by-URL, SOAP control and GENA eventing. The constructor starts the server with only
 * the description; each service() call appends the service to the description, builds its SCPD
 * from the compact action list and registers its SCPD, control and event paths. Control requests
 * are parsed, logged in calls and answered by the caller's handler; subscription requests store
 * the callback URL, which sendLastChange waits for before pushing a NOTIFY over a raw socket.
 * callbacks and calls are shared with the server's handler threads and guarded by the instance's
 * monitor.
 */
package app.upnp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A UPnP device on loopback for the tests: its description, one SCPD per service built from a
 * compact action list ("Name(in Arg:type, out Arg:type)"), SOAP control answered by a handler that
 * gets the action name and its input arguments, and GENA subscriptions whose callback URLs are kept
 * so that a test can send events.
 */
public class StandInDevice {
    /**
     * Written into the description as "uuid:" plus this value, so tests can find the device by it
     * in a registry.
     */
    public final String udn;
    /**
     * Bound to the loopback address with port 0, so the system picks a free port and descriptorUrl
     * reads it back.
     */
    final HttpServer server;
    /**
     * Read each time the description is served, not when the handler is made, so services added
     * after construction still appear.
     */
    final StringBuilder services = new StringBuilder();
    /**
     * Service name to the subscriber's callback URL; a later subscription for the same service
     * replaces the earlier one.
     */
    final Map<String, String> callbacks = new LinkedHashMap<>();
    /**
     * Each control call is added before its handler runs, so a call that faults is logged too.
     */
    final List<String> calls = new ArrayList<>();

    public StandInDevice(String deviceType, String udn) throws IOException {
        this.udn = udn;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/desc.xml", ex -> reply(ex, 200, "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
            + "<deviceType>urn:schemas-upnp-org:device:" + deviceType + ":1</deviceType><friendlyName>Stand-in " + deviceType
            + "</friendlyName><manufacturer>Test</manufacturer><modelName>Stand-in</modelName><UDN>uuid:" + udn
            + "</UDN><serviceList>" + services + "</serviceList></device></root>"));
        server.start();
    }

    public String descriptorUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/desc.xml";
    }

    /** The actions called so far, each as "Name arg=value ...". */
    public synchronized List<String> calls() {
        // The list is copied under the lock so callers can iterate while handler threads keep
        // adding calls.
        return new ArrayList<>(calls);
    }

    /** handler: action name and inputs to the output arguments' XML, or null for a 401 Invalid Action fault. */
    public StandInDevice service(String name, String actions, BiFunction<String, Map<String, String>, String> handler) {
        // The service type serves both as the description's serviceType and as the namespace of
        // every action response.
        String type = "urn:schemas-upnp-org:service:" + name + ":1";
        services.append("<service><serviceType>").append(type).append("</serviceType><serviceId>urn:upnp-org:serviceId:")
            .append(name).append("</serviceId><SCPDURL>/").append(name).append(".xml</SCPDURL><controlURL>/").append(name)
            .append("/control</controlURL><eventSubURL>/").append(name).append("/event</eventSubURL></service>");
        // Every service declares an evented LastChange variable, whatever its actions are.
        StringBuilder actionList = new StringBuilder(), variables = new StringBuilder(
            "<stateVariable sendEvents=\"yes\"><name>LastChange</name><dataType>string</dataType></stateVariable>");
        Matcher action = Pattern.compile("(\\w+)\\(([^)]*)\\)").matcher(actions);
        while (action.find()) {
            actionList.append("<action><name>").append(action.group(1)).append("</name><argumentList>");
            // An action with no arguments splits into one empty string; it gives no second word,
            // so it is skipped. For "GetSortCapabilities(out SortCaps:string)" the argument
            // becomes direction "out", name "SortCaps", type "string" and related variable
            // "A_ARG_GetSortCapabilities_SortCaps".
            for (String arg : action.group(2).split(",")) {
                String[] dir = arg.trim().split(" "), nameType = dir.length > 1 ? dir[1].split(":") : null;
                if (nameType == null) continue;
                // name:type[:stateVariable[:min-max]] names the related state variable and its range.
                String var = nameType.length > 2 ? nameType[2] : "A_ARG_" + action.group(1) + "_" + nameType[0];
                actionList.append("<argument><name>").append(nameType[0]).append("</name><direction>").append(dir[0])
                    .append("</direction><relatedStateVariable>").append(var).append("</relatedStateVariable></argument>");
                // A variable is declared once even when several arguments name it; the first
                // argument's type and range win. "Volume:ui2:Volume:0-100" declares Volume as ui2
                // with minimum 0 and maximum 100.
                if (variables.indexOf("<name>" + var + "</name>") < 0)
                    variables.append("<stateVariable sendEvents=\"no\"><name>").append(var).append("</name><dataType>")
                        .append(nameType[1]).append("</dataType>").append(nameType.length > 3 ? "<allowedValueRange><minimum>"
                        + nameType[3].split("-")[0] + "</minimum><maximum>" + nameType[3].split("-")[1] + "</maximum></allowedValueRange>" : "")
                        .append("</stateVariable>");
            }
            actionList.append("</argumentList></action>");
        }
        String scpd = "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList>" + actionList
            + "</actionList><serviceStateTable>" + variables + "</serviceStateTable></scpd>";
        server.createContext("/" + name + ".xml", ex -> reply(ex, 200, scpd));
        server.createContext("/" + name + "/control", ex -> {
            // The SOAPACTION header comes quoted as the service type, '#', then the action; the
            // quotes are removed and the text after '#' is the action name.
            String soapAction = ex.getRequestHeaders().getFirst("SOAPACTION").replace("\"", "");
            String actionName = soapAction.substring(soapAction.indexOf('#') + 1);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> in = new LinkedHashMap<>();
            // Arguments are matched only after the first occurrence of the action name, so the
            // envelope and Body tags before it are skipped; only elements with plain text and no
            // child tags are read, and their values are unescaped.
            Matcher arg = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(body.substring(body.indexOf(actionName) + actionName.length()));
            while (arg.find())
                in.put(arg.group(1), unescape(arg.group(2)));
            synchronized (this) {
                calls.add(actionName + " " + in);
            }
            String out = handler.apply(actionName, in);
            // A null from the handler becomes an HTTP 500 SOAP fault carrying UPnP error 401
            // Invalid Action.
            if (out == null)
                reply(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401</errorCode>"
                    + "<errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault>"));
            else
                reply(ex, 200, envelope("<u:" + actionName + "Response xmlns:u=\"" + type + "\">" + out + "</u:" + actionName + "Response>"));
        });
        server.createContext("/" + name + "/event", ex -> {
            // Only requests with a CALLBACK header store a URL; the header's first URL is taken
            // from between its opening angle bracket and the first closing one.
            String callback = ex.getRequestHeaders().getFirst("CALLBACK");
            if (callback != null)
                synchronized (this) {
                    callbacks.put(name, callback.substring(1, callback.indexOf('>')));
                    // Wakes sendLastChange if it is already waiting for this subscriber.
                    notifyAll();
                }
            // The SID is fixed per service and is the same SID sendLastChange puts on its NOTIFY,
            // so the subscriber matches the event to its subscription.
            ex.getResponseHeaders().add("SID", "uuid:sub-" + name);
            ex.getResponseHeaders().add("TIMEOUT", "Second-1800");
            reply(ex, 200, "");
        });
        return this;
    }

    /** Sends a LastChange event (the inner Event's InstanceID content) to the service's subscriber, once it has one. */
    public void sendLastChange(String service, String instanceContent, int seq) throws Exception {
        String callback;
        // Waits up to 10 s in 200 ms steps for a subscription; the notifyAll in the event handler
        // cuts the wait short.
        synchronized (this) {
            for (long end = System.currentTimeMillis() + 10000; !callbacks.containsKey(service) && System.currentTimeMillis() < end; )
                wait(200);
            callback = callbacks.get(service);
        }
        URL url = new URL(callback);
        // The inner Event is escaped because it travels as the text of the LastChange property; it
        // always uses the AVTransport namespace and instance 0.
        String lastChange = escape("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">"
            + instanceContent + "</InstanceID></Event>");
        byte[] body = ("<?xml version=\"1.0\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><LastChange>"
            + lastChange + "</LastChange></e:property></e:propertyset>").getBytes(StandardCharsets.UTF_8);
        // The NOTIFY is written by hand with a content length and Connection: close, so the reply
        // ends the exchange.
        try (Socket socket = new Socket(url.getHost(), url.getPort())) {
            OutputStream out = socket.getOutputStream();
            out.write(("NOTIFY " + url.getFile() + " HTTP/1.1\r\nHOST: " + url.getHost() + ":" + url.getPort()
                + "\r\nCONTENT-TYPE: text/xml\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\nSID: uuid:sub-" + service + "\r\nSEQ: "
                + seq + "\r\nCONTENT-LENGTH: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
            // Reading one byte blocks until the subscriber answers, so the event has been taken
            // before the socket closes and the method returns.
            socket.getInputStream().read();
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static String escape(String xml) {
        // Ampersands are replaced first, so the ampersands of the entities added afterwards are
        // not escaped again.
        return xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unescape(String text) {
        // &amp; is decoded last, so "&amp;lt;" becomes the text "&lt;" rather than "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    public static String envelope(String body) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    public static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/xml; charset=\"utf-8\"");
        // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown
        // length.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        ex.close();
    }
}
