/*
 * Parses DIDL-Lite metadata strings into a DidlContentList, which keeps its objects in document
 * order. Malformed boolean, integer and long attribute values do not abort the parse. They fall
 * back to the default the caller supplies, and a verbose log line is written only when assertions
 * are enabled.
 */
package app.upnp;

import java.io.StringReader;

import org.fourthline.cling.model.types.Datatype;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.seamless.xml.ParserException;
import org.xml.sax.InputSource;

import app.ContentApplication;
import app.util.Logger2;

public class DidlContentParser extends DIDLParser {
    static final private String logTag = Logger2.tag(DidlContentParser.class);
    /**
     * Read once when the class loads, so enabling assertions later does not turn on this logging.
     */
    static final private boolean debugEnabled = ContentApplication.assertionsEnabled();

    @Override
    protected Boolean parseBoolean(String val, boolean defaultVal, String name) {
        Boolean ret = null;
        try {
            // Every Exception from the boolean datatype conversion is caught here, not just
            // number-format errors. Any such failure yields defaultVal.
            ret = (Boolean)Datatype.Builtin.BOOLEAN.getDatatype().valueOf(val);
        } catch (Exception e) {
            if (debugEnabled) {
                Logger2.verbose(logTag, "Invalid BuiltinBoolean value for " + name + ", val=" + val);
            }
            ret = defaultVal;
        }
        return ret;
    }

	@Override
	protected Integer parseInteger(String val, int defaultVal, String name) {
		Integer ret = null;
		try {
			// A null value or a non-numeric one such as "12s" throws NumberFormatException, and
			// the result becomes defaultVal.
			ret = Integer.valueOf(val);
		} catch (NumberFormatException e) {
			if (debugEnabled) {
				Logger2.verbose(logTag, "Invalid Integer value for " + name + ", val=" + val);
			}
			ret = defaultVal;
		}
		return ret;
	}

	@Override
	protected Long parseLong(String val, long defaultVal, String name) {
		Long ret = null;
		try {
			// Values outside the long range, such as "9223372036854775808", also fail here and
			// fall back to defaultVal.
			ret = Long.valueOf(val);
		} catch (NumberFormatException e) {
			if (debugEnabled) {
				Logger2.verbose(logTag, "Invalid Long value for " + name + ", val=" + val);
			}
			ret = defaultVal;
		}
		return ret;
	}

	public DidlContentList parseContent(String metadata) throws ParserException {
        // Null or empty input is rejected with an unchecked RuntimeException, not with the
        // declared ParserException.
        if (metadata == null || metadata.length() == 0)
            throw new RuntimeException("Null or empty XML");

        DidlContentList content = new DidlContentList();
        // The root handler must be registered before parse, because it is what fills content while
        // the XML is read.
        createRootHandler(content, this);

        parse(new InputSource(new StringReader(metadata)));

        return content;
    }
}
