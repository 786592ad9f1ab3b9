/*
 * Provides threading helpers backed by one static instance, created when the class loads. That
 * instance holds a pool of up to 50 background threads, a single-thread scheduler for delayed
 * tasks, and a lazily created Handler on the main looper. BlockingTask and runOnMainAndWait let a
 * background thread hand work to the main thread and wait on a latch with a timeout.
 * SerialExecutor runs submitted tasks one at a time, in submission order, on AsyncTask's shared
 * pool.
 */
package app.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.ContentApplication;

public class ThreadUtils {
    private static final String logTag = Logger2.tagOf(ThreadUtils.class);
    /**
     * While false, assertMainThread, assertNotMainThread and the check in sleepOnBackground do
     * nothing.
     */
    private static boolean strictMode = false;

    /**
     * Throws Error rather than an exception, so ordinary catch (Exception) blocks do not swallow
     * the violation.
     */
    public static void assertMainThread() {
        if (strictMode) {
            if (!isMainThread()) {
                String message = "This operation MUST be running on the main thread";
                Logger2.logError(logTag, message);
                throw new Error(message);
            }
        }
    }

    public static void assertNotMainThread() {
        if (strictMode) {
            if (isMainThread()) {
                String message = "This operation should NOT be running on the main thread";
                Logger2.logError(logTag, message);
                throw new Error(message);
            }
        }
    }

    private static final ThreadUtils INSTANCE = new ThreadUtils();

    /**
     * Has a single thread, so delayed tasks that come due together run one after another.
     */
    private final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);

    private final ThreadPoolExecutor threadPool;

    private Handler mainHandler;

    private ThreadUtils() {
        final long keepAliveTime = 10;

        final int minThreads = 2;
        final int maxThreads = 50;
        final TimeUnit timeUnit = TimeUnit.SECONDS;
        final BlockingQueue<Runnable> taskQueue = new SynchronousQueue<>();

        final ThreadFactory namedFactory = new NamedThreadFactory("NonUiExecutor", 5);
        // A SynchronousQueue holds no tasks, so each submit either hands off to an idle thread or
        // starts a new one, up to 50. Beyond that the pool rejects the task, which
        // executeBackground logs. Idle threads above the 2 core threads end after 10 * 60 = 600
        // seconds.
        threadPool = new ThreadPoolExecutor(minThreads, maxThreads, keepAliveTime * 60, timeUnit, taskQueue, namedFactory);
    }

    /**
     * Synchronized, so concurrent first calls create only one Handler.
     */
    public synchronized static Handler getMainHandler() {
        if (INSTANCE.mainHandler == null) {
            INSTANCE.mainHandler = new Handler(Looper.getMainLooper());
        }
        return INSTANCE.mainHandler;
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * A rejection or any other exception from execute is logged, and the runnable is dropped.
     */
    public static void executeBackground(Runnable runnable) {
        try {
            INSTANCE.threadPool.execute(runnable);
        } catch (Exception ex) {
            Logger2.logError(logTag, "TU[140]" + ex.toString());
        }
    }

    /**
     * run is final and counts the latch down in finally, so a waiter is released even when doWork
     * throws. The latch is single-use, so each task object is meant to run once.
     */
    public static abstract class BlockingTask implements Runnable {
        private final CountDownLatch latch = new CountDownLatch(1);

        public CountDownLatch getLatch() {
            return latch;
        }

        public abstract void doWork();

        @Override
        public final void run() {
            try {
                doWork();
            } finally {
                latch.countDown();
            }
        }
    }

    public static void scheduleDelayed(Runnable runnable, long delayMillis) {
        INSTANCE.scheduledExecutor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    public static void postToMain(Runnable runnable) {
        getMainHandler().post(runnable);
    }

    /**
     * If posting throws, the latch is released at once so the wait returns immediately. A timeout
     * returns silently while the task may still be queued or running. Called on the main thread,
     * this waits out the full timeout, because the posted task cannot run until this method
     * returns.
     */
    public static void runOnMainAndWait(int timeoutSeconds, BlockingTask task) {
        try {
            getMainHandler().post(task);
        } catch (Exception ex) {
            task.getLatch().countDown();
            Logger2.logError(logTag, "TU[140]" + ex.toString());
        }
        try {
            task.getLatch().await(timeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            ContentApplication.assertFail();
        }
    }

    public static void sleepOnBackground(long timeMillis) {
        if (strictMode) {
            assertNotMainThread();
        }
        sleepQuietly(timeMillis);
    }

    /**
     * An interrupt ends the sleep early; its stack trace is printed and the method returns
     * normally.
     */
    public static void sleepQuietly(long timeMillis) {
        try {
            Thread.sleep(timeMillis);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps each command so that when it finishes, even by throwing, scheduleNext starts the next
     * queued task. activeTask is non-null while a task is running or being started, so execute
     * starts the chain only when the executor is idle.
     */
    public static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> taskQueue = new ArrayDeque<Runnable>();
        Runnable activeTask;

        /**
         * Synchronized with execute so that the queue and activeTask change together. It hands the
         * next task to AsyncTask.THREAD_POOL_EXECUTOR, or leaves activeTask null when the queue is
         * empty.
         */
        protected synchronized void scheduleNext() {
            if ((activeTask = taskQueue.poll()) != null) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(activeTask);
            }
        }

        @Override
        public synchronized void execute(final Runnable command) {
            taskQueue.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        command.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });

            // Maybe nothing scheduled yet.  Schedule it
            if (activeTask == null) {
                scheduleNext();
            }
        }
    }

    /**
     * poolCounter is shared by all factories, so each factory gets its own number in its prefix;
     * the first one names its threads "NonUiExecutor-1-thread-1", "NonUiExecutor-1-thread-2" and
     * so on.
     */
    public static class NamedThreadFactory implements java.util.concurrent.ThreadFactory {
        private static final AtomicInteger poolCounter = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadCounter = new AtomicInteger(1);
        private final String namePrefix;
        private final int priority;

        /**
         * Uses the security manager's thread group when one is installed, otherwise the creating
         * thread's group.
         */
        NamedThreadFactory(String name, int priority) {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = name + "-" + poolCounter.getAndIncrement() + "-thread-";
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 lets the VM choose its default. New threads inherit daemon status
            // and priority from the creating thread, so both are reset: threads are never daemons
            // and get the given priority (5 for the pool).
            Thread t = new Thread(group, r, namePrefix + threadCounter.getAndIncrement(), 0);
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != priority) {
                t.setPriority(priority);
            }
            return t;
        }
    }

}
