package com.dalrotor.scannertool.scan.action;

import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.util.DateUtils;
import com.dalrotor.scannertool.util.ServerRequest;

/**
 * Reports to the server that the app is still installed today. On success today's day of year is
 * stored under "retention_day", so RetentionReporter sends at most one report a day.
 */
public class RetentionReportTask extends ScanTask {

    public interface FinishCallback {
        void postFinish(boolean success);
    }

    private FinishCallback callback;

    public RetentionReportTask setCallback(FinishCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void run() {
        boolean success = ServerRequest.post("/report/retention", ServerRequest.commonParams()) != null;
        if (success) {
            PreferenceManager.setInt("retention_day", DateUtils.getTodayDayInYear());
        }
        if (callback != null) {
            callback.postFinish(success);
        }
    }
}
