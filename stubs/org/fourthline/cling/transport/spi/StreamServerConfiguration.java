/* Stand-in for org.fourthline.cling.transport.spi.StreamServerConfiguration: written for this app from its calls. */
package org.fourthline.cling.transport.spi;

/** The settings of a stream server. */
public interface StreamServerConfiguration {
}
