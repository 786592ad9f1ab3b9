// Stand-in for org.fourthline.cling.model.meta.ActionArgument: written for this app from its calls.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.Datatype;

/** An argument of an action; its datatype is that of its related state variable. */
public class ActionArgument<S extends Service> {
    public enum Direction { IN, OUT }

    private final String name;
    private final String relatedStateVariableName;
    private final Direction direction;
    private Action<S> action;

    public ActionArgument(String name, String relatedStateVariableName, Direction direction) {
        this.name = name;
        this.relatedStateVariableName = relatedStateVariableName;
        this.direction = direction;
    }

    public String getName() {
        return name;
    }

    public Direction getDirection() {
        return direction;
    }

    public Action<S> getAction() {
        return action;
    }

    void setAction(Action<S> action) {
        this.action = action;
    }

    /** The datatype of the related state variable, or null while it is not known. */
    public Datatype getDatatype() {
        // Returns null when the action, service or related state variable is missing; Cling
        // resolves the datatype through the service's related state variable and has no such null
        // result.
        if (action == null || action.getService() == null) return null;
        StateVariable sv = action.getService().getStateVariable(relatedStateVariableName);
        return sv == null ? null : sv.getTypeDetails().getDatatype();
    }

    @Override
    public String toString() {
        return "(" + direction + ") " + name;
    }
}
