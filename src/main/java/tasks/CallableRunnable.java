/*
 * Runnable that runs a Callable and settles a TaskImpl with its return value or its exception.
 */
package tasks;

import java.util.concurrent.Callable;

final class CallableRunnable implements Runnable {
    final TaskImpl task;
    final Callable callable;

    CallableRunnable(TaskImpl taskImpl, Callable callable) {
        this.task = taskImpl;
        this.callable = callable;
    }

    @Override
    public final void run() {
        try {
            task.setResult(this.callable.call());
        } catch (Exception e) {
            task.setException(e);
        } catch (Throwable e) {
            task.setException(new RuntimeException(e));
        }
    }
}
