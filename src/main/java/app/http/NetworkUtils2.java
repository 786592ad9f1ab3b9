/*
 * Static helpers that check whether a resource can be reached, fetch HTTP bodies and headers over
 * HttpURLConnection, and inspect the device's network state. The HTTP methods share one retry
 * pattern. Each attempt opens a fresh connection whose connect and read timeouts grow with the
 * attempt number, and the connection is disconnected in a finally block whatever the outcome.
 * fetch follows redirects by recursing through fetchWithRedirects, and fetchString turns the body
 * into text using a charset picked from Content-Type. The connectivity checks ask
 * ConnectivityManager first and enumerate NetworkInterface entries when no active network is
 * reported. The HTTP methods assert they are off the main thread, so callers must run them on a
 * background thread.
 */
package app.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.ContentApplication;
import app.io.CloseUtils;
import app.util.IoUtils;
import app.util.LongParser;
import app.util.Logger2;
import app.util.ThreadUtils;

public abstract class NetworkUtils2 {

    private static final String logTag = Logger2.tag(NetworkUtils2.class);
    /**
     * Read once when the class loads; the catch blocks below call
     * ContentApplication.assertionsEnabled() again instead.
     */
    private static final boolean debugEnabled = ContentApplication.assertionsEnabled();

    /**
     * Returns true only when a request with the given method yields status 200, making up to
     * maxAttempts tries. An exception, including the one getInputStream throws for an error
     * status, moves on to the next attempt. A non-200 status reached without an exception returns
     * false at once, with no retry. With maxAttempts of 0 or less the loop never runs and the
     * result is false.
     */
    public static boolean resourceExists(String method, Uri uri, int maxAttempts, int timeoutMs) {
        ThreadUtils.assertNotMainThread();

        for (int attempt = 1; attempt<=maxAttempts; attempt++) {
            if (debugEnabled) Logger2.info(logTag, "Checking if resource exists: "+uri.toString()+" : attempt="+attempt);
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) (new URL(uri.toString())).openConnection();
                urlConnection.setRequestMethod(method);
                // Timeouts grow linearly with the attempt number: with timeoutMs 2000, attempts 1,
                // 2 and 3 wait up to 2000, 4000 and 6000 ms.
                urlConnection.setConnectTimeout(timeoutMs*attempt);
                urlConnection.setReadTimeout(timeoutMs*attempt);
                // Opening the input stream sends the request; it is closed at once because only
                // the status matters, and the body is never read.
                urlConnection.getInputStream().close();
                return urlConnection.getResponseCode() == 200;
            } catch (Exception e){
                if (ContentApplication.assertionsEnabled()) {
                    if (urlConnection != null) {
                        Logger2.warn(logTag, "IOException on non-null urlConnection: " + e.toString());
                    } else {
                        Logger2.warn(logTag, "IOException on null urlConnection: " + e.toString());
                    }
                }
            } finally {
                if (urlConnection!=null) urlConnection.disconnect();
            }
        }
        return false;
    }

    /**
     * Picks the check by scheme. A file URI must name a readable regular file. A content URI must
     * open through the ContentResolver. Any other scheme falls through to an HTTP GET via
     * resourceExists, so that case must run off the main thread.
     */
    public static boolean isAvailable(Uri uri, int maxAttempts, int timeoutMs) {
        if ("file".equals(uri.getScheme())) {
            String path = uri.getPath();
            if (path != null) {
                File file = new File(path);
                return file.isFile() && file.canRead();
            } else {
                // A file URI without a path trips the assertion hook and is then reported as
                // available.
                ContentApplication.assertFail();
                return true;
            }
        } else if ("content".equals(uri.getScheme())) {
            InputStream inputStream = null;
            try {
                inputStream = ContentApplication.getAppContext().getContentResolver().openInputStream(uri);
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                CloseUtils.closeQuietly(inputStream);
            }
        } else {
            return resourceExists("GET", uri, maxAttempts, timeoutMs);
        }
    }

    // masks API hosts and paths so the text can be logged
    public static String sanitizeUrl(String s) {
        if (s == null) return "--unknown--";
        return s.replaceAll("\\s.*?appspot.com.*?\\s", " <apihost> ")
                .replaceAll(".*appspot.com.*", ": <apihost> :")
                .replaceAll("\\s.*?zmpapi.*?\\s", " <apipath> ")
                .replaceAll(".*zmpapi.*", ": <apipath> :");
    }

    /**
     * Builds one line per interface with its flags and addresses. A SocketException from the
     * enumeration or from any flag query ends the walk, and an error line is appended after
     * whatever was already written.
     */
    public static String describeNetworkInterfaces() {
        StringBuilder buffer = new StringBuilder();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                buffer.append("  ")
                        .append(iface.getName())
                        .append(" => {")
                        .append("isLoopback=")
                        .append(iface.isLoopback())
                        .append(",isPointToPoint=")
                        .append(iface.isPointToPoint())
                        .append(",isUp=")
                        .append(iface.isUp())
                        .append(",isVirtual=")
                        .append(iface.isVirtual())
                        .append(",addrs=");
                for (InterfaceAddress addr : iface.getInterfaceAddresses()) {
                    buffer.append(addr.toString()).append(";");
                }
                buffer.append("}\n");
            }
        } catch (SocketException e) {
            buffer.append("Error in getInfoForFeedbackForAllNetworkInterfaces: ").append(e).append("\n");
        }
        return buffer.toString();
    }

    /**
     * Result of a metadata probe: length is -1 and contentType null when the server gave no usable
     * value or every attempt failed.
     */
    public static class ContentInfo {
        public final Exception exception;

        public final long length;
        public final String contentType;

        public ContentInfo(long length, String contentType, Exception exception) {
            this.length = length;
            this.contentType = contentType;
            this.exception = exception;
        }
    }

    /**
     * Stops at the first 200 and keeps its Content-Length and Content-Type. ex holds the most
     * recent exception from any attempt and is not cleared by a later success, so a filled result
     * can still carry an exception. When every attempt fails, the result is (-1, null, last
     * exception).
     */
    private static ContentInfo fetchContentInfo(String method, Uri uri, int maxAttempts, int timeoutMs) {
        ThreadUtils.assertNotMainThread();

        long length = -1;
        String contentType = null;
        Exception ex = null;
        for (int attempt = 1; attempt<=maxAttempts; attempt++) {
            if (debugEnabled) Logger2.info(logTag, "Getting resource content info: "+uri.toString()+" : attempt="+attempt+", method="+method);
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) (new URL(uri.toString())).openConnection();

                urlConnection.setRequestMethod(method);
                urlConnection.setConnectTimeout(timeoutMs*attempt);
                int readTimeout = timeoutMs*attempt;
                urlConnection.setReadTimeout(readTimeout);
                urlConnection.getInputStream().close();
                // any other status code is retried
                if(urlConnection.getResponseCode() == 200) {
                    String contentLength = urlConnection.getHeaderField("Content-Length");
                    if (!TextUtils.isEmpty(contentLength)) {
                        try {
                            // An unparsable Content-Length leaves length at -1 while Content-Type
                            // is still read.
                            length = Long.valueOf(contentLength);
                        } catch (NumberFormatException e) {
                            // ignore
                        }
                    }

                    contentType = urlConnection.getHeaderField("Content-Type");
                    break;
                }
            } catch (Exception e){
                ex = e;

                if (ContentApplication.assertionsEnabled()) {
                    if (urlConnection != null) {
                        if (debugEnabled) Logger2.errorWithCause(logTag, ex, "IOException on non-null urlConnection: " + e.toString());
                        else Logger2.error(logTag, "IOException on non-null urlConnection: " + e.toString());
                    } else {
                        if (debugEnabled) Logger2.errorWithCause(logTag, ex, "IOException on null urlConnection: " + e.toString());
                        else Logger2.error(logTag, "IOException on null urlConnection: " + e.toString());
                    }
                }
            } finally {
                if (urlConnection!=null) urlConnection.disconnect();
            }
        }

        return new ContentInfo(length, contentType, ex);
    }

    /**
     * Uses GET, but as in fetchContentInfo only the stream is opened and closed, so the body is
     * not read.
     */
    public static ContentInfo getContentInfo(Uri uri, int maxAttempts, int timeoutMs) {
        return fetchContentInfo("GET", uri, maxAttempts, timeoutMs);
    }

    /**
     * HEAD asks the server for the headers alone, without a body.
     */
    public static ContentInfo headContentInfo(Uri uri, int maxAttempts, int timeoutMs) {
        return fetchContentInfo("HEAD", uri, maxAttempts, timeoutMs);
    }


    /**
     * Response of fetch: on failure body, headers and contentType are null and error holds the
     * last exception. text is set only by fetchString and is accessed through the synchronized
     * getter and setter.
     */
    public static class HttpResponse {
        public String text;
        public final int statusCode;
        public final String statusMessage;
        public final Map headers;
        public final byte[] body;
        public final String contentType;
        public final Exception error;

        public HttpResponse(int statusCode, String statusMessage, String contentType, Map headers, byte[] body, Exception error) {
            this.statusCode = statusCode;
            this.statusMessage = statusMessage;
            this.contentType = contentType;
            this.headers = headers;
            this.body = body;
            this.error = error;
        }

        synchronized public String getText() {
            return text;
        }

        synchronized public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * Starts the redirect count at 0. Keys and values in headers are cast to String when applied,
     * so other types there fail that attempt.
     */
    public static HttpResponse fetch(Uri uri, int maxAttempts, int timeoutMs, int maxContentLength, Map headers) {
        return fetchWithRedirects(uri, maxAttempts, timeoutMs, maxContentLength, headers, 0);
    }

    /**
     * The redirect limit allows two hops. Calls at counts 0, 1 and 2 may follow a redirect, and
     * the call at count 3 returns the synthetic 400 without any network access.
     */
    private static HttpResponse fetchWithRedirects(Uri uri, int maxAttempts, int timeoutMs, int maxContentLength, Map headers, int redirectCount) {
        ThreadUtils.assertNotMainThread();
        if (redirectCount > 2) {
            return new HttpResponse(400, "Too many redirects", null, null, null, null);
        }
        int statusCode = -1;
        Exception ex = null;
        String statusMessage = "Unknown Error";
        for (int attempt = 1; attempt<=maxAttempts; attempt++) {
            if (debugEnabled) Logger2.info(logTag, "Getting resource response body: "+sanitizeUrl(uri.toString())+" : attempt="+attempt);
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;

            try {
                URL url = new URL(uri.toString());
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(timeoutMs*attempt);
                urlConnection.setReadTimeout(timeoutMs*attempt);
                // The same headers are applied on every attempt and passed unchanged to each
                // redirect target.
                if (headers!=null) {
                    for (Object o : headers.entrySet()) {
                        Map.Entry entry = (Map.Entry) o;
                        urlConnection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                    }
                }
                // getResponseCode sends the request; a 3xx reaches the branch below only when
                // HttpURLConnection has not already followed it itself.
                statusCode = urlConnection.getResponseCode();
                statusMessage = urlConnection.getResponseMessage();
                if (statusCode<200 || statusCode>=300) {
                    if (statusCode>=300 && statusCode<400) {
                        String location = urlConnection.getHeaderField("Location");
                        if (location!=null) {
                            // The Location is resolved as sent against the current URL so that
                            // relative targets work; its escapes (%2F, %20, +) stay as they are.
                            URL base = new URL(url.toString());
                            URL next = new URL(base, location);  // Deal with relative URLs
                            Uri nextUri = Uri.parse(next.toString());
                            if (nextUri!=null) {
                                return NetworkUtils2.fetchWithRedirects(nextUri, maxAttempts, timeoutMs, maxContentLength, headers, redirectCount+1);
                            }
                        }
                    }
                    // A non-2xx status without a followed redirect clears ex and retries. After
                    // the last attempt the final status is returned with a null body and a null
                    // error.
                    ex = null;
                    continue;
                }
                String contentType = urlConnection.getHeaderField("Content-Type");
                Integer contentLength = LongParser.parseInteger(urlConnection.getHeaderField("Content-Length"));
                // The buffer size is Content-Length capped at maxContentLength, or
                // maxContentLength when the header is missing or unparsable. For example, 500 with
                // a max of 1000 gives 500 bytes, and 5000 with a max of 1000 gives 1000 bytes. A
                // body that ends sooner (e.g. chunked, with no Content-Length) keeps only the bytes
                // read.
                byte[] data = new byte[contentLength!=null ? Math.min(contentLength, maxContentLength) : maxContentLength];
                // If the server sends more than the buffer holds, the bytes beyond
                // maxContentLength are never read.
                inputStream = urlConnection.getInputStream();
                int read = IoUtils.readFully(inputStream, data);
                // Trims the buffer to the bytes actually read: 300 bytes into a 1000-byte buffer
                // gives a 300-byte array, and a negative count gives an empty one.
                if (read < data.length) data = Arrays.copyOf(data, Math.max(read, 0));
                Map<String, List<String>> responseHeaders = urlConnection.getHeaderFields();
                // Every 2xx is reported as 200, so a 204 comes back with statusCode 200 but keeps
                // the server's statusMessage.
                return new HttpResponse(200, statusMessage, contentType, responseHeaders, data, null);
            } catch (Exception e){
                ex = e;
                if (ContentApplication.assertionsEnabled()) {
                    if (urlConnection != null) {
                        Logger2.error(logTag, "IOException on non-null urlConnection: " + sanitizeUrl(ex.toString()));
                    } else {
                        Logger2.error(logTag, "IOException on null urlConnection: " + sanitizeUrl(ex.toString()));
                    }
                }
            } finally {
                // Cleanup has its own try, so a failing close or disconnect is only logged and
                // cannot replace the return value or the caught exception.
                try {
                    if (inputStream != null) inputStream.close();
                    if (urlConnection != null) urlConnection.disconnect();
                } catch (Exception e) {
                    Logger2.error(logTag, "Exception in finally (NU:246): " + sanitizeUrl(e.toString()));
                }
            }
        }

        // Reached only when no attempt succeeded; statusCode stays -1 if no response was ever
        // received, for example when every attempt threw before getResponseCode.
        return new HttpResponse(statusCode, statusMessage, null, null, null, ex);
    }

    /**
     * Decodes the body only for status 200 with a non-null body; otherwise text stays null.
     * ISO-8859-1 is checked first, so "application/xml; charset=iso-8859-1" decodes as ISO-8859-1.
     * utf8, utf-8 or an XML type selects UTF-8. Anything else, such as "text/plain;
     * charset=windows-1252" or a missing Content-Type, uses defaultCharset.
     */
    public static HttpResponse fetchString(Uri uri, int maxAttempts, int timeoutMs, int maxContentLength, Charset defaultCharset) {
        HttpResponse response = fetch(uri, maxAttempts, timeoutMs, maxContentLength, null);
        if (response.statusCode==200 && response.body!=null) {
            Charset charsetToUse = null;
            if (response.contentType!=null) {
                String lowerContentType = response.contentType.toLowerCase(Locale.US);
                if (lowerContentType.contains("iso-8859-1")) {
                    charsetToUse = StandardCharsets.ISO_8859_1;
                } else if (lowerContentType.contains("utf8") || lowerContentType.contains("utf-8") || lowerContentType.contains("application/xml") || lowerContentType.contains("+xml")) {
                    charsetToUse = StandardCharsets.UTF_8;
                } else {
                    if (debugEnabled) Logger2.error(logTag, "Unhandled charset for contentType: "+response.contentType);
                }
            }
            if (charsetToUse == null) charsetToUse = defaultCharset;
            response.setText(new String(response.body, charsetToUse));
        }
        return response;
    }

    /**
     * Returns the first interface that isActiveTunTap accepts, or null. An enumeration error goes
     * to the assertion hook and also yields null.
     */
    public static NetworkInterface findTunTapInterface() {
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                if (isActiveTunTap(iface)) return iface;
            }
        } catch (Exception e) {
            ContentApplication.assertFailWithCause(e);
        }
        return null;
    }

    /**
     * Keeps interfaces that are up, not loopback, not named with the "dummy" prefix, and have at
     * least one address. The raw list holds NetworkInterface objects and is empty when enumeration
     * fails.
     */
    public static List getActiveInterfaces() {
        List ifaces_ = new ArrayList();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                if (iface.isUp() && !iface.isLoopback()) {
                    String name = iface.getName();
                    if (name!=null && name.startsWith("dummy")) continue;

                    Enumeration inetAddresses = iface.getInetAddresses();
                    if (inetAddresses!=null && inetAddresses.hasMoreElements()) {
                        ifaces_.add(iface);
                    }
                }
            }
        } catch (Exception e) {
            ContentApplication.assertFailWithCause(e);
        }
        return ifaces_;
    }

    /**
     * All three conditions must hold; an exception from isPointToPoint or isUp is logged, passed
     * to the assertion hook, and gives false.
     */
    public static boolean isActiveTunTap(NetworkInterface iface) {
        try {
            if (iface.isPointToPoint()
                    && iface.isUp()
                    && isTunTapName(iface.getName())
            ) {
                return true;
            }
        } catch (Exception e) {
            Logger2.error(logTag, "Exception in isActiveTunTapNetworkInterface: "+e);
            ContentApplication.assertFailWithCause(e);
        }
        return false;
    }

    private static boolean hasInterfaces() {
        return getActiveInterfaces().size() > 0;
    }

    /**
     * With no ConnectivityManager the assertion hook fires and true is returned. With no active
     * network the answer falls back to whether any active interface exists. Otherwise a connected
     * or connecting network counts.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager == null) {
            ContentApplication.assertFail();
            return true;
        }
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return hasInterfaces();
        } else {
            return activeNetwork.isConnectedOrConnecting();
        }
    }

    /**
     * Mobile and mobile DUN types count as mobile, and any other connected or connecting type,
     * such as Wi-Fi, gives true. With no active network the answer comes from interface names
     * instead.
     */
    public static boolean isNonMobileConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager == null) {
            ContentApplication.assertFail();
            return true;
        }
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return hasNonMobileInterface();
        } else if (!activeNetwork.isConnectedOrConnecting()) {
            return false;
        } else {
            int networkType = activeNetwork.getType();
            if (networkType == ConnectivityManager.TYPE_MOBILE) return false;
            if (networkType == ConnectivityManager.TYPE_MOBILE_DUN) return false;
        }
        return true;
    }

    /**
     * True as soon as one active interface has a name that does not contain "rmnet", compared in
     * lower case; names containing it are treated as mobile here.
     */
    private static boolean hasNonMobileInterface() {
        List interfaces_ = getActiveInterfaces();
        for (Object o : interfaces_) {
            NetworkInterface iface = (NetworkInterface) o;
            String name = iface.getName();
            if (!name.toLowerCase(Locale.ROOT).contains("rmnet")) return true;
        }
        return false;
    }

    /**
     * Stricter than isNetworkAvailable: a connecting network does not count, and with no active
     * network the result is false without checking interfaces.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            ContentApplication.assertFail();
            return true;
        }
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        return (activeNetwork != null) && activeNetwork.isConnected();
    }

    public static boolean hasTunTapInterface() {
        return findTunTapInterface() != null;
    }

    /**
     * Matches "tun0", "ppp1" or "TAP2x" through the prefix-plus-digit pattern, and exactly "tun",
     * "tap" or "ppp". A name like "tunnel" is rejected because a digit must follow the prefix.
     */
    public static boolean isTunTapName(String name) {
        String nameLc = name.toLowerCase(Locale.US);
        if (nameLc.matches("^(tap|tun|ppp)\\d+.*$")) return true;
        return TextUtils.equals(nameLc, "tap")
                || TextUtils.equals(nameLc, "tun")
                || TextUtils.equals(nameLc, "ppp");
    }

}
