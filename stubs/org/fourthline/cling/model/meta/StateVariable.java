// Stand-in for org.fourthline.cling.model.meta.StateVariable: written for this app from its calls.
package org.fourthline.cling.model.meta;

public class StateVariable<S extends Service> {
    private final String name;
    private final StateVariableTypeDetails typeDetails;
    private final StateVariableEventDetails eventDetails;
    private S service;

    public StateVariable(String name, StateVariableTypeDetails typeDetails, StateVariableEventDetails eventDetails) {
        this.name = name;
        this.typeDetails = typeDetails;
        this.eventDetails = eventDetails != null ? eventDetails : new StateVariableEventDetails(true);
    }

    public StateVariable(String name, StateVariableTypeDetails typeDetails) {
        this(name, typeDetails, null);
    }

    public String getName() {
        return name;
    }

    public StateVariableTypeDetails getTypeDetails() {
        return typeDetails;
    }

    public StateVariableEventDetails getEventDetails() {
        return eventDetails;
    }

    public S getService() {
        return service;
    }

    void setService(S service) {
        // Silently replaces a service that was already set, whereas Cling's StateVariable throws
        // IllegalStateException in that case.
        this.service = service;
    }

    @Override
    public String toString() {
        return "(StateVariable) " + name + ", " + typeDetails.getDatatype();
    }
}
