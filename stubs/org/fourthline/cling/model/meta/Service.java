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
    public final Map<String, Action> actions = new LinkedHashMap<String, Action>();
    /** The state variables, by name. */
    public final Map<String, StateVariable> stateVariables = new LinkedHashMap<String, StateVariable>();
    private D device;
    private boolean described;

    protected Service(ServiceType serviceType, ServiceId serviceId) {
        this.serviceType = serviceType;
        this.serviceId = serviceId;
    }

    /** Sets the actions and state variables from the service description, and links them to this service. */
    @SuppressWarnings("unchecked")
    public void describe(Action[] actions, StateVariable[] stateVariables) {
        // Actions and state variables are set here after construction, whereas Cling's Service
        // takes them as arrays in its constructor.
        for (StateVariable sv : stateVariables) {
            sv.setService(this);
            this.stateVariables.put(sv.getName(), sv);
        }
        for (Action a : actions) {
            a.setService(this);
            this.actions.put(a.getName(), a);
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
        return actions.get(name);
    }

    public Action[] getActions() {
        return actions.values().toArray(new Action[0]);
    }

    public StateVariable<S> getStateVariable(String name) {
        return stateVariables.get(name);
    }

    public D getDevice() {
        return device;
    }

    void setDevice(D device) {
        // Silently replaces a device that was already set, whereas Cling's Service throws
        // IllegalStateException in that case.
        this.device = device;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + serviceId;
    }
}
