/*
 * Gives background jobs a shared way to post a report and a shared delayed start. startDelay waits
 * on the UI handler, then queues the task on the worker, where run executes. Subclasses call
 * postAndStoreDay from run. The callback, if set, learns the outcome on whichever thread ran the
 * task.
 */
package com.dalrotor.scannertool.scan.action;

import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.util.DateUtils;
import com.dalrotor.scannertool.util.ServerRequest;

/**
 * A piece of background work started after a delay; the same task may be started again, for
 * example to retry.
 */
public abstract class ScanTask implements Runnable {

    public interface FinishCallback {
        void postFinish(boolean success);
    }

    private FinishCallback callback;

    public ScanTask setCallback(FinishCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Posts the common parameters to the server path; on success stores today's day of year under
     * dayKey. Then tells the callback, if any.
     */
    protected void postAndStoreDay(String path, String dayKey) {
        // Success means only that post returned something non-null. The day is stored only on
        // success, so a failed post leaves the old day in place and the task can be tried again.
        boolean success = ServerRequest.post(path, ServerRequest.commonParams()) != null;
        if (success) {
            PreferenceManager.setInt(dayKey, DateUtils.getTodayDayInYear());
        }
        if (callback != null) {
            callback.postFinish(success);
        }
    }

    /**
     * Runs the task on TaskScheduler's worker once delayMs has passed; the wait is timed on the UI
     * thread's clock.
     */
    public void startDelay(long delayMs) {
        TaskScheduler.scheduleTaskOnUiThread(delayMs, new Runnable() {
            @Override
            public void run() {
                // The posted Runnable is a new anonymous object, so removeScheduledTask(this) does
                // not take back a pending start.
                TaskScheduler.run(ScanTask.this);
            }
        });
    }
}
