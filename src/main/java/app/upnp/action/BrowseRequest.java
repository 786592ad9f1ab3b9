/*
 * Runs a ContentDirectory Browse action synchronously and keeps its results for later reading.
 * browse() first clears the previous outcome, builds the invocation and runs it on the calling
 * thread through ActionCallback.Default. It then reads NumberReturned, TotalMatches and the Result
 * XML, and parses the XML with DidlParseRecovery into a DidlContentList. A failed or unparseable
 * action is returned as an ActionException rather than thrown; only a service without Browse
 * throws ActionNotImplemented. The getters report the latest browse() call, since each call
 * overwrites the plain fields.
 */
package app.upnp.action;

import android.text.TextUtils;

import app.ContentApplication;
import app.upnp.DidlContentList;
import app.upnp.DidlParseRecovery;
import app.upnp2.UpnpDao;
import app.upnp5.DidlFormatter;
import app.util.Logger2;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ErrorCode;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedVariableInteger;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.SortCriterion;

public class BrowseRequest {
    private static final String logTag = Logger2.makeTag( BrowseRequest.class);
    private static final boolean debugEnabled = ContentApplication.assertionsEnabled();

    Service service;
    private ControlPoint controlPoint;
    private DidlContentList didlResult;
    /**
     * Holds -1 while unknown; browse() resets it and fills it from the reply or, if the reply
     * lacks it, from the parsed item count.
     */
    private long numberReturned;
    /**
     * Holds -1 while unknown; if the reply omits it, browse() estimates it as numberReturned plus
     * firstResult.
     */
    private long totalMatches; 
    /**
     * Set only when assertions are enabled; otherwise it keeps its previous value, null if never
     * set.
     */
    private String resultXml;
    /**
     * Built only when debug or forced logging is on, and null otherwise.
     */
    private String requestSummary = null;

    public BrowseRequest( Service service, ControlPoint controlPoint) {
        this.service = service;
        this.controlPoint = controlPoint;
    }

    private ActionInvocation buildInvocation( String objectID, BrowseFlag browseFlag, String filter,
            long firstResult, long maxResults, SortCriterion... sortCriteria) {
        // Returns null when the service declares no Browse action, and browse() turns that into
        // ActionNotImplemented.
        Action action = service.getAction( "Browse");
        if( action == null) { 
            return null;
        } else { 
            ActionInvocation invocation = new ActionInvocation( action);
            invocation.setInput("BrowseFlag", browseFlag.toString());
            invocation.setInput("ObjectID", objectID);
            invocation.setInput("Filter", filter);
            invocation.setInput("StartingIndex", new UnsignedIntegerFourBytes( firstResult));
    
            // a RequestedCount of 0 is replaced by a default of 999
            invocation.setInput("RequestedCount", new UnsignedIntegerFourBytes( withDefaultCount( maxResults)));
            
            // SortCriterion.toString joins the varargs criteria into the single SortCriteria
            // string.
            invocation.setInput("SortCriteria", SortCriterion.toString( sortCriteria));
            return invocation;
        }
    }

