/*
 * Factories for tasks. call runs a Callable on a given executor, while forResult and forException
 * return tasks whose outcome is already set.
 */
package tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import com.google.common.base.Preconditions;

public abstract class Tasks {

    public static Task call(Executor executor, Callable callable) {
        Preconditions.checkNotNull(executor, "Executor must not be null");
        Preconditions.checkNotNull(callable, "Callback must not be null");
        TaskImpl taskImpl = new TaskImpl();
        CallableRunnable runnable = new CallableRunnable(taskImpl, callable);
        // call returns right away. The task is settled when the executor runs the
        // CallableRunnable, which may happen later or, with a direct executor, before call
        // returns.
        executor.execute(runnable);
        return taskImpl;
    }

    public static Task forException(Exception exception) {
        TaskImpl taskImpl = new TaskImpl();
        taskImpl.setException((Exception) exception);
        return taskImpl;
    }

    public static Task forResult(Object resultObject) {
        TaskImpl taskImpl = new TaskImpl();
        taskImpl.setResult(resultObject);
        return taskImpl;
    }

}
