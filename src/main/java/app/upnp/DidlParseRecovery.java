package app.upnp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.seamless.xml.ParserException;
import org.xml.sax.SAXParseException;

import app.ContentApplication;
import app.util.Logger2;

/**
 * Returns a valid DIDLContnet object if the XML data can be corrected.
 */
public abstract class DidlParseRecovery {
    private static final String logTag = Logger2.getTag(DidlParseRecovery.class);
    private static final boolean debugEnabled = ContentApplication.assertionsEnabled();

    private static DidlContentList parseDidl(String didl) throws ParserException {
        return new DidlContentParser().parseContent(didl);
    }

    /**
     * Retries parsing up to five times, each time declaring one more missing
     * namespace prefix.
     */
    private static DidlContentList fixNamespaceAndParse(String didl, Exception orgEx) {
        // ex always holds the latest failure, so each pass reads the prefix that the most recent
        // parse reported.
        Exception ex = orgEx;
        for (int i = 0; i < 5; i++) {
            // The declaration always goes on the first "<DIDL-Lite" tag, so it covers prefixes
            // used anywhere inside that element.
            didl = addMissingNamespace("DIDL-Lite", didl, ex);
            // Null means the failure named no undefined prefix, or nothing could be inserted.
            // Retrying would only repeat the same input.
            if (didl == null)
                break;
            try {
                return parseDidl(didl);
            }
            catch (Exception exNext)
            {
                if (debugEnabled)Logger2.log(logTag, "Fixing namespace prefix didn't work: " + exNext);
                ex = exNext;
            }
        }
        return null;
    }

    /**
     * Searches for an undeclared prefix NS and adds that prefix NS with that
     * prefix name. This is in an iterative approach, since there can be
     * multiple undeclared namespaces in a tag.
     *
     * @param tag
     *            the outher tag name
     * @param xml
     * @param e
     * @return a form of the xml that may be a fix if non null
     */
    protected static String addMissingNamespace(String tag, String xml, Exception e) {
        Throwable cause = e;
        // Looks one level down first: a SAX or parser exception as the direct cause wins.
        // Otherwise e itself must be one of those types, or no fix is tried.
        if (cause.getCause() instanceof SAXParseException
                || cause.getCause() instanceof ParserException) {
            cause = cause.getCause();
        } else if (!(e instanceof SAXParseException) && !(e instanceof ParserException)) {
            return null;
        }
        String msg = cause.getMessage();

        if (msg == null)
            return null;
        // e.g. undefined prefix: xx
        Pattern exp = Pattern.compile("undefined prefix: ([^ ]*)", Pattern.CASE_INSENSITIVE);

        Matcher m = exp.matcher(msg);
        if (!m.find())
            return null;
        if (m.groupCount() != 1)
            return null;
        // The prefix runs to the first space, e.g. "undefined prefix: xx here" yields "xx".
        String prefix = m.group(1);
        if (debugEnabled)Logger2.log(logTag, "Fixing missing namespace declaration for: " + prefix);

        // xmlns:xx="urn:xx:xx"
        String nsDecl = "xmlns:" + prefix + "=\"urn:" + prefix + ":" + prefix + "\"";

        // replace only first occurence for safety
        String newDidl = xml.replaceFirst("<" + tag, "<" + tag + " " + nsDecl + " ");
        // An unchanged string means no "<DIDL-Lite" was found. Returning null ends the retry loop.
        if (newDidl.equals(xml))   // shouldn't happen
            return null;
        return newDidl;
    }

    /**
     * Parses the DIDL XML; if that fails, declares missing namespace prefixes
     * and parses again, up to five times.
     *
     * @throws ParserException
     *             if the xml string is wrong and can not be fixed
     */
    public static DidlContentList parse(String didl) throws ParserException {
        try {
            return parseDidl(didl);
        } catch (Exception e) {
            DidlContentList result = fixNamespaceAndParse(didl, e);
            // The original exception is rethrown, not the one from the last retry.
            if (result == null)
                throw e;
            return result;
        }
    }
}
