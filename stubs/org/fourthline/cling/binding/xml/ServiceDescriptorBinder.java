// Stand-in for org.fourthline.cling.binding.xml.ServiceDescriptorBinder: written for this app from its calls.
package org.fourthline.cling.binding.xml;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.ActionArgument;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.meta.StateVariable;
import org.fourthline.cling.model.meta.StateVariableAllowedValueRange;
import org.fourthline.cling.model.meta.StateVariableEventDetails;
import org.fourthline.cling.model.meta.StateVariableTypeDetails;
import org.fourthline.cling.model.types.Datatype;
import org.w3c.dom.Element;

/**
 * Reads a service description (SCPD, UDA 1.0, 2.5) into a service: its actions with their
 * arguments, and its state variables with datatype and allowed value range. A
 * vendor datatype is read as a string.
 */
public class ServiceDescriptorBinder {

    public RemoteService describe(RemoteService service, String xml) throws DescriptorBindingException {
        Element scpd = Xml.parse(xml);
        if (!"scpd".equals(Xml.localName(scpd)))
            throw new DescriptorBindingException("Root element is not <scpd>: " + scpd.getNodeName());

        List<StateVariable> variables = new ArrayList<StateVariable>();
        for (Element e : Xml.children(Xml.child(scpd, "serviceStateTable"), "stateVariable")) {
            String name = Xml.text(e, "name");
            if (name == null) continue;
            Datatype.Builtin builtin = Datatype.Builtin.getByDescriptorName(Xml.text(e, "dataType"));
            // An unknown datatype becomes STRING in this stub, unlike Cling, which gives it a
            // CustomDatatype carrying the name from the description.
            Datatype datatype = (builtin != null ? builtin : Datatype.Builtin.STRING).getDatatype();
            StateVariableAllowedValueRange range = null;
            Element r = Xml.child(e, "allowedValueRange");
            if (r != null) {
                try {
                    range = new StateVariableAllowedValueRange(number(Xml.text(r, "minimum"), 0),
                            number(Xml.text(r, "maximum"), Long.MAX_VALUE));
                } catch (NumberFormatException ex) {
                    range = null; // an unreadable range is no range
                }
            }
            String sendEvents = e.getAttribute("sendEvents");
            variables.add(new StateVariable(name,
                    new StateVariableTypeDetails(datatype, range),
                    new StateVariableEventDetails(!"no".equalsIgnoreCase(sendEvents.trim()))));
        }

        List<Action> actions = new ArrayList<Action>();
        for (Element e : Xml.children(Xml.child(scpd, "actionList"), "action")) {
            String name = Xml.text(e, "name");
            if (name == null) continue;
            List<ActionArgument> args = new ArrayList<ActionArgument>();
            for (Element a : Xml.children(Xml.child(e, "argumentList"), "argument")) {
                String direction = Xml.text(a, "direction");
                args.add(new ActionArgument(Xml.text(a, "name"), Xml.text(a, "relatedStateVariable"),
                        "out".equalsIgnoreCase(direction) ? ActionArgument.Direction.OUT : ActionArgument.Direction.IN));
            }
            actions.add(new Action(name, args.toArray(new ActionArgument[0])));
        }
        service.describe(actions.toArray(new Action[0]), variables.toArray(new StateVariable[0]));
        return service;
    }

    private static long number(String s, long fallback) {
        return s == null ? fallback : (long) Double.parseDouble(s.trim());
    }
}
