/*
 * Supplies the inherited UPnP media service with a new ServerConfig as its cling service
 * configuration.
 */
package com.evdelin.app.upnpcast.httpserver;

import app.httpserver.UpnpMediaService;

import org.fourthline.cling.UpnpServiceConfiguration;

import app.upnp6.ServerConfig;

public class UpnpHttpServiceImpl extends UpnpMediaService {
    @Override
    protected UpnpServiceConfiguration createConfiguration() {
        return new ServerConfig();
    }
}
