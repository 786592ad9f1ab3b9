/*
 * Producer side of a Task. It owns one TaskImpl, hands it out through getTask, and settles it with
 * setResult, setException or their try variants, which return TaskImpl's boolean.
 */
package tasks;

public class TaskCompletionSource {
    private final TaskImpl task = new TaskImpl();

    public Task getTask() {
        return this.task;
    }

    public void setException(Exception exception) {
        this.task.setException(exception);
    }

    public void setResult(Object resultObject) {
        this.task.setResult(resultObject);
    }

    public boolean trySetException(Exception exception) {
        return this.task.trySetException(exception);
    }

    public boolean trySetResult(Object resultObject) {
        return this.task.trySetResult(resultObject);
    }

}
