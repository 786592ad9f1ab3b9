/*
 * Fans out the events of one running BackgroundJob to a synchronized set of listeners. startTask
 * attaches this object as the job's only listener, so messages and the finish notice reach every
 * registered listener through it. Only one task is tracked: a startTask call while a task runs
 * registers the new listener and wakes the running task instead of starting the new one.
 */
package app.jobs;

import android.content.Context;

import androidx.annotation.NonNull;

import app.ContentApplication;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

public abstract class JobListenerBroadcaster implements BackgroundJob.JobListener {

	private final Set<BackgroundJob.JobListener> listeners = Collections.synchronizedSet(new HashSet<BackgroundJob.JobListener>());
	private BackgroundJob currentTask;

	/**
	 * Clears the current task before notifying, so a listener can start a new task from its
	 * callback; the array copy lets callbacks add or remove listeners without breaking the loop.
	 */
	@Override
	public void onJobFinished(boolean isCancelled, String msg) {
		currentTask=null;
		BackgroundJob.JobListener[] copy=new BackgroundJob.JobListener[listeners.size()];
		synchronized (listeners) {
			copy=(BackgroundJob.JobListener[]) listeners.toArray(copy);
		}
		for (BackgroundJob.JobListener l : copy) {
			l.onJobFinished(isCancelled, msg);
		}
	}

	@Override
	public void onJobMessage(String jobName, String jobEvent, @NonNull String... extra) {
		// The lock is held for the whole loop, as iterating a synchronized set requires.
		synchronized (listeners) {
			for (BackgroundJob.JobListener listener : listeners) {
				listener.onJobMessage(jobName, jobEvent, extra);
			}
		}
	}

	public void addListener(BackgroundJob.JobListener listener) {
		listeners.add(listener);
	}

	public void cancelCurrent() {
		if (currentTask!=null) {
			currentTask.onPromptButtonClicked(true);
		}
	}

	public boolean isRunning() {
		return currentTask!=null;
	}

	public void clearListeners() {
		listeners.clear();
	}

	/**
	 * Removing a listener that is not registered calls assertFail before the remove, which then
	 * has no effect.
	 */
	public void removeListener(BackgroundJob.JobListener listener) {
		if (!listeners.contains(listener)) {
			ContentApplication.assertFail();
		}
		listeners.remove(listener);
	}

	protected abstract Executor getExecutor();

	// TODO: queue up interest in another job when already busy, if not it goes silently ahead
	public void startTask(Context context, BackgroundJob task, @NonNull BackgroundJob.JobListener listener) {
		// The listener is registered even when this task is not started, so it receives the
		// running task's events.
		listeners.add(listener);
		if (currentTask==null) {
			currentTask=task;
			task.attach(context, this);
			task.executeOnExecutor(getExecutor());
		} else {
			// Just wake up the running job
			currentTask.cancelSleep();
		}
	}
}
