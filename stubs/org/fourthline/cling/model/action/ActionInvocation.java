// Stand-in for org.fourthline.cling.model.action.ActionInvocation: written for this app from its calls.
package org.fourthline.cling.model.action;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.ActionArgument;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.profile.ClientInfo;
import org.fourthline.cling.model.types.InvalidValueException;

/**
 * One call of an action: the input values, and after the call either the output values or the
 * failure. The sender fills the outputs with setOutput, or sets the failure.
 */
public class ActionInvocation<S extends Service> {
    private final Action<S> action;
    private final ClientInfo clientInfo;
    private final Map<String, ActionArgumentValue<S>> input = new LinkedHashMap<String, ActionArgumentValue<S>>();
    private final Map<String, ActionArgumentValue<S>> output = new LinkedHashMap<String, ActionArgumentValue<S>>();
    private ActionException failure;

    public ActionInvocation(Action<S> action) {
        this(action, null, null);
    }

    public ActionInvocation(Action<S> action, ClientInfo clientInfo) {
        this(action, null, clientInfo);
    }

    public ActionInvocation(Action<S> action, ActionArgumentValue<S>[] input, ClientInfo clientInfo) {
        if (action == null) throw new IllegalArgumentException("Action can not be null");
        this.action = action;
        this.clientInfo = clientInfo;
        if (input != null) for (ActionArgumentValue<S> v : input) setInput(v);
    }

    public Action<S> getAction() {
        return action;
    }

    /** The client info, or null */
    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public ActionException getFailure() {
        return failure;
    }

    public void setFailure(ActionException failure) {
        this.failure = failure;
    }

    /** The input values in the order they were set. */
    @SuppressWarnings("unchecked")
    public ActionArgumentValue<S>[] getInput() {
        return input.values().toArray(new ActionArgumentValue[0]);
    }

    public ActionArgumentValue<S> getInput(String name) {
        return input.get(name);
    }

    /** Sets an input by argument name; a string is converted to the argument's datatype. */
    public void setInput(String name, Object value) throws InvalidValueException {
        ActionArgument<S> argument = action.getInputArgument(name);
        if (argument == null) throw new IllegalArgumentException("No input argument " + name + " in " + action.getName());
        setInput(new ActionArgumentValue<S>(argument, value));
    }

    public void setInput(ActionArgumentValue<S> value) {
        input.put(value.getArgument().getName(), value);
    }

    public ActionArgumentValue<S> getOutput(String name) {
        return output.get(name);
    }

    public Map<String, ActionArgumentValue<S>> getOutputMap() {
        return Collections.unmodifiableMap(output);
    }

    /** Sets an output by argument name; the string from the response is converted to the argument's datatype. */
    public void setOutput(String name, Object value) throws InvalidValueException {
        ActionArgument<S> argument = action.getOutputArgument(name);
        if (argument == null) throw new IllegalArgumentException("No output argument " + name + " in " + action.getName());
        setOutput(new ActionArgumentValue<S>(argument, value));
    }

    public void setOutput(ActionArgumentValue<S> value) {
        output.put(value.getArgument().getName(), value);
    }

    @Override
    public String toString() {
        return "(ActionInvocation) " + action.getName();
    }
}
