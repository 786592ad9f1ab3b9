/*
 * Listener receiving text messages, a completion signal and typed progress updates.
 */
package app.util;

public interface StatusListener<T> {
    void onMessage(String message);
    void onDone();
    void onProgress(int current, int total, T fetchSkipped);
}
