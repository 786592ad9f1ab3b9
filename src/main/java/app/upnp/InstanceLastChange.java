/*
 * Binds a LastChange to a single instance ID, so callers can read that instance's evented values
 * by variable class alone. getEventedValue forwards the stored ID and the requested class to the
 * LastChange.
 */
package app.upnp;

import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.lastchange.EventedValue;
import org.fourthline.cling.support.lastchange.LastChange;

public class InstanceLastChange
{
    private UnsignedIntegerFourBytes instanceId;
    private LastChange lastChange;

    public InstanceLastChange(UnsignedIntegerFourBytes instanceId, LastChange lastChange)
    {
        this.instanceId = instanceId;
        this.lastChange = lastChange;
    }

    public EventedValue getEventedValue(Class variable)
    {
        return lastChange.getEventedValue(instanceId, variable);
    }
}
