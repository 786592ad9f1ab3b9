/*
 * Abstract view of an asynchronous result. Callers query whether it is complete, successful or
 * canceled, read its result or exception, and attach success, failure, cancel or completion
 * listeners, optionally with an executor to run them on. They chain continuations with
 * continueWith or continueWithTask, and each add and continue method returns a Task.
 * ContinuationTaskRunnable and ContinuationForwarder use the listener methods to carry one task's
 * outcome onto another.
 */
package tasks;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;

import java.util.concurrent.Executor;

public abstract class Task {
    public abstract Task addOnSuccessListener(Executor executor, OnSuccessListener onSuccessListener);
    public abstract Task addOnSuccessListener(OnSuccessListener onSuccessListener);
    public abstract Object getResult();
    public abstract boolean isComplete();
    public abstract boolean isSuccessful();
    public abstract Task addOnFailureListener(Executor executor, OnFailureListener onFailureListener);
    public abstract Task addOnFailureListener(OnFailureListener onFailureListener);
    public abstract Task addOnCanceledListener(Executor executor, OnCanceledListener onCanceledListener);
    public abstract Exception getException();
    public abstract Task addOnCompleteListener(Executor executor, OnCompleteListener onCompleteListener);
    public abstract Task addOnCompleteListener(OnCompleteListener onCompleteListener);
    public abstract Task continueWith(Executor executor, Continuation continuation);
    public abstract Task continueWithTask(Executor executor, Continuation continuation);
    public abstract boolean isCanceled();
    public abstract Task continueWith(Continuation continuation);
}
