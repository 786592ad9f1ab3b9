package app.upnp;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.fourthline.cling.support.lastchange.EventedValue;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlVariable;

// Parses only the Volume variable of RenderingControl LastChange events.
public class RenderingControlParser extends RenderingControlLastChangeParser
{
    /**
     * One mutable set is shared by every instance, and getEventedVariables() returns this same object.
     */
    @SuppressWarnings("serial")
	public static Set supportedVariables = new HashSet()
    {
	    {
	        add(RenderingControlVariable.Volume.class);
	    }
	};

	@Override
    protected EventedValue createValue(String name, Map.Entry[] attributes)
    {
        // Only the exact name "Volume" yields a value. Any other variable gives null.
        if (name.equals(RenderingControlVariable.Volume.class.getSimpleName()))
            return new RenderingControlVariable.Volume(attributes);
        return null;
	}

	@Override
    protected Set getEventedVariables() {
        return RenderingControlParser.supportedVariables;
    }
}
