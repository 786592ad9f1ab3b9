// Stand-in for org.fourthline.cling.support.avtransport.lastchange.AVTransportLastChangeParser: written for this app from its calls.
package org.fourthline.cling.support.avtransport.lastchange;

import org.fourthline.cling.support.lastchange.LastChangeParser;

/** The LastChange parser of AVTransport; subclasses say which AVTransportVariables to read. */
public class AVTransportLastChangeParser extends LastChangeParser {
}
