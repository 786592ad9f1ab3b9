/*
 * A single-method callback that takes one int code, so it can be written as a lambda.
 */
package app.util;

/**
 * Called back when a task ends or a watched state changes, with a result or status code.
 */
public interface CompletionListener {
    void onComplete(int code);
}
