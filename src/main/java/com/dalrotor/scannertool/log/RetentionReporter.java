/*
 * Sends the retention and activity reports when a stored day-of-year differs from today, using
 * tasks that retry after failure with a growing delay. Each report kind has its own in-flight
 * flag, failure counter and task reference. The flag stays set from the first send until a
 * success, so calls made while a task is pending or retrying start nothing new. This code only
 * reads retention_day and activity_day; it never writes them.
 */
package com.dalrotor.scannertool.log;

import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.scan.action.ActivityReportTask;
import com.dalrotor.scannertool.scan.action.RetentionReportTask;
import com.dalrotor.scannertool.scan.action.ScanTask;
import com.dalrotor.scannertool.util.DateUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RetentionReporter {

    private static AtomicBoolean retentionSending = new AtomicBoolean(false);
    private static AtomicBoolean activitySending = new AtomicBoolean(false);

    private static AtomicInteger retentionFailCount = new AtomicInteger(0);
    private static AtomicInteger activityFailCount = new AtomicInteger(0);

    private static ScanTask retentionRequest;
    private static ScanTask activityRequest;

    public static void reportRetention() {
        int retentionDay = PreferenceManager.getInt("retention_day", 0);
        // On the first call only, quick_charging_enable is turned on if retention_day is already
        // non-zero. The judged flag then blocks the check from running again.
        boolean judged = PreferenceManager.getBoolean("judged_charging_enable", false);
        if (!judged) {
            if (retentionDay != 0) {
                PreferenceManager.setBoolean("quick_charging_enable", true);
            }
            PreferenceManager.setBoolean("judged_charging_enable", true);
        }

        if (retentionDay != DateUtils.getTodayDayInYear()) {
            sendRetentionRequest();
        }
    }

    public static void reportActivity() {
        int activityDay = PreferenceManager.getInt("activity_day", 0);
        if (activityDay != DateUtils.getTodayDayInYear()) {
            sendActivityRequest();
        }
    }

    private static void sendRetentionRequest() {
        if (retentionSending.get()) {
            return;
        }

        // Cleared only in the success branch below, so a failing task keeps retrying and blocks
        // new requests.
        retentionSending.set(true);
        retentionRequest = new RetentionReportTask().setCallback(new RetentionReportTask.FinishCallback() {
            @Override
            public void postFinish(boolean success) {
                Logger.d("RemoteLog", "sendRetentionRequest:" + success);
                // Success resets the flag, the counter and the task, so the next day's report
                // starts with no delay.
                if (success) {
                    retentionSending.set(false);
                    retentionFailCount.set(0);
                    retentionRequest = null;
                } else {
                    // retry with a delay growing by five minutes per failure
                    retentionFailCount.getAndIncrement();
                    retentionRequest.startDelay(retentionFailCount.get() * 5L * 60 * 1000);
                }
            }
        });
        // The first attempt uses the current failure count, which is 0 after a success, so it
        // starts at once. After the third failure the retry waits 15 minutes (3 × 300,000 ms). The
        // 5L keeps the multiplication in long.
        retentionRequest.startDelay(retentionFailCount.get() * 5L * 60 * 1000);
    }

    private static void sendActivityRequest() {
        if (activitySending.get()) {
            return;
        }

        activitySending.set(true);
        // Same pattern as the retention report, with its own flag, counter and task, so the two
        // reports never block each other.
        activityRequest = new ActivityReportTask().setCallback(new ActivityReportTask.FinishCallback() {
            @Override
            public void postFinish(boolean success) {
                Logger.d("RemoteLog", "sendActivityRequest:" + success);
                if (success) {
                    activitySending.set(false);
                    activityFailCount.set(0);
                    activityRequest = null;
                } else {
                    activityFailCount.getAndIncrement();
                    activityRequest.startDelay(activityFailCount.get() * 5L * 60 * 1000);
                }
            }
        });
        activityRequest.startDelay(activityFailCount.get() * 5L * 60 * 1000);
    }
}
