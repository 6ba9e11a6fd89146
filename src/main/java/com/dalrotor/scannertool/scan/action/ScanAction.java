/*
 * Holds the reporting state machine shared by scan steps. Subclasses call responseStart,
 * responseUpdated and responseFinish from run, and each call goes through respond, which moves the
 * state under a lock and posts the listener call to the UI thread. responseStart also arms a
 * timeout that pushes a started or running action to state 4. States only move forward, 0 to 1 to
 * 2 to 3, or to 4. Once a step finishes or times out, every later call is dropped.
 */
package com.dalrotor.scannertool.scan.action;

import com.dalrotor.scannertool.model.pojo.ScanResultItem;
import com.dalrotor.scannertool.task.TaskScheduler;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One step of a security scan. run() does the check on a background thread and reports through
 * responseStart, responseUpdated and responseFinish; the listener is always called on the UI
 * thread with the subclass's getResponseResult(), completed with the state as type, the action
 * type as result and delay as timestamp.
 */
public abstract class ScanAction implements Runnable {

    /**
     * Called on the UI thread.
     */
    public interface ScanListener {
        void onScanActionStart(ScanResultItem item);

        void onScanActionUpdated(ScanResultItem item);

        void onScanActionFinish(ScanResultItem item);

        /**
         * The action did not finish within its timeout (state 4).
         */
        void onError(ScanResultItem item);
    }

    protected ScanListener listener;
    protected ScanActionType actionType;
    /**
     * Least time in ms the action is shown: its finish is reported no sooner than this after its
     * start.
     */
    protected long delay;
    /**
     * Time in ms after the start within which run must finish, else the action ends as state 4
     * through onError; 0 means no limit.
     */
    protected int timeout = 30 * 1000;
    /**
     * 0 not started, 1 started, 2 running, 3 finished, 4 timed out.
     */
    protected volatile int state = 0;
    /**
     * Set when the scan is cancelled; nothing more is reported after that.
     */
    protected AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Set when the state moves to 1, and read by responseFinish to work out how long the start has
     * been shown.
     */
    private long startTime;

    public ScanAction(ScanListener listener) {
        this.listener = listener;
    }

    /**
     * Called under the action's lock at every transition. The item it returns is then stamped with
     * the new state, the action type and the delay, and handed to the listener.
     */
    protected abstract ScanResultItem getResponseResult();

    protected void responseStart() {
        // Only the first responseStart succeeds, because it needs state 0, so the timeout is armed
        // once per action. With a timeout of 0 no timer is set and the action can wait forever.
        if (respond(0, 1, 0) && timeout > 0) {
            TaskScheduler.scheduleTaskOnUiThread(timeout, new Runnable() {
                @Override
                public void run() {
                    // Ends the action only if it has not finished meanwhile.
                    respond(1, 4, 0);
                    // Only one of the two calls can match, since the state holds a single value.
                    // If the action already reached 3, or was cancelled, both return false and
                    // nothing is reported.
                    respond(2, 4, 0);
                }
            });
        }
    }

    protected void responseUpdated() {
        // Needs state 1, so a second responseUpdated, or one after a timeout, is ignored.
        // responseFinish in turn needs this call to have happened first.
        respond(1, 2, 0);
    }

    protected void responseFinish() {
        // Example: with delay 2000, a finish reached 500 ms after the start gives remaining 1500,
        // so the finish is reported 1500 ms later. A finish after 3000 ms gives -1000, which max
        // turns into 0, so it is reported at once.
        long remaining = delay - (System.currentTimeMillis() - startTime);
        // The state becomes 3 now, not when the report arrives, so a timeout that fires during the
        // wait finds state 3 and does nothing.
        respond(2, 3, Math.max(0, remaining));
    }

    /**
     * Moves the state from one value to the next and reports it after waitMs. Nothing happens when
     * the state is not `from` (for example after a timeout) or the action was cancelled.
     */
    private boolean respond(int from, final int to, long waitMs) {
        final ScanResultItem item;
        // The check and the state change happen under one lock, so a finish and the timeout
        // arriving from different threads cannot both succeed.
        synchronized (this) {
            if (cancelled.get() || state != from) {
                return false;
            }
            state = to;
            if (to == 1) {
                startTime = System.currentTimeMillis();
            }
            item = getResponseResult();
            item.type = to;
            item.result = actionType;
            item.timestamp = delay;
        }
        // The report runs on the UI thread after waitMs. cancelled is read again there because
        // cancel may come while the report is waiting.
        TaskScheduler.scheduleTaskOnUiThread(waitMs, new Runnable() {
            @Override
            public void run() {
                if (cancelled.get()) {
                    return;
                }
                switch (to) {
                    case 1:
                        listener.onScanActionStart(item);
                        break;
                    case 2:
                        listener.onScanActionUpdated(item);
                        break;
                    case 3:
                        listener.onScanActionFinish(item);
                        break;
                    // Only state 4 reaches this branch, since respond is never called with any
                    // other target.
                    default:
                        listener.onError(item);
                        break;
                }
            }
        });
        return true;
    }
}
