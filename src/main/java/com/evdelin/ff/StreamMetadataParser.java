/*
 * Extracts StreamTitle and StreamUrl from a semicolon-separated metadata string of key=value pairs
 * into an immutable StreamInfo.
 */
package com.evdelin.ff;

import java.util.Locale;

public abstract class StreamMetadataParser {
    public static class StreamInfo {
        private final String title;
        private final String url;

        public StreamInfo(String title, String url) {
            this.title = title;
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Keys are case-insensitive, and a later duplicate key overwrites an earlier one. Example:
     * "StreamTitle='A &amp; B';StreamUrl='';" gives title "A & B", while the URL stays null
     * because '' becomes empty after unquoting. Null is returned when neither key yields a
     * non-empty value.
     */
    public static StreamInfo parse(String status) {
        String title = null;
        String url = null;
        status = status.replace("&amp;", "&");
        String[] attribs = status.split(";");

        if (attribs.length > 0) {
            for (String a : attribs) {
                String[] v = a.split("=", 2);
                if (v.length == 2) {
                    String tag = v[0].trim().toLowerCase(Locale.US);
                    String value = v[1].trim();
                    // The length check keeps a lone quote character as the value instead of
                    // stripping it.
                    if (value.length() > 1) {
                        boolean quoteBegin = value.charAt(0) == '\'';
                        boolean quoteEnd = value.charAt(value.length() - 1) == '\'';
                        if (quoteBegin && quoteEnd) {
                            value = value.substring(1, value.length() - 1);
                        }
                    }
                    if (value.length() > 0) {
                        if (tag.equals("streamtitle")) {
                            title = value;
                        } else if (tag.equals("streamurl")) {
                            url = value;
                        }
                    }
                }
            }
        }

        if ((title == null) && (url == null))
            return null;
        else
            return new StreamInfo(title, url);
    }
}
