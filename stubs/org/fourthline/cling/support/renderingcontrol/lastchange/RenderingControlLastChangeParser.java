// Stand-in for org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlLastChangeParser: written for this app from its calls.
package org.fourthline.cling.support.renderingcontrol.lastchange;

import org.fourthline.cling.support.lastchange.LastChangeParser;

/** The LastChange parser of RenderingControl; subclasses say which RenderingControlVariables to read. */
public class RenderingControlLastChangeParser extends LastChangeParser {
}
