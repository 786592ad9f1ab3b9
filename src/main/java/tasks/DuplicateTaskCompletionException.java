/*
 * Builds an IllegalStateException that describes how an already finished task was completed.
 */
package tasks;

public final class DuplicateTaskCompletionException extends IllegalStateException {
    private DuplicateTaskCompletionException(String message, Throwable cause) {
        super(message, cause);
    }

    public static IllegalStateException create(Task task) {
        // An unfinished task yields a plain IllegalStateException, not this type.
        if (!task.isComplete()) {
            return new IllegalStateException("DuplicateTaskCompletionException can only be created from completed Task.");
        } else {
            Exception exception = task.getException();
            String message;
            // The checks run in order, so a task with an exception always reads failure. For
            // example, a successful task with result 42 gives "Complete with: result 42" and a
            // null cause.
            if (exception != null) {
                message = "failure";
            } else if (task.isSuccessful()) {
                message = "result " + task.getResult();
            } else if (task.isCanceled()) {
                message = "cancellation";
            } else {
                message = "unknown issue";
            }

            return new DuplicateTaskCompletionException("Complete with: " + message, exception);
        }
    }
}
