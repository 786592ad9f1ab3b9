package app.util;

/**
 * Delivers a result and a status code through separate calls.
 */
public interface ValueCallback {
    void onResult(Object result);
    void onStatus(int code);
}
