/*
 * Bridges native FFmpeg code and the app: instance native methods run an ffmpeg command and create
 * or remove named pipes, while static callbacks receive log text and stream metadata as UTF-8 byte
 * arrays. Log fragments are joined in one shared static buffer until a newline ends the line, and
 * metadata goes to callbacks registered per URL in a concurrent map.
 */
package com.evdelin.ff;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.util.Logger2;
import feedback.FeedbackBroadcastReceiver;
import app.ContentApplication;

// Native interface to FFmpeg
public class Ff {
    /**
     * Numeric severities where a lower value is more severe; log() compares against these
     * thresholds.
     */
    public static final int LOG_LEVEL_fatal = 8;
    public static final int LOG_LEVEL_error = 16;
    public static final int LOG_LEVEL_warning = 24;
    public static final int LOG_LEVEL_info = 32;
    public static final int LOG_LEVEL_verbose = 40;
    public static final int LOG_LEVEL_debug = 48;
    public static final int LOG_LEVEL_trace = 56;
    public static final String ALL_URLS = "*";

    private static final String TAG = Logger2.tag(Ff.class);
    /**
     * Holds one callback per URL key, so registering the same URL again replaces the earlier one;
     * ConcurrentHashMap rejects null keys and values with NullPointerException.
     */
    private static final Map<String, MetadataCallback> mMetadataCallbackMap = new ConcurrentHashMap<>();
    private static final boolean DEBUG = false;
    private static String line = "";

    native void fixupLibraries();

    native int ffmpeg(String... args);

    native int nativeMakeFifo(String location);

    native int nativeRemoveFifo(String location);

    public static void addMetadataCallback(String url, MetadataCallback callback) {
        mMetadataCallbackMap.put(url, callback);
    }

    /**
     * Only error and warning levels (values up to 24) produce output; info and anything above it
     * are dropped.
     */
    private static void log(int logLevel, String s) {
        if (logLevel <= LOG_LEVEL_error)
            Logger2.error(TAG, s);
        else if (logLevel <= LOG_LEVEL_warning)
            Logger2.warn(TAG, s);
    }

    /**
     * Example: fragments "Server returned 404" and " Not Found\n" at level 16 give the line
     * "Server returned 404 Not Found", which is logged and also sent as feedback from the "Server
     * returned" position onward.
     */
    private static void logCallback(int logLevel, byte[] logBuffer) {
        String s = new String(logBuffer, StandardCharsets.UTF_8);
        line += s;
        if (s.contains("\n")) {
            s = line.replaceFirst("\n$", "");
            if (logLevel <= LOG_LEVEL_error) {
                int i = s.indexOf("Server returned");
                if (i >= 0) {
                    FeedbackBroadcastReceiver.sendError(ContentApplication.getAppContext(), "aa", s.substring(i));
                }
            }
            log(logLevel, "FFMPEG LOG:" + logLevel + ": " + s);
            // Clears the shared buffer so the next fragment starts a new line.
            line = "";
        }
    }

    private static void metadataCallback(byte[] urlBytes, byte[] streamTypeBytes, byte[] streamStatusBytes) {
        if ((streamTypeBytes != null) && (streamStatusBytes != null)) {
            String streamType = new String(streamTypeBytes, StandardCharsets.UTF_8);
            String streamStatus = new String(streamStatusBytes, StandardCharsets.UTF_8);
            String url = urlBytes != null ? new String(urlBytes, StandardCharsets.UTF_8) : "";
            log(LOG_LEVEL_info, "METADATA CALLBACK:");
            log(LOG_LEVEL_info, "  url=" + url);
            log(LOG_LEVEL_info, "  type=" + streamType);
            log(LOG_LEVEL_info, "  metadata=" + streamStatus);

            Map<String, MetadataCallback> map = mMetadataCallbackMap;
            // A null URL arrives here as the empty string; an exact URL match wins, otherwise the
            // callback registered under "*" receives it.
            MetadataCallback callback = map.get(url);
            if (callback == null)
                callback = map.get(ALL_URLS);
            if (callback != null)
                callback.onMetadata(url, streamType, streamStatus);
        }
    }

    public static void removeAllMetadataCallbacks() {
        mMetadataCallbackMap.clear();
    }

    public static void removeMetadataCallback(String url) {
        mMetadataCallbackMap.remove(url);
    }

    public static interface MetadataCallback {
        void onMetadata(String url, String streamType, String status);
    }
}
