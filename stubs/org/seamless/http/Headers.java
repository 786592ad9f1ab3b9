// Stand-in for org.seamless.http.Headers: written for this app from its calls.
package org.seamless.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** HTTP headers: names compared without case, each name with one or more values in order. */
public class Headers extends LinkedHashMap<String, List<String>> {

    public Headers() {
    }

    public Headers(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() == null) continue; // the status line of HttpURLConnection
            for (String v : e.getValue()) add(e.getKey(), v);
        }
    }

    private static String key(Object name) {
        return name == null ? null : name.toString().toLowerCase(Locale.ROOT);
    }

    @Override
    public List<String> get(Object name) {
        return super.get(key(name));
    }

    @Override
    public List<String> put(String name, List<String> values) {
        return super.put(key(name), values);
    }

    @Override
    public boolean containsKey(Object name) {
        return super.containsKey(key(name));
    }

    @Override
    public List<String> remove(Object name) {
        return super.remove(key(name));
    }

    public void add(String name, String value) {
        List<String> values = get(name);
        if (values == null) put(name, values = new ArrayList<String>());
        values.add(value);
    }

    /** getFirstHeader: the first value of the named header, or null. */
    public String f(String name) {
        List<String> values = get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
