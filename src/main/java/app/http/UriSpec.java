/*
 * Holds a URI with an enabled flag and an optional extra string, and converts it to and from a
 * colon-separated text form. serialize encodes each field with Uri.encode so the colons inside a
 * URI cannot be mistaken for separators, and parse splits on those colons and decodes each field
 * back.
 */
package app.http;

import android.net.Uri;

import app.ContentApplication;

public class UriSpec {
    private Uri uri;
    private String extra;
    private boolean enabled;

    public UriSpec(Uri uri, boolean enabled) {
        this.uri = uri;
        this.enabled = enabled;
    }

    public UriSpec(Uri uri, boolean enabled, String extra) {
        this.uri = uri;
        this.enabled = enabled;
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

    public String getScheme2() {
        String scheme = getUri().getScheme();
        if (scheme==null) return "";
        return scheme;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isContentScheme() {
        return "content".equals(getScheme2());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String serialize() {
        String s = Uri.encode(uri.toString())+":"+ enabled;
        if (extra !=null) s+=":"+Uri.encode(extra);
        return s;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * Not encoded, so the colons inside the URI make this text unsuitable for parse.
     */
    public String toString() {
        String s = uri.toString()+":"+ enabled;
        if (extra !=null) s+=":"+extra;
        return s;
    }

    /**
     * The -1 limit keeps trailing empty parts, so "x:true:" yields an empty extra rather than
     * null. Any second part other than "true" (case-insensitive) becomes false, and parts after
     * the third are ignored.
     */
    public static UriSpec parse(String s) {
        if (s==null) return null;
        String[] parts = s.split(":", -1);
        if (parts.length<2) return null;
        try {
            Uri uri = Uri.parse(Uri.decode(parts[0]));
            Boolean enabled = Boolean.valueOf(parts[1]);
            String extra = null;
            if (parts.length>=3) {
                extra = Uri.decode(parts[2]);
            }
            return new UriSpec(uri, enabled, extra);
        } catch (Exception e) {
            ContentApplication.assertFail();
        }
        return null;
    }
}
