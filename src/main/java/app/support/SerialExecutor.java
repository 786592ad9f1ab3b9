/*
 * Runs submitted tasks one at a time, in submission order, on a delegate executor. Each task is
 * wrapped so that, when it finishes, the wrapper hands the next queued task to the delegate. The
 * tasks queue and current are shared with those wrappers and guarded by lock.
 */
package app.support;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

import app.taskexecutor.QueuedExecutor;

public class SerialExecutor implements QueuedExecutor {

    private final Executor executor;
    private final ArrayDeque<Runnable> tasks;
    /**
     * The wrapper handed to the delegate and not yet finished; null means idle.
     */
    private Runnable current;
    final Object lock;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
        this.tasks = new ArrayDeque<>();
        this.lock = new Object();
    }

    @Override
    public boolean hasPendingTasks() {
        synchronized (lock) {
            // Counts only waiting tasks, because the running one was already polled off the queue.
            return !tasks.isEmpty();
        }
    }

    /**
     * Callers must hold lock; execute and the wrapper's finally block both do.
     */
    void scheduleNext() {
        current = tasks.poll();
        if (current != null) {
            executor.execute(current);
        }
    }

    @Override
    public void execute(final Runnable command) {
        synchronized (lock) {
            tasks.add(new SerialTaskRunnable(this, command));
            // While a task is running, the new one waits and is started by the running wrapper's
            // finally block.
            if (current == null) {
                scheduleNext();
            }
        }
    }

    static class SerialTaskRunnable implements Runnable {
        final SerialExecutor owner;
        final Runnable task;

        SerialTaskRunnable(SerialExecutor serialExecutor, Runnable runnable) {
            this.owner = serialExecutor;
            this.task = runnable;
        }

        @Override
        public void run() {
            try {
                task.run();
            } finally {
                synchronized (owner.lock) {
                    owner.scheduleNext();
                }
            }
        }
    }
}
