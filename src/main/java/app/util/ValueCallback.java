/*
 * Callback that receives a typed result and, separately, an integer status code.
 */
package app.util;

public interface ValueCallback<T> {
    void onResult(T result);
    void onStatus(int code);
}
