/* Stand-in for org.fourthline.cling.transport.impl.AsyncServletStreamServerImpl: written for this app from its calls. */
package org.fourthline.cling.transport.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpRequest;
import org.fourthline.cling.transport.Router;
import org.fourthline.cling.transport.spi.InitializationException;
import org.fourthline.cling.transport.spi.StreamServer;

/** The stream server: a servlet in the container that hands each request to the router. */
public class AsyncServletStreamServerImpl implements StreamServer<AsyncServletStreamServerConfigurationImpl> {
    protected final AsyncServletStreamServerConfigurationImpl configuration;
    protected int localPort;
    protected String hostAddress;

    public AsyncServletStreamServerImpl(AsyncServletStreamServerConfigurationImpl configuration) {
        this.configuration = configuration;
    }

    @Override
    public AsyncServletStreamServerConfigurationImpl getConfiguration() {
        return configuration;
    }

    @Override
    public synchronized void init(InetAddress bindAddress, Router router) {
        try {
            configuration.getServletContainerAdapter().setExecutorService(router.getConfiguration().getStreamServerExecutorService());
            hostAddress = bindAddress.getHostAddress();
            localPort = configuration.getServletContainerAdapter().addConnector(hostAddress, configuration.getListenPort());
            configuration.getServletContainerAdapter().registerServlet(router.getConfiguration().getNamespace().getBasePath().getPath(), createServlet(router));
        } catch (IOException e) {
            throw new InitializationException("Could not initialize " + getClass().getSimpleName() + ": " + e, e);
        }
    }

    @Override
    public synchronized int getPort() {
        return localPort;
    }

    @Override
    public void run() {
        configuration.getServletContainerAdapter().startIfNotRunning();
    }

    @Override
    public synchronized void stop() {
        configuration.getServletContainerAdapter().stopIfRunning();
    }

    /** The servlet that turns a request into a message for the router and writes its response. */
    protected Servlet createServlet(final Router router) {
        // The request is handled to the end inside service on the container's thread, unlike
        // Cling's async servlet, which starts an async context and processes the request on the
        // stream-server executor.
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                String query = req.getQueryString();
                StreamRequestMessage request = new StreamRequestMessage(UpnpRequest.Method.getByHttpName(req.getMethod()),
                    URI.create(req.getRequestURI() + (query == null ? "" : "?" + query)));
                // The body is always decoded as UTF-8 text, so a binary body does not arrive
                // intact; Cling's messages can also carry a body as raw bytes.
                request.setBody(new String(readBody(req.getInputStream()), StandardCharsets.UTF_8));
                for (String name : Collections.list(req.getHeaderNames()))
                    for (String value : Collections.list(req.getHeaders(name)))
                        request.getHeaders().add(name, value);
                StreamResponseMessage response = router.received(request);
                if (response == null) {
                    resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                resp.setStatus(response.getOperation().getStatusCode());
                for (Map.Entry<String, List<String>> header : response.getHeaders().entrySet())
                    for (String value : header.getValue())
                        resp.addHeader(header.getKey(), value);
                if (response.hasBody()) {
                    byte[] body = response.getBody().getBytes(StandardCharsets.UTF_8);
                    resp.setContentLength(body.length);
                    resp.getOutputStream().write(body);
                }
            }
        };
    }

    static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