    /** returns null on success, or the exception the action failed with */
    public ActionException browse( String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, 
            boolean forceLogging, SortCriterion... sortCriteria) 
            throws UpnpDao.ActionNotImplemented {
        // forceLogging builds the summary even with debug off, so a caller can read it through
        // getRequestSummary() without it being written to the debug log.
        if( debugEnabled || forceLogging) {
            requestSummary = String.format( 
                    "BrowseAction: objectId=%s, flag=%s, filter=%s, offset=%d, limit=%d, orderBy=%s",
                     objectID, browseFlag.toString(), filter, firstResult, maxResults, SortCriterion.toString(sortCriteria));
            if( debugEnabled) {
                Logger2.debug( logTag, requestSummary);
            }
        } else {
            requestSummary = null;
        }
        // Reset before the request so that a failed call does not leave the previous browse's
        // values visible through the getters.
        didlResult = null;
        numberReturned = -1;
        totalMatches = -1;
        ActionInvocation invocation = buildInvocation( objectID, browseFlag, filter, firstResult, maxResults, sortCriteria);

        if( invocation == null) { 
            throw new UpnpDao.ActionNotImplemented( "Browse");
        }

        // run() is called directly, so the action finishes on this thread before getFailure() is
        // read.
        ActionCallback callback = new ActionCallback.Default( invocation, controlPoint);
        callback.run();
        ActionException exception = invocation.getFailure();
        if( exception != null) {
            return exception;
        }

        // Both the wrapper and its Long may be null, so both are checked; a missing count leaves
        // -1 for the fallbacks below.
        UnsignedVariableInteger numberUVI = (UnsignedIntegerFourBytes) invocation.getOutput("NumberReturned").getValue();
        if( numberUVI != null) {
            Long possiblyNullNumber = numberUVI.getValue();
            if( possiblyNullNumber != null) {
                numberReturned = possiblyNullNumber.longValue();
            }
        }
        if( debugEnabled) {
            Logger2.debugValue( "BrowseAction complete: numReturned=", numberReturned);
        }

        UnsignedVariableInteger totalMatchesUVI = (UnsignedIntegerFourBytes) invocation.getOutput("TotalMatches").getValue();
        if( totalMatchesUVI != null) {
            Long possiblyNullTotalMatches = totalMatchesUVI.getValue();
            if( possiblyNullTotalMatches != null) {
                totalMatches = possiblyNullTotalMatches.longValue();
            }
        }
        if( debugEnabled) {
            Logger2.debugValue( "BrowseAction complete: totalMatches=", totalMatches);
        }

        String xml = null;
        {
            // toString() turns whatever object the Result output holds into text, and the block
            // keeps resultValue local.
            Object resultValue = invocation.getOutput("Result").getValue();
            if( resultValue != null) {
                xml = resultValue.toString();
            }
        }
        if( ContentApplication.assertionsEnabled()) {
            resultXml = xml;
        }
        // Null or empty XML counts as success with an empty list; the counts keep whatever the
        // reply gave, so a -1 count is later read as 0 by the getters.
        if( TextUtils.isEmpty( xml)) {
            Logger2.warn( logTag, "Empty xml returned from browse action: objid=" + objectID + ", flag=" + browseFlag);
            didlResult = new DidlContentList();
        } else {
            try {
                didlResult = DidlParseRecovery.parse( xml);
                // Fallback when NumberReturned was missing: 20 parsed items, for example, set
                // numberReturned to 20.
                if( numberReturned < 0) {
                    numberReturned = didlResult.getItemCount();
                    Logger2.error( logTag, "NumberReturned not returned from browse: setting to " + numberReturned);
                    ContentApplication.assertFail();
                }
                if( totalMatches < 0) {
                    // Estimates the total as if this page were the last one: firstResult 40 with
                    // 20 returned gives totalMatches 60.
                    totalMatches = numberReturned + firstResult;
                    Logger2.error( logTag, "TotalMatches not returned from browse: firstResult=" + firstResult + ", mNumberReturned=" + numberReturned);
                    ContentApplication.assertFail();
                }
            } catch( Exception e) {
                exception = new ActionException( ErrorCode.ACTION_FAILED, "Can't parse DIDL XML response: " + e, e);
                return exception;
            }
        }
        if( xml != null) {
            final int maxPrintLength = 500;
            // Logs at most the first 500 characters, or the whole XML when it is shorter.
            int firstXPrintableChars = Math.min( maxPrintLength, xml.length());
            if( debugEnabled) {
                Logger2.debug( logTag, xml.substring( 0, firstXPrintableChars));
            }
        } else {
            if( debugEnabled) {
                Logger2.debug( logTag, "browse xml is null");
            }
        }

        if( debugEnabled) {
            Logger2.debug( logTag, DidlFormatter.describeDescMetas( didlResult.getDescMetas()));
        }
        return null;
    }

    /**
     * Maps 0 to 999 and passes any other value through unchanged: 0 becomes 999, and 50 stays 50.
     */
    private long withDefaultCount( long requestedCount) {
        long defaultCount = 999;
        long result = requestedCount == 0 ? defaultCount : requestedCount;
        return result;
    }

    public DidlContentList getDidlResult() {
        return didlResult;
    }

    public String getRequestSummary() {
        return requestSummary;
    }

    public long getNumberReturned() {
        final long n = numberReturned;
        // A negative value means no count was obtained, for example before any browse or after a
        // failed one; it calls assertFail() and reports 0.
        if( n < 0) {
            ContentApplication.assertFail();
            return 0;
        } else {
            return n;
        }
    }

    public String getResultXml() {
        return resultXml;
    }

    public long getTotalMatches() {
        final long tm = totalMatches;
        // As with getNumberReturned(), a negative total calls assertFail() and is reported as 0.
        if( tm < 0) {
            ContentApplication.assertFail();
            return 0;
        }
        return tm;
    }
}
