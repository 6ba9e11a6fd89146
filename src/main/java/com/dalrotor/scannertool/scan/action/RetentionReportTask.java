/*
 * A ScanTask whose run posts once to the retention report path through postAndStoreDay, so both
 * success and failure reach the callback.
 */
package com.dalrotor.scannertool.scan.action;

/**
 * Reports to the server that the app is still installed today. On success today's day of year is
 * stored under "retention_day", so RetentionReporter sends at most one report a day.
 */
public class RetentionReportTask extends ScanTask {

    @Override
    public void run() {
        postAndStoreDay("/report/retention", "retention_day");
    }
}
