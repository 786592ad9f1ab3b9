/*
 * Runs a UPnP Search action synchronously and keeps its outcome in fields that the getters read
 * afterwards, so search() must be called before them and each call overwrites the previous result.
 * createInvocation() fills in the inputs, using getSearchAction() to find the service's Search
 * action or, when the device's preference allows, to build one and register it on the service.
 * executeSearch() runs the invocation on the current thread, reads the two counts, repairs
 * inconsistent totals, and parses the DIDL Result into a DidlContentList. Action failures come
 * back as a returned ActionException, while a missing Search action is thrown as
 * ActionNotImplemented.
 */
package app.upnp.action;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.ContentApplication;
import app.media2.DeviceLookup;
import app.upnp.DidlContentList;
import app.upnp.DidlParseRecovery;
import app.upnp2.DeviceCapabilities;
import app.upnp2.UpnpDao;
import app.upnp4.UpnpPrefs;
import app.util.Logger2;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpHeaders;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.model.message.header.UserAgentHeader;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.ActionArgument;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.meta.StateVariable;
import org.fourthline.cling.model.meta.StateVariableEventDetails;
import org.fourthline.cling.model.meta.StateVariableTypeDetails;
import org.fourthline.cling.model.profile.ClientInfo;
import org.fourthline.cling.model.types.Datatype.Builtin;
import org.fourthline.cling.model.types.ErrorCode;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedVariableInteger;
import org.fourthline.cling.support.model.SortCriterion;

public class SearchAction {
    private static final String TAG = Logger2.tagOf(SearchAction.class);
    private static final boolean DEBUG = ContentApplication.assertionsEnabled();

    /**
     * Filled only when assertions are enabled; otherwise it stays null.
     */
    private String resultXml;
    private DidlContentList container;
    /**
     * -1 means the server did not report the value; the getters turn a negative value into 0 after
     * an assertion failure.
     */
    private long numberReturned, totalMatches;
    /**
     * Set when totalMatches was estimated from the returned page rather than taken from the
     * server.
     */
    private boolean totalMatchesAdjusted = false;
    private Service service;
    private ControlPoint controlPoint;

    public SearchAction(Service service, ControlPoint controlPoint) {
        this.service = service;
        this.controlPoint = controlPoint;
    }

    /**
     * Does nothing when service.getStateVariable(name) already gives a value, so declaring the same name twice is
     * harmless.
     */
    private void declareStateVariable(String name, Builtin type, boolean sendEvents) {
        if (service.getStateVariable(name) != null) {
            return;
        }
        StateVariable sv = new StateVariable(
                name, new StateVariableTypeDetails(type.getDatatype())
        , new StateVariableEventDetails(sendEvents)
        );
        // Writes straight into the service's own map, so the synthesized action's arguments can
        // find their related state variables by name.
        service.stateVariables.put(name, sv);
    }

