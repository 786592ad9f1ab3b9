// Stand-in for org.fourthline.cling.model.meta.Action: written for this app from its calls.
package org.fourthline.cling.model.meta;

import java.util.ArrayList;
import java.util.List;

/** An action of a service with its arguments in description order. */
public class Action<S extends Service> {
    private final String name;
    private final ActionArgument<S>[] arguments;
    private S service;

    @SuppressWarnings("unchecked")
    public Action(String name, ActionArgument[] arguments) {
        this.name = name;
        this.arguments = arguments != null ? arguments : new ActionArgument[0];
        for (ActionArgument a : this.arguments) a.setAction(this);
    }

    public String getName() {
        return name;
    }

    public S getService() {
        return service;
    }

    public void setService(S service) {
        this.service = service;
    }

    public ActionArgument<S>[] getInputArguments() {
        return filter(ActionArgument.Direction.IN);
    }

    public ActionArgument<S>[] getOutputArguments() {
        return filter(ActionArgument.Direction.OUT);
    }

    public ActionArgument<S> getInputArgument(String name) {
        return find(getInputArguments(), name);
    }

    public ActionArgument<S> getOutputArgument(String name) {
        return find(getOutputArguments(), name);
    }

    private static <S extends Service> ActionArgument<S> find(ActionArgument<S>[] args, String name) {
        // Only the exact argument name matches here; Cling's Action also matches an argument's
        // aliases.
        for (ActionArgument<S> a : args) if (a.getName().equals(name)) return a;
        return null;
    }

    @SuppressWarnings("unchecked")
    private ActionArgument<S>[] filter(ActionArgument.Direction direction) {
        List<ActionArgument<S>> list = new ArrayList<ActionArgument<S>>();
        for (ActionArgument<S> a : arguments) if (a.getDirection() == direction) list.add(a);
        return list.toArray(new ActionArgument[0]);
    }

    @Override
    public String toString() {
        return "(Action) " + name;
    }
}
