/*
 * Small stateless helpers for URIs and URLs: file extensions, host and port extraction with scheme
 * default ports, locality checks, authority replacement, and parsing or query reads that return
 * null on failure.
 */
package app.http;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URL;

import app.util.Logger2;

public abstract class UriUtils {
    /**
     * Takes the text after the last dot: "a.txt" gives "txt" and ".bashrc" gives "bashrc". A
     * trailing dot, no dot, or null gives null.
     */
    public static String getFileExtension(String fileName) {
        if (fileName==null) return null;
        int idx = fileName.lastIndexOf('.');
        if (idx>=0 && idx<fileName.length()-1) return fileName.substring(idx+1);
        return null;
    }

    public static class HostPort {
        public String host;
        public int port;

        public HostPort(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String withHost(String hostNew) {
            return formatHostPort(hostNew, port);
        }

        public String toAddress() {
            return formatHostPort(host, port);
        }

        public static String formatHostPort(String host, int port) {
            return host+":"+port;
        }

    }

    /**
     * With no explicit port, http maps to 80 and https to 443. Any other scheme without a port, or
     * a missing or empty host, gives null.
     */
    public static HostPort getHostPort(Uri uri) {
        if (uri==null) return null;
        String host = uri.getHost();
        if (host==null || TextUtils.isEmpty(host)) return null;
        int port = uri.getPort();
        if (port<0) {
            if (TextUtils.equals(uri.getScheme(), "http")) port = 80;
            else if (TextUtils.equals(uri.getScheme(), "https")) port = 443;
            else return null;
        }
        return new HostPort(host, port);
    }

    /**
     * Uses the URL's scheme default when no port is given; a host that is empty or a port still
     * negative gives null.
     */
    public static HostPort getUrlHostPort(URL url) {
        if (url==null) return null;
        int port = url.getPort()<0 ? url.getDefaultPort() : url.getPort();
        String host = url.getHost();
        return (port >= 0 && !TextUtils.isEmpty(host)) ? new HostPort(host, port) : null;
    }

    public static boolean isRemote(Uri uri) {
        return isNonLocal(uri);
    }

    /**
     * File and content URIs are local. Otherwise only an authority beginning with "localhost:"
     * counts as local, so a bare "localhost" without a port returns true.
     */
    public static boolean isNonLocal(Uri uri) {
        if ("file".equals(uri.getScheme())) return false;
        if ("content".equals(uri.getScheme())) return false;
        String authority = uri.getAuthority();
        return (authority==null) || !authority.startsWith("localhost:");
    }

    public static Uri withAuthority(Uri uri, String authority) {
        return uri==null ? null
                : TextUtils.isEmpty(authority) ? uri
                : uri.buildUpon().encodedAuthority(authority).build();
    }

    /**
     * The prefix test on the scheme accepts both http and https; other schemes and an empty
     * authority leave the URI unchanged.
     */
    public static Uri withAuthorityIfHttp(Uri uri, String authority) {
        return uri==null ? null
                : TextUtils.isEmpty(authority) ? uri
                : uri.getScheme()!=null && uri.getScheme().startsWith("http")
                ? withAuthority(uri, authority)
                : uri;
    }

    /**
     * A null URI, or an exception from getQueryParameter (which is logged), gives null.
     */
    public static String getQueryParam(Uri uri, String name) {
        if (uri==null) return null;
        try {
            return uri.getQueryParameter(name);
        } catch (Exception e) {
            Logger2.error("UU:162", e.toString());
            return null;
        }
    }

    public static Uri parseUri(String s) {
        if (s==null || s.isEmpty()) return null;
        try {
            return Uri.parse(s);
        } catch (Exception e) {
            return null;
        }
    }
}
