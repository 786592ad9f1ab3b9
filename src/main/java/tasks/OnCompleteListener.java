/*
 * Called with a finished task, whatever its outcome.
 */
package tasks;

public interface OnCompleteListener {
    void onComplete(Task task);
}
