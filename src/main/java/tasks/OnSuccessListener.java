/*
 * Receives the result of a task that completed successfully.
 */
package tasks;

public interface OnSuccessListener {
    void onSuccess(Object result);
}
