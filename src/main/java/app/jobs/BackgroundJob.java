/*
 * Runs a job on an AsyncTask worker thread and lets the job sleep, show busy messages and run code
 * on the UI thread while the worker waits. Progress is sent as string arrays whose first value
 * picks the route: "run_in_ui_thread" goes to executeInUi and then releases the waiting worker,
 * and any other value goes to dispatchJob and the attached listener. Cancellation and completion
 * both end in onJobFinished on the listener. attach must be called before the task executes,
 * because onPreExecute uses the listener without a null check.
 */
package app.jobs;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.util.Logger2;

public abstract class BackgroundJob extends AsyncTask<Void,String,Void> {

	/**
	 * Receives job messages on the UI thread; onJobFinished gets the cancelWithMessage text when
	 * the job was cancelled and null when it completed.
	 */
	public interface JobListener {
		void onJobMessage(String jobName, String jobEvent, String... extra);
		void onJobFinished(boolean isCancelled, String msg);
	}

	private static final String logTag="a";

	/**
	 * Static, so every job draws from one counter; each runInUiThread call takes the next value,
	 * starting at 1.
	 */
	private static int jobCounter=1;

	private Context appContext;
	private JobListener listener;
	/**
	 * sleepLatch exists only while sleepFor waits, and uiLatch only while runInUiThread waits.
	 */
	private CountDownLatch sleepLatch, uiLatch;

	private String lastMessage;

	private void notifyListener(boolean isCancelled, String msg) {
		if (listener!=null) {
			listener.onJobFinished(isCancelled, msg);
		}
	}

