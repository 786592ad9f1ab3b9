/*
 * Process-wide countdown that stops playback and can relaunch the application. start schedules an
 * expiry task on a single-thread scheduler and, while status listeners exist, a periodic tick. On
 * expiry the timer either waits for the current song, with onSongEnded completing the stop, or
 * resets at once. Listeners receive codes on the main thread: 1 started, 2 expired, 3 waiting for
 * song end, 4 song ended, 5 cancelled. All mutable state is guarded by the instance lock.
 */
package app.media3;

import android.os.SystemClock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.ContentApplication;
import app.util.CompletionListener;
import app.util.Logger2;
import app.util.ThreadUtils;
import app.util.TimeUtils;

public class SleepTimer
{
	/**
	 * Lazily created by getInstance under the class lock and never cleared.
	 */
	private static SleepTimer instance;

	private final boolean debug = false;

	private final String tag = Logger2.tagFor(SleepTimer.class);

	/**
	 * Used as a concurrent set: the keys are listeners, and each value is true.
	 */
	private final ConcurrentHashMap listeners = new ConcurrentHashMap(3);

	/**
	 * Status listeners get 0 on each tick, on expiry and on song end, for refreshing
	 * getRemainingText.
	 */
	private final ConcurrentHashMap statusListeners = new ConcurrentHashMap(3);

	/**
	 * A single thread runs both the expiry task and the tick, so they never overlap.
	 */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	private ScheduledFuture expiryFuture;
	private ScheduledFuture statusFuture;

	/**
	 * Deadline in uptime milliseconds, or -1 while no countdown runs.
	 */
	private long endTimeMillis = -1;

	private boolean playToEndOfLastSong;

	private boolean stopAfterSong = false;

	private boolean closeAppOnEnd;

	private SleepTimer()
	{
	}

	public static synchronized SleepTimer getInstance()
	{
		if (instance == null)
		{
			instance = new SleepTimer();
		}
		return instance;
	}

