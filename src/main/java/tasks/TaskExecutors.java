/*
 * Shared executors: a public main-thread executor and a package-private background executor.
 */
package tasks;

import java.util.concurrent.Executor;

public abstract class TaskExecutors {
    public static final Executor mainThread = new MainThreadExecutor();
    static final Executor background = new BackgroundExecutor();
}
