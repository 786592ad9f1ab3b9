// Stand-in for org.fourthline.cling.model.meta.Service: written for this app from its calls.
package org.fourthline.cling.model.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.model.types.ServiceType;

/**
 * A service of a device: its actions and state variables by name. The two maps are open to
 * callers, which may add an action or variable the description lacks.
 */
public abstract class Service<D extends Device, S extends Service> {
    private final ServiceType serviceType;
    private final ServiceId serviceId;
    /** The actions, by name. */
    public final Map<String, Action> c = new LinkedHashMap<String, Action>();
    /** The state variables, by name. */
    public final Map<String, StateVariable> d = new LinkedHashMap<String, StateVariable>();
    private D device;
    private boolean described;

    protected Service(ServiceType serviceType, ServiceId serviceId) {
        this.serviceType = serviceType;
        this.serviceId = serviceId;
    }

    /** Sets the actions and state variables from the service description, and links them to this service. */
    @SuppressWarnings("unchecked")
    public void describe(Action[] actions, StateVariable[] stateVariables) {
        for (StateVariable sv : stateVariables) {
            sv.setService(this);
            d.put(sv.b(), sv);
        }
        for (Action a : actions) {
            a.j(this);
            c.put(a.d(), a);
        }
        described = true;
    }

    /** True once the service description has been read. */
    public boolean isDescribed() {
        return described;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    public Action<S> getAction(String name) {
        return c.get(name);
    }

    public Action[] getActions() {
        return c.values().toArray(new Action[0]);
    }

    /** getStateVariable */
    public StateVariable<S> i(String name) {
        return d.get(name);
    }

    public D getDevice() {
        return device;
    }

    void setDevice(D device) {
        this.device = device;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + serviceId;
    }
}
