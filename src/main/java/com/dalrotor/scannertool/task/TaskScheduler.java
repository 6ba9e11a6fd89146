/*
 * Wraps three execution paths behind static methods: a single-thread worker executor for
 * background jobs, a single-thread scheduled executor that keeps time, and a main-looper Handler.
 * Delayed background work waits on the timer and is then handed to the worker. Repeating tasks run
 * on the timer thread itself, so a long repeating run delays other timed work. Every executor job
 * is wrapped by guarded. Repeating schedules are kept in a map keyed by the caller's Runnable, so
 * they can be cancelled later.
 */
package com.dalrotor.scannertool.task;

import android.os.Handler;
import android.os.Looper;

import com.dalrotor.scannertool.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The app's one place for running work off the UI thread and for timed work.
 *
 * run, scheduleInQueue and the delayed schedule all run on one background worker thread, in the
 * order they were handed in. The timing (delays and repeating tasks) is kept by a separate single
 * timer thread, so a long job on the worker never holds up a repeating task. UI work goes through
 * a Handler on the main looper.
 *
 * A Runnable given to one of the fixed-rate methods is the key that removeScheduledTask cancels;
 * scheduling the same Runnable again replaces its earlier schedule.
 */
public class TaskScheduler {

    /**
     * Daemon threads with a fixed name. Because it has a single thread, this executor runs jobs
     * strictly in the order they were submitted.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(namedThreads("task-worker"));
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(namedThreads("task-timer"));
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * A concurrent map because schedules are added and removed from any thread. It holds only the
     * fixed-rate and fixed-delay tasks, not one-shot delays.
     */
    private static final Map<Runnable, ScheduledFuture<?>> repeatingTasks = new ConcurrentHashMap<Runnable, ScheduledFuture<?>>();

    private static ThreadFactory namedThreads(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    /**
     * Runs the task on the background worker, after every task handed in before it.
     */
    public static void run(Runnable task) {
        // guarded keeps an exception in one job from reaching the executor, so the jobs queued
        // after it still run.
        worker.execute(guarded(task));
    }

    /**
     * Queues the task on the background worker; tasks queued here run one at a time in order.
     */
    public static void scheduleInQueue(Runnable task) {
        run(task);
    }

    /**
     * Posts the task to the UI thread; it runs after what is already queued there.
     */
    public static void runOnUiThread(Runnable task) {
        uiHandler.post(task);
    }

    /**
     * Runs the task on the background worker once delayMs has passed.
     */
    public static void schedule(long delayMs, final Runnable task) {
        // A task scheduled here is in neither the map nor the Handler, so removeScheduledTask
        // cannot take it back.
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                // The job is handed to the worker instead of running on the timer, so a delayed
                // job queues behind work already on the worker.
                TaskScheduler.run(task);
            }
        }, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the task on the UI thread once delayMs has passed; removeScheduledTask(task) takes it
     * back while it waits.
     */
    public static void scheduleTaskOnUiThread(long delayMs, Runnable task) {
        // A negative delay is clamped to 0, so the task runs as soon as the UI queue reaches it.
        uiHandler.postDelayed(task, Math.max(0, delayMs));
    }

    /**
     * Repeats the task every periodMs counted from the end of one run to the start of the next
     * (fixed delay), first after delayMs. Runs on the timer thread.
     */
    public static void scheduleTaskAtFixedRateIgnoringTaskRunningTime(long delayMs, long periodMs, Runnable task) {
        // Removing first cancels any earlier schedule for the same Runnable, so calling this twice
        // never leaves two copies repeating.
        removeScheduledTask(task);
        // periodMs must be positive; the scheduled executor rejects a zero or negative period with
        // IllegalArgumentException.
        repeatingTasks.put(task, timer.scheduleWithFixedDelay(guarded(task), Math.max(0, delayMs), periodMs, TimeUnit.MILLISECONDS));
    }

    /**
     * Repeats the task every periodMs counted from the start of one run to the start of the next
     * (fixed rate), first after delayMs. Runs on the timer thread.
     */
    public static void scheduleTaskAtFixedRateIncludingTaskRunningTime(long delayMs, long periodMs, Runnable task) {
        removeScheduledTask(task);
        // At a fixed rate, a run that overruns its period is followed at once by the next. Runs
        // never overlap on the single timer thread.
        repeatingTasks.put(task, timer.scheduleAtFixedRate(guarded(task), Math.max(0, delayMs), periodMs, TimeUnit.MILLISECONDS));
    }

    /**
     * Stops a repeating task and takes back the task if it waits on the UI thread. A null task is
     * ignored.
     */
    public static void removeScheduledTask(Runnable task) {
        if (task == null) {
            return;
        }
        ScheduledFuture<?> future = repeatingTasks.remove(task);
        if (future != null) {
            // cancel(false) does not interrupt a run in progress; it only stops later runs.
            future.cancel(false);
        }
        // Also clears a pending scheduleTaskOnUiThread post of the same Runnable. Removing a task
        // that is not known does nothing.
        uiHandler.removeCallbacks(task);
    }

    /**
     * An exception is logged instead of ending the thread, and a repeating task keeps repeating.
     */
    private static Runnable guarded(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        };
    }
}
