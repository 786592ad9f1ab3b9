/* Stand-in for org.fourthline.cling.UpnpServiceImpl: written for this app from its calls. */
package org.fourthline.cling;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryImpl;
import org.fourthline.cling.transport.Router;
import org.fourthline.cling.transport.RouterException;
import org.fourthline.cling.transport.RouterImpl;

/** Builds the stack from a configuration and enables the router. */
public class UpnpServiceImpl implements UpnpService {
    private static final Logger log = Logger.getLogger(UpnpServiceImpl.class.getName());
    private static volatile CountDownLatch shutdownLatch;

    protected final UpnpServiceConfiguration configuration;
    protected final ProtocolFactory protocolFactory;
    protected final Registry registry;
    protected final Router router;
    protected final ControlPoint controlPoint;

    /**
     * Takes no registry listeners, unlike Cling's constructor, which adds any given ones to the
     * registry.
     */
    public UpnpServiceImpl(UpnpServiceConfiguration configuration) {
        this.configuration = configuration;
        protocolFactory = new ProtocolFactory(this);
        registry = new RegistryImpl(this);
        router = createRouter(protocolFactory, registry);
        controlPoint = new ControlPoint(configuration, protocolFactory, registry);
        try {
            router.enable();
        } catch (RouterException e) {
            // A router that cannot be enabled is only logged and the stack is still built; Cling's
            // constructor throws a RuntimeException here.
            log.warning("Router could not be enabled: " + e);
        }
    }

    /** The latch of the last stack shut down; it is open once that shutdown is complete. */
    public static CountDownLatch getShutdownLatch() {
        return shutdownLatch;
    }

    protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
        return new RouterImpl(configuration, protocolFactory);
    }

    @Override
    public UpnpServiceConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    @Override
    public ProtocolFactory getProtocolFactory() {
        return protocolFactory;
    }

    @Override
    public Registry getRegistry() {
        return registry;
    }

    @Override
    public Router getRouter() {
        return router;
    }

    @Override
    public synchronized void shutdown() {
        CountDownLatch latch = new CountDownLatch(1);
        shutdownLatch = latch;
        try {
            registry.shutdown();
            router.shutdown();
        } catch (RouterException e) {
            log.warning("Router shutdown failed: " + e);
        } finally {
            configuration.shutdown();
            latch.countDown();
        }
    }
}
