package app.util;

/**
 * onProgress reports current out of total.
 */
public interface StatusListener {
    void onMessage(String message);
    void onDone();
    void onProgress(int current, int total, Object fetchSkipped);
}
