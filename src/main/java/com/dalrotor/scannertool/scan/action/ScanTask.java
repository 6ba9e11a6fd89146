package com.dalrotor.scannertool.scan.action;

import com.dalrotor.scannertool.task.TaskScheduler;

/**
 * A piece of background work started after a delay; the same task may be started again, for
 * example to retry.
 */
public abstract class ScanTask implements Runnable {

    /**
     * Runs the task on TaskScheduler's worker once delayMs has passed; the wait is timed on the UI
     * thread's clock.
     */
    public void startDelay(long delayMs) {
        TaskScheduler.scheduleTaskOnUiThread(delayMs, new Runnable() {
            @Override
            public void run() {
                TaskScheduler.run(ScanTask.this);
            }
        });
    }
}