	private synchronized void notifyListeners(final int value)
	{
		if (listeners.size() > 0)
		{
			ThreadUtils.postToMain(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (listeners)
					{
						Set<CompletionListener> keySet = listeners.keySet();
						for (CompletionListener listener : keySet)
						{
							listener.onComplete(value);
						}
					}
				}
			});
		}
	}

	private synchronized void notifyStatusListeners()
	{
		if (statusListeners.size() > 0)
		{
			ThreadUtils.postToMain(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (statusListeners)
					{
						Set<CompletionListener> keySet = statusListeners.keySet();
						for (CompletionListener listener : keySet)
						{
							listener.onComplete(0);
						}
					}
				}
			});
		}
	}

	/**
	 * Requires that no expiry is pending, which the assertion hook checks; once the executor is
	 * shut down, nothing is scheduled.
	 */
	private synchronized void startExpiryTimer(long delaySeconds)
	{
		ContentApplication.checkAssertion(expiryFuture == null);

		if (!executor.isShutdown())
		{
			if (debug) Logger2.logDebug(tag, "Starting expiry scheduler");
			expiryFuture = executor.schedule(new Runnable()
			{
				@Override
				public void run()
				{
					onExpired();
				}
			}, delaySeconds, TimeUnit.SECONDS);
		}
	}

	private synchronized void startStatusUpdates()
	{
		if (statusFuture != null) return;

		if (!executor.isShutdown())
		{
			if (debug) Logger2.logDebug(tag, "Starting status update scheduler");
			// The first tick comes after 100 ms, then every 900 ms. Each tick hands the
			// notification to a background thread, so the scheduler thread does not wait for this
			// timer's lock.
			statusFuture = executor.scheduleAtFixedRate(new Runnable()
			{
				@Override
				public void run()
				{
					ThreadUtils.executeBackground(new Runnable()
					{
						@Override
						public void run()
						{
							notifyStatusListeners();
						}
					});
				}
			}, 100, 900, TimeUnit.MILLISECONDS);
		}
	}

	private void stopTimers()
	{
		stopStatusUpdates();
		stopExpiryTimer();
	}

	/**
	 * Keeps playToEndOfLastSong and closeAppOnEnd, which onSongEnded still reads after calling
	 * this.
	 */
	private synchronized void reset()
	{
		stopTimers();
		endTimeMillis = -1;
		stopAfterSong = false;
	}

	private synchronized void stopExpiryTimer()
	{
		if (expiryFuture != null)
		{
			if (debug) Logger2.logDebug(tag, "Stopping expiry scheduler");
			// cancel(false) lets an already running task finish rather than interrupting it.
			expiryFuture.cancel(false);
			expiryFuture = null;
		}
	}

	private synchronized void stopStatusUpdates()
	{
		if (statusFuture != null)
		{
			if (debug) Logger2.logDebug(tag, "Stopping status update scheduler");
			statusFuture.cancel(false);
			statusFuture = null;
		}
	}

	/**
	 * Switches to stop-after-song only when the last song should finish and a listener is
	 * registered; otherwise it resets and may relaunch immediately.
	 */
	private synchronized void onExpired()
	{
		stopTimers();
		endTimeMillis = -1;

		if (playToEndOfLastSong && listeners.size() != 0)
		{
			stopAfterSong = true;
		}
		else
		{
			reset();

			Logger2.logInfo(tag, "Sleep timer expired");

			if (closeAppOnEnd)
			{
				Logger2.logInfo(tag, "Sleep timer - close app");

				BaseApplication.relaunch();
			}
		}

		// 3: stopping at the end of the song, 2: expired
		notifyListeners(playToEndOfLastSong ? 3 : 2);

		notifyStatusListeners();
	}

	/**
	 * The assertion fires when more than three listeners are already registered, but the listener
	 * is still added.
	 */
	public synchronized void addListener(CompletionListener listener)
	{
		if (listeners.size() > 3)
		{
			ContentApplication.assertFail();
		}
		listeners.put(listener, true);
	}

	public synchronized void addStatusListener(CompletionListener listener)
	{
		if (statusListeners.size() > 3)
		{
			ContentApplication.assertFail();
		}
		statusListeners.put(listener, true);

		// Ticks run only while an expiry is pending.
		if (statusListeners.size() > 0 && expiryFuture != null)
		{
			startStatusUpdates();
		} else
		{
			stopStatusUpdates();
		}
	}

	public synchronized void cancel2()
	{
		if (debug) Logger2.logDebug(tag, "cancel()");

		reset();

		notifyListeners(5);
	}

	/**
	 * Returns null when idle. With 65,500 ms left, 65 seconds go to formatDuration; a passed
	 * deadline whose expiry has not yet run shows ?.
	 */
	public synchronized String getRemainingText()
	{
		String result = null;
		if (stopAfterSong)
		{
			result = "Stopping at the end of this song";
		}
		else if (endTimeMillis > 0)
		{
			long delta = endTimeMillis - SystemClock.uptimeMillis();
			if (delta >= 0)
			{
				result = TimeUtils.formatDuration(delta / 1000);
			} else
			{
				result = "?";
			}
		}
		return result;
	}

	public synchronized boolean isActive()
	{
		return expiryFuture != null || isStopAtSongEnd();
	}

	public synchronized boolean isStopAtSongEnd()
	{
		return stopAfterSong;
	}

	/**
	 * Call cancel2 first when a countdown is pending, because startExpiryTimer requires none. For
	 * 600 seconds, the deadline is now plus 600,000 ms.
	 */
	public synchronized void start(int seconds,
								   boolean playToEndOfLastSong,
								   boolean closeAppOnEnd)
	{
		if (debug) Logger2.logDebug(tag, "on(): seconds=" + seconds + ", playToEndOfLastSong=" + playToEndOfLastSong);

		this.playToEndOfLastSong = playToEndOfLastSong;
		this.closeAppOnEnd = closeAppOnEnd;

		endTimeMillis = SystemClock.uptimeMillis() + seconds * 1000;

		startExpiryTimer(seconds);

		if (statusListeners.size() > 0)
		{
			startStatusUpdates();
		}

		notifyListeners(1);
	}

	public synchronized void removeListener(CompletionListener listener)
	{
		if (listener == null)
		{
			return;
		}
		listeners.remove(listener);
	}

	public synchronized void removeStatusListener(CompletionListener listener)
	{
		if (listener == null)
		{
			return;
		}

		statusListeners.remove(listener);
		if (statusListeners.size() == 0)
		{
			stopStatusUpdates();
		}
	}

	/**
	 * The app closes only when this song end completes a pending stop-after-song; otherwise
	 * closeAppOnEnd is cleared. The relaunch then waits 2000 ms on the main handler.
	 */
	public synchronized void onSongEnded()
	{
		if (debug) Logger2.logDebug(tag, "songEnded()");

		if (!stopAfterSong)
		{
			closeAppOnEnd = false;
		}

		reset();

		notifyListeners(4);
		notifyStatusListeners();

		Logger2.logInfo(tag, "Sleep timer song ended");

		if (closeAppOnEnd)
		{
			Logger2.logInfo(tag, "Sleep timer - close app");

			ThreadUtils.getMainHandler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					BaseApplication.relaunch();
				}
			}, 2000L);
		}
	}
}
