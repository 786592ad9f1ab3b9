/*
 * Maps a finished Task to the next value. ContinuationTaskRunnable expects that value to be a
 * Task.
 */
package tasks;

public interface Continuation {
    Object then(Task task);
}
