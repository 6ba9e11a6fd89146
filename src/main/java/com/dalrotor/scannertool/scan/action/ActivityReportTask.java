/*
 * A ScanTask whose run posts once to the activity report path through postAndStoreDay, so both
 * success and failure reach the callback.
 */
package com.dalrotor.scannertool.scan.action;

/**
 * Reports to the server that the app was used today. On success today's day of year is stored
 * under "activity_day", so RetentionReporter sends at most one report a day.
 */
public class ActivityReportTask extends ScanTask {

    @Override
    public void run() {
        postAndStoreDay("/report/activity", "activity_day");
    }
}
