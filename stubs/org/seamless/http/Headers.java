// Stand-in for org.seamless.http.Headers: written for this app from its calls.
package org.seamless.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * HTTP headers: names are looked up without regard to case and keep the case they were first
 * added in; each name has one or more values in order.
 */
public class Headers extends TreeMap<String, List<String>> {

    public Headers() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public Headers(Map<String, List<String>> headers) {
        this();
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() == null) continue; // the status line of HttpURLConnection
            for (String v : e.getValue()) add(e.getKey(), v);
        }
    }

    public void add(String name, String value) {
        List<String> values = get(name);
        if (values == null) put(name, values = new ArrayList<String>());
        values.add(value);
    }

    /** The first value of the named header, or null. */
    public String getFirstHeader(String name) {
        List<String> values = get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
