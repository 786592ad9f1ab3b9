// Stand-in for org.fourthline.cling.model.types.ErrorCode: written for this app from its calls.
package org.fourthline.cling.model.types;

/** UPnP control error codes (UDA 1.0, 3.2.2). */
public enum ErrorCode {
    INVALID_ACTION(401, "No action by that name at this service"),
    INVALID_ARGS(402, "Not enough IN args, too many IN args, or an IN arg of the wrong name"),
    ACTION_FAILED(501, "Action failed"),
    ARGUMENT_VALUE_INVALID(600, "The argument value is invalid"),
    ARGUMENT_VALUE_OUT_OF_RANGE(601, "The argument value is out of range"),
    OPTIONAL_ACTION(602, "The requested action is optional and is not implemented by the device"),
    OUT_OF_MEMORY(603, "The device does not have sufficient memory to complete the action"),
    HUMAN_INTERVENTION_REQUIRED(604, "The device requires human intervention to proceed"),
    /**
     * The list ends at 605 here, whereas Cling's ErrorCode also has the codes from 606 on and a
     * getByCode lookup.
     */
    ARGUMENT_TOO_LONG(605, "A string argument is too long");

    private final int code;
    private final String description;

    ErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