	/**
	 * Waits up to interval milliseconds on a fresh one-count latch, returning early when
	 * cancelSleep counts it down; an interrupt also ends the wait, silently.
	 */
	private synchronized void sleepFor(long interval) {

		// Releases any leftover latch first; the cap of 10 countdowns guarantees the loop ends.
		int TOO_LONG=10;
		if (sleepLatch!=null) {
			int count=0;
			while (sleepLatch.getCount()>0) {
				if (++count>TOO_LONG) {
					break;
				}
				sleepLatch.countDown();
			}
		}

		sleepLatch=new CountDownLatch(1);

		try {
			Logger2.i(logTag,"Sleeping: interval="+ interval);
			sleepLatch.await(interval, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ie) {
			// Do nothing
		} finally {
			// Clearing the field tells cancelSleep that no sleep is in progress.
			sleepLatch=null;
		}
	}

	//-----------------------------------------
	// Protected methods
	//-----------------------------------------

	protected void cancelTask(){
		// cancel(false) never interrupts the worker, which only sees isCancelled at its next
		// check, so cancelSleep is still needed to wake a sleeping worker.
		if (cancel(false)) {
			Logger2.i(logTag, "  cancel succeed");

		} else {
			Logger2.i(logTag, "  cancel failed");
		}
		cancelSleep();
	}

	protected void cancelSleep() {
		Logger2.i(logTag, "Cancelling sleep");
		// Reads the field into a local so that sleepFor's finally setting it to null cannot happen
		// between the check and the call.
		CountDownLatch latch=sleepLatch;
		if (latch!=null) {
			latch.countDown();
		}
	}

	/**
	 * Stores the message before cancelling so handleCancelled can report it; always returns false.
	 */
	protected boolean cancelWithMessage(@Nullable String msg) {
		lastMessage=msg;
		cancel(false);
		// Release any lock
		cancelSleep();
		return false;
	}

	public Context getContext() {
		return appContext;
	}

	//-----------------------------------------
	// Public methods
	//-----------------------------------------

	public void attach(Context context, JobListener listener) {
		this.appContext=context;
		this.listener=listener;
	}

	protected abstract void executeInUi(String target, String jobId, String... text);

	/**
	 * Reports a cancelled finish with lastMessage, which stays null unless cancelWithMessage set
	 * it.
	 */
	protected void handleCancelled(Void aVoid) {
		Logger2.i(logTag, "onCancelled(Void aVoid)");
		notifyListener(true, lastMessage);
	}

	protected void handlePostExecute(Void aVoid) {

		Logger2.i(logTag, "onPostExecute");
		notifyListener(false, null);
	}

	/**
	 * For example {"run_in_ui_thread","t","7","a"} calls executeInUi("t","7","a"), while
	 * {"show_busy_b_none","Busy"} calls dispatchJob with an empty extra array; a run array shorter
	 * than three values or another array shorter than two throws on the negative array size.
	 */
	protected void handleProgress(String... values) {

		// run in the UI thread

		String action=values[0];

		if (action.equals("run_in_ui_thread")) {

			String[] remainingValues=new String[values.length-3];

			String target=values[1]; // Job type
			String jobId=values[2];  // For matching up to thread

			System.arraycopy(values, 3, remainingValues, 0, values.length-3);

			executeInUi(target, jobId, remainingValues);

			// Counting down lets runInUiThread return before its 10 second timeout.
			CountDownLatch latch=uiLatch;
			if (latch!=null) {
				// Release the worker thread
				latch.countDown();
			}
		} else {

			String jobName=values[1];

			String[] remainingValues=new String[values.length-2];

			System.arraycopy(values, 2, remainingValues, 0, values.length-2);

			dispatchJob(action, jobName, remainingValues);
		}
	}

	@Override
	protected void onCancelled() {
		Logger2.i(logTag, "onCancelled()");
	}

	@Override
	protected void onPreExecute() {
		Logger2.i(logTag, "onPreExecute");
		listener.onJobMessage("show_busy_b_none", "Initialising..."); // WARNING: no params
	}

	@Override
	protected void onProgressUpdate(String[] values) {
		handleProgress(values);
	}

	/**
	 * Only a true argument cancels the task and wakes it; false just logs.
	 */
	public void onPromptButtonClicked(boolean isOK) {

		// The method 'isCancelled()' only works after a call to cancel(boolean)

		String msg="promptButtonClicked(cancel="+isOK+"): task.getStatus()="+getStatus();
		Logger2.i(logTag, msg);
		if (isOK) {
			if (cancel(false)) {
				Logger2.i(logTag, "  cancel succeed");
			} else {
				Logger2.i(logTag, "  cancel failed");
			}
			cancelSleep();
		}
	}

	protected boolean publishBusy(String msg) {

		// Returns TRUE if the prompt was shown, FALSE otherwise

		if (isCancelled()) {
			return false;
		}
		publishProgress("show_busy_b_none", msg);
		return true;
	}

	/**
	 * Blocks the worker until executeInUi has run, or for at most 10 seconds, and returns true in
	 * both cases; it returns false at once only if the task is already cancelled.
	 */
	protected boolean runInUiThread(String target, String... data) {

		String jobId=""+jobCounter++;

		String msg;

		msg="Entered publishRunJobInUiThread: jobType="+ target+", jobId="+jobId;
		Logger2.i(logTag, msg);

		if (isCancelled()) {
			msg="  aborting job....task is cancelled";
			Logger2.i(logTag, msg);
			return false;
		}

		String[] target2=new String[data.length+3];

		target2[0]="run_in_ui_thread";
		target2[1]=target;
		target2[2]=jobId;

		System.arraycopy(data, 0, target2, 3, data.length);

		// The latch is created before publishing so the UI thread's countdown cannot come before
		// it exists.
		uiLatch=new CountDownLatch(1);

		// Notify event handlers in the UI thread or the job listener
		publishProgress(target2);

		try {

			// Block here, but within a timeout to avoid permanent lock

			uiLatch.await(10, TimeUnit.SECONDS);

			uiLatch=null;

		} catch (InterruptedException ie) {
			Log.e(logTag, "UI Job Interrupted Out: jobId="+jobId);
		}

		return true;
	}

	/**
	 * Dropped silently when no listener is attached or the task is cancelled.
	 */
	public void dispatchJob(String jobName, String jobEvent, @NonNull String... extra) {
		if (listener!=null && !isCancelled()) {
			listener.onJobMessage(jobName, jobEvent, extra);
		}
	}

	/**
	 * Returns false without sleeping once the task is cancelled, so a worker loop can stop on that
	 * value.
	 */
	protected boolean pauseFor(long interval) {
		if (isCancelled()) {
			return false;
		}
		sleepFor(interval);
		return true;
	}
}
