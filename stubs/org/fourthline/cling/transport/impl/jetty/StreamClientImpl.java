/* Stand-in for org.fourthline.cling.transport.impl.jetty.StreamClientImpl: written for this app from its calls. */
package org.fourthline.cling.transport.impl.jetty;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.ByteArrayBuffer;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpHeaders;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.transport.spi.InitializationException;
import org.fourthline.cling.transport.spi.StreamClient;

/** HTTP client on Jetty's: any method (GET, POST, SUBSCRIBE, UNSUBSCRIBE), one response read whole. */
public class StreamClientImpl implements StreamClient {
    private static final Logger log = Logger.getLogger(StreamClient.class.getName());

    protected final StreamClientConfigurationImpl configuration;
    protected final HttpClient client = new HttpClient();

    public StreamClientImpl(StreamClientConfigurationImpl configuration) {
        this.configuration = configuration;
        client.setConnectorType(HttpClient.CONNECTOR_SELECT_CHANNEL);
        client.setThreadPool(JettyServletContainer.threadPool(configuration.getRequestExecutorService()));
        client.setTimeout(configuration.getTimeoutSeconds() * 1000L);
        client.setConnectTimeout(configuration.getTimeoutSeconds() * 1000);
        try {
            client.start();
        } catch (Exception e) {
            throw new InitializationException("Could not start HTTP client: " + e, e);
        }
    }

    @Override
    public StreamResponseMessage sendRequest(StreamRequestMessage request) throws InterruptedException {
        final String[] reason = {null};
        ContentExchange exchange = new ContentExchange(true) {
            @Override
            protected synchronized void onResponseStatus(Buffer version, int status, Buffer reasonBuffer) throws IOException {
                super.onResponseStatus(version, status, reasonBuffer);
                reason[0] = reasonBuffer == null ? null : reasonBuffer.toString();
            }
        };
        exchange.setMethod(request.getOperation().getHttpMethodName());
        exchange.setURL(request.getOperation().getURI().toString());
        for (Map.Entry<String, List<String>> header : request.getHeaders().entrySet())
            for (String value : header.getValue())
                exchange.addRequestHeader(header.getKey(), value);
        if (!request.getHeaders().containsKey("User-Agent"))
            exchange.setRequestHeader("User-Agent", configuration.getUserAgentValue(1, 0));
        if (request.hasBody())
            exchange.setRequestContent(new ByteArrayBuffer(request.getBody().getBytes(StandardCharsets.UTF_8)));
        try {
            client.send(exchange);
        } catch (IOException e) {
            log.warning("Could not send " + request.getOperation().getHttpMethodName() + " " + request.getOperation().getURI() + ": " + e);
            return null;
        }
        if (exchange.waitForDone() != HttpExchange.STATUS_COMPLETED) {
            log.fine("No response to " + request.getOperation().getHttpMethodName() + " " + request.getOperation().getURI());
            return null;
        }
        UpnpHeaders headers = new UpnpHeaders();
        HttpFields fields = exchange.getResponseFields();
        for (String name : Collections.list(fields.getFieldNames()))
            for (String value : Collections.list(fields.getValues(name)))
                headers.add(name, value);
        int status = exchange.getResponseStatus();
        StreamResponseMessage response = new StreamResponseMessage(new UpnpResponse(status, reason[0] == null ? "" : reason[0]));
        response.setHeaders(headers);
        byte[] body = exchange.getResponseContentBytes();
        if (body != null)
            response.setBody(new String(body, StandardCharsets.UTF_8));
        return response;
    }

    @Override
    public void stop() {
        try {
            client.stop();
        } catch (Exception e) {
            log.warning("Could not stop HTTP client: " + e);
        }
    }
}
