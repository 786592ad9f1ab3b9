/* Stand-in for org.fourthline.cling.controlpoint.ControlPoint: written for this app from its calls. */
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.registry.Registry;

/** Searches the network and runs action and subscription callbacks in the background. */
public class ControlPoint {
    /** The MX of a search: how many seconds devices may wait before they answer. */
    public static final int SEARCH_MX_SECONDS = 3;

    protected final UpnpServiceConfiguration configuration;
    protected final ProtocolFactory protocolFactory;
    protected final Registry registry;

    public ControlPoint(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Registry registry) {
        this.configuration = configuration;
        this.protocolFactory = protocolFactory;
        this.registry = registry;
    }

    public UpnpServiceConfiguration getConfiguration() {
        return configuration;
    }

    public ProtocolFactory getProtocolFactory() {
        return protocolFactory;
    }

    public Registry getRegistry() {
        return registry;
    }

    /** Searches for every device and service (ssdp:all). */
    public void search() {
        search("ssdp:all");
    }

    /** Searches for the devices the header names: a UDN, a device type or a service type. */
    public void search(UpnpHeader searchType) {
        search(searchType.getString());
    }

    private void search(String target) {
        configuration.getExecutor().execute(protocolFactory.createSendingSearch(target, SEARCH_MX_SECONDS));
    }

    /** Subscribes in the background. */
    public void execute(SubscriptionCallback callback) {
        callback.setControlPoint(this);
        configuration.getExecutor().execute(callback);
    }

    /** Runs an action in the background. */
    public void execute(ActionCallback callback) {
        // Nothing is returned in this stub, unlike Cling's ControlPoint, whose execute of an
        // action callback returns the Future of the background run.
        callback.setControlPoint(this);
        configuration.getExecutor().execute(callback);
    }
}
