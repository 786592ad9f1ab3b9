/*
 * One pending reaction to a finished task; CallbackQueue stores these and dispatches them.
 */
package tasks;

interface TaskCallback {
    void deliver(Task task);
}
