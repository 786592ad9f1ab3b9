/*
 * Limits AVTransport LastChange parsing to seven variables. getEventedVariables hands the parent
 * parser the shared set of accepted variable classes. createValue turns each accepted element name
 * into the matching variable object built from its attributes. Any other name yields null.
 */
package app.upnp;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.fourthline.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportVariable;
import org.fourthline.cling.support.lastchange.EventedValue;

public class AvTransportEventParser extends AVTransportLastChangeParser
{
    /**
     * The set is static and public, so every instance of this parser sees the same set, and any
     * change to it affects all of them. It is filled once through an anonymous HashSet subclass
     * whose initializer block adds the classes.
     */
    public static Set eventedVariables =
    new HashSet()
    {{
        // AVTransport
        add(AVTransportVariable.TransportState.class);
        add(AVTransportVariable.NumberOfTracks.class);
        add(AVTransportVariable.CurrentTrackURI.class);
        add(AVTransportVariable.AVTransportURI.class);
        add(AVTransportVariable.NextAVTransportURI.class);

        // AVTransportInfo
        add(AVTransportVariable.RelativeTimePosition.class);
        add(AVTransportVariable.AbsoluteTimePosition.class);
    }}
    ;
    
    @Override
    protected Set getEventedVariables() {
        return eventedVariables;
    }

     /**
      * Each branch compares the element name with a variable class's simple name. For example,
      * "TransportState" builds a TransportState from the attributes. The seven names checked here
      * are the same seven classes listed in eventedVariables.
      */
     @Override
    protected EventedValue createValue(String name, Map.Entry[] attributes) {
        // AVTransport
        if (name.equals(AVTransportVariable.TransportState.class.getSimpleName()))
            return new AVTransportVariable.TransportState(attributes);
        if (name.equals(AVTransportVariable.RelativeTimePosition.class.getSimpleName()))
            return new AVTransportVariable.RelativeTimePosition(attributes);
        if (name.equals(AVTransportVariable.AbsoluteTimePosition.class.getSimpleName()))
            return new AVTransportVariable.AbsoluteTimePosition(attributes);
        if (name.equals(AVTransportVariable.CurrentTrackURI.class.getSimpleName()))
            return new AVTransportVariable.CurrentTrackURI(attributes);
        if (name.equals(AVTransportVariable.AVTransportURI.class.getSimpleName()))
            return new AVTransportVariable.AVTransportURI(attributes);
        if (name.equals(AVTransportVariable.NextAVTransportURI.class.getSimpleName()))
            return new AVTransportVariable.NextAVTransportURI(attributes);
        if (name.equals(AVTransportVariable.NumberOfTracks.class.getSimpleName()))
            return new AVTransportVariable.NumberOfTracks(attributes);

        // Reached for any name outside the list, such as "CurrentPlayMode".
        return null;
    }
}