    private ActionException executeSearch(DeviceCapabilities deviceCapabilities,
                                          String objectID, String searchCriteria, String filter,
                                          long startIndex, long requestedCount,
                                          SortCriterion... orderBy) throws UpnpDao.ActionNotImplemented {
        if (ContentApplication.assertionsEnabled()) {
            Logger2.debug(TAG, String.format("SearchAction: objectId=%s, criteria=%s, filter=%s, offset=%d, limit=%d",
                objectID, searchCriteria, filter, startIndex, requestedCount));
        }

        // Clears the previous result first, so a failed call leaves getResult() null and both
        // counts at -1.
        container = null;
        numberReturned = totalMatches = -1;

        ActionInvocation invocation = createInvocation(deviceCapabilities, objectID, searchCriteria, filter, startIndex, requestedCount, orderBy);
        if (invocation == null) {
            throw new UpnpDao.ActionNotImplemented("Search");
        }
        // Runs synchronously on the current thread; errors land on the invocation instead of being
        // thrown.
        new ActionCallback.Default(invocation, controlPoint).run();

        ActionException e = invocation.getFailure();
        if (e != null) {
            // Returned instead of thrown, so callers must check the return value before using the
            // getters.
            return e;
        }

        {
            UnsignedVariableInteger numRetobj = (UnsignedIntegerFourBytes) invocation.getOutput("NumberReturned").getValue();
            if (numRetobj != null) {
                Long num = numRetobj.getValue();
                if (num != null) {
                    numberReturned = num;
                }
            }
        }
        if(DEBUG) {
            Logger2.debug("SearchAction complete: numReturned=", numberReturned);
        }

        {
            UnsignedVariableInteger numMatchobj = (UnsignedIntegerFourBytes) invocation.getOutput("TotalMatches").getValue();
            if (numMatchobj != null) {
                Long num = numMatchobj.getValue();
                if (num != null) {
                    totalMatches = num;
                }
            }
        }
        if(DEBUG) {
            Logger2.debug("SearchAction complete: totalMatches=", totalMatches);
        }

        // Server reported fewer matches than it returned: estimate the total from this page
        if(totalMatches < numberReturned) {
            totalMatchesAdjusted = true;
            totalMatches = startIndex + numberReturned;
            if(numberReturned >= requestedCount) {
                totalMatches += 10;
            }
            if(DEBUG) {
                Logger2.debug(TAG, "    setting totalMatches=" + totalMatches);
            }
        }
        else {
            // Keeps the total from falling below the requested offset: startIndex 50 with a
            // reported total of 30 gives 50.
            if(startIndex > 0 && totalMatches < startIndex) {
                totalMatches = startIndex;
            }
        }

        {
            String xml = null;
            Object resultObj = invocation.getOutput("Result").getValue();
            if (resultObj != null) {
                xml = resultObj.toString();
            }
            if(ContentApplication.assertionsEnabled()) {
                resultXml = xml;
            }
            // A missing or empty Result is treated as an empty list, not as an error.
            if (xml == null || TextUtils.isEmpty(xml)) {
                if(DEBUG) {
                    Logger2.warn(TAG, "Empty xml returned from search action");
                }
                container = new DidlContentList();
            }
            else {
                try {
                    container = DidlParseRecovery.parse(xml);
                    // These fallbacks apply only when the server omitted the counts; they derive
                    // them from the parsed list, for example 7 parsed items at offset 0 give 7 for
                    // both.
                    if(numberReturned < 0) {
                        ContentApplication.assertFail();
                        numberReturned = container.getCount();
                    }
                    if(totalMatches < 0) {
                        ContentApplication.assertFail();
                        totalMatches = startIndex + numberReturned;
                    }
                } catch (Exception ex) {
                    // A parse failure is reported like an action failure, and container stays
                    // null.
                    return new ActionException(ErrorCode.ACTION_FAILED, "Can't parse DIDL XML response: " + ex, ex);
                }
            }

            if (xml != null) {
                // Caps the debug output at the first 500 characters of the response.
                int maxXmlLength = Math.min(500, xml.length());
                if(DEBUG) {
                    Logger2.debug(TAG, xml.substring(0, maxXmlLength));
                }
            } else {
                if(DEBUG) {
                    Logger2.debug(TAG, "search xml is null");
                }
            }
        }

        return null;
    }

    /**
     * Returns null only when no Search action is available; executeSearch() turns that into
     * ActionNotImplemented.
     */
    private ActionInvocation createInvocation(DeviceCapabilities deviceCapabilities,
                                              String objectID, String searchCriteria, String filter,
                                              long startIndex, long requestedCount,
                                              SortCriterion... orderBy) {
        ClientInfo clientInfo = null;
        Action action = getSearchAction();
        if (action == null) {
            return null;
        }

        // Only servers of this type get a custom User-Agent header, built with the Android release
        // version, attached through ClientInfo; every other server gets no client info.
        if (deviceCapabilities.getServerType() == 8) {
            UpnpHeaders headers = new UpnpHeaders();
            {
                String userAgent = String.format("Android/%s UPnP/1.0 BubbleUPnP/2.8.4", Build.VERSION.RELEASE);
                headers.add(UpnpHeader.Type.USER_AGENT, new UserAgentHeader(userAgent));
            }
            clientInfo = new ClientInfo(headers);
        }
        ActionInvocation invocation = new ActionInvocation(action, clientInfo);
        invocation.setInput("ContainerID", objectID);
        invocation.setInput("SearchCriteria", searchCriteria);
        invocation.setInput("Filter", filter);
        invocation.setInput("StartingIndex", new UnsignedIntegerFourBytes(startIndex));
        // A requested count of 0 is sent as 999.
        invocation.setInput("RequestedCount", new UnsignedIntegerFourBytes(requestedCountOrDefault(requestedCount)));
        // The sort criteria joined into a single string from the varargs, in the order given.
        invocation.setInput("SortCriteria", SortCriterion.toString(orderBy));

        return invocation;
    }

