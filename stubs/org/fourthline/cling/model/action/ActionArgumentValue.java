// Stand-in for org.fourthline.cling.model.action.ActionArgumentValue: written for this app from its calls.
package org.fourthline.cling.model.action;

import org.fourthline.cling.model.VariableValue;
import org.fourthline.cling.model.meta.ActionArgument;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.InvalidValueException;

/** The value of one argument of an action call, converted to the argument's datatype. */
public class ActionArgumentValue<S extends Service> extends VariableValue {
    private final ActionArgument<S> argument;

    public ActionArgumentValue(ActionArgument<S> argument, Object value) throws InvalidValueException {
        super(argument.getDatatype(), value);
        this.argument = argument;
    }

    public ActionArgument<S> getArgument() {
        return argument;
    }
}
