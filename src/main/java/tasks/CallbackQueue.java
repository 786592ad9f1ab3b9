/*
 * FIFO of task callbacks, created on the first enqueue. Only one dispatch caller drains it at a
 * time, and the lock is released while each callback runs, so a callback may enqueue or dispatch
 * again without deadlock.
 */
package tasks;

import java.util.ArrayDeque;
import java.util.Queue;

final class CallbackQueue {
    private final Object lock = new Object();

    private Queue callbacks;

    private boolean draining;

    public final void enqueue(TaskCallback callback) {
        synchronized (lock) {
            if (callbacks == null) {
                callbacks = new ArrayDeque();
            }

            callbacks.add(callback);
        }
    }

    public final void dispatch(Task task) {
        // Only one caller drains the queue at a time
        synchronized (lock) {
            if (callbacks != null && !draining) {
                draining = true;
            } else {
                return;
            }
        }

        // This loop also picks up callbacks enqueued while it drains. Each callback is polled off
        // the queue, so it is delivered once.
        TaskCallback task1;
        while (true) {
            synchronized (lock) {
                task1 = (TaskCallback) callbacks.poll();
                if (task1 == null) {
                    draining = false;
                    return;
                }
            }

            task1.deliver(task);
        }
    }
}