    @SuppressWarnings("unchecked")
    private Action getSearchAction() {
        // After the first synthesis the action stays registered on the service, so later calls
        // return it from here.
        final Action existing = service.getAction("Search");
        if(existing != null) {
            return existing;
        }

        final Context context = ContentApplication.getAppContext();
        // The device's UDN identifier keys the preference lookup that decides whether an action
        // the device does not declare may be created.
        final String typeCode = service.getDevice().getIdentity().getUdn().getIdentifierString();
        final DeviceLookup deviceLookup = DeviceLookup.of("UPNP", typeCode);
        if(!UpnpPrefs.isKeepEnabled(context, deviceLookup)) {
            return null;
        }

        // Builds the argument list with six inputs and four outputs, each bound to a related state
        // variable that is declared on the service if it is absent.
        Action action = null;
        {
            ActionArgument containerId = new ActionArgument(
                "ContainerID", "A_ARG_TYPE_Search_ContainerID", ActionArgument.Direction.IN);
            declareStateVariable("A_ARG_TYPE_Search_ContainerID", Builtin.STRING, false);

            ActionArgument searchCriteria = new ActionArgument(
                "SearchCriteria", "A_ARG_TYPE_Search_SearchCriteria", ActionArgument.Direction.IN);
            declareStateVariable("A_ARG_TYPE_Search_SearchCriteria", Builtin.STRING, false);

            ActionArgument filter = new ActionArgument(
                "Filter", "A_ARG_TYPE_Search_Filter", ActionArgument.Direction.IN);
            declareStateVariable("A_ARG_TYPE_Search_Filter", Builtin.STRING, false);

            ActionArgument startIndex = new ActionArgument(
                "StartingIndex", "A_ARG_TYPE_Search_StartingIndex", ActionArgument.Direction.IN);
            declareStateVariable("A_ARG_TYPE_Search_StartingIndex", Builtin.UI4, false);

            ActionArgument count = new ActionArgument(
                "RequestedCount", "A_ARG_TYPE_Search_RequestedCount", ActionArgument.Direction.IN);
            declareStateVariable("A_ARG_TYPE_Search_RequestedCount", Builtin.UI4, false);

            ActionArgument sort = new ActionArgument(
                "SortCriteria", "A_ARG_TYPE_Search_SortCriteria", ActionArgument.Direction.IN);
            declareStateVariable("A_ARG_TYPE_Search_SortCriteria", Builtin.STRING, false);

            ActionArgument result = new ActionArgument(
                "Result", "A_ARG_TYPE_Search_Result", ActionArgument.Direction.OUT);
            declareStateVariable("A_ARG_TYPE_Search_Result", Builtin.STRING, false);

            ActionArgument numreturned = new ActionArgument(
                "NumberReturned", "A_ARG_TYPE_Search_NumberReturned", ActionArgument.Direction.OUT);
            declareStateVariable("A_ARG_TYPE_Search_NumberReturned", Builtin.UI4, false );

            ActionArgument totalmatches = new ActionArgument(
                "TotalMatches", "A_ARG_TYPE_Search_TotalMatches", ActionArgument.Direction.OUT);
            declareStateVariable("A_ARG_TYPE_Search_TotalMatches", Builtin.UI4, false );

            ActionArgument updateID = new ActionArgument(
                "UpdateID", "A_ARG_TYPE_Search_UpdateID", ActionArgument.Direction.OUT);
            declareStateVariable("A_ARG_TYPE_Search_UpdateID", Builtin.UI4, false );

            Action search = new Action("Search", new ActionArgument[]{
                containerId, searchCriteria, filter,
                startIndex, count, sort,
                result, numreturned, totalmatches, updateID
            });
            search.setService(service);
            // Registers the action on the shared service object, so it becomes visible to every
            // other user of that service.
            service.actions.put("Search", search);
            action = search;
        }
        return action;
    }

    private long requestedCountOrDefault(long requestedCount) {
        return requestedCount == 0 ? 999 : requestedCount;
    }

    public DidlContentList getResult() {
        return this.container;
    }

    public long getNumberReturned() {
        if(numberReturned < 0) {
            ContentApplication.assertFail();
            return 0L;
        }
        return numberReturned;
    }

    public String getResultXml() {
        return resultXml;
    }

    public long getTotalMatches() {
        if(totalMatches < 0) {
            ContentApplication.assertFail();
            return 0;
        }
        return totalMatches;
    }

    public boolean isTotalMatchesAdjusted() {
        return totalMatchesAdjusted;
    }

    /**
     * Public entry point; after it returns null, getResult(), getNumberReturned() and
     * getTotalMatches() describe this page.
     */
    public ActionException search(DeviceCapabilities deviceCapabilities,
                                  String objectID, String searchCriteria, String filter,
                                  long startIndex, long requestedCount,
                                  SortCriterion... orderBy) throws UpnpDao.ActionNotImplemented {
        return executeSearch(deviceCapabilities, objectID, searchCriteria, filter, startIndex, requestedCount, orderBy);
    }
}
