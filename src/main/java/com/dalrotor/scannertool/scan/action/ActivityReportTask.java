package com.dalrotor.scannertool.scan.action;

import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.util.DateUtils;
import com.dalrotor.scannertool.util.ServerRequest;

/**
 * Reports to the server that the app was used today. On success today's day of year is stored
 * under "activity_day", so RetentionReporter sends at most one report a day.
 */
public class ActivityReportTask extends ScanTask {

    public interface FinishCallback {
        void postFinish(boolean success);
    }

    private FinishCallback callback;

    public ActivityReportTask setCallback(FinishCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void run() {
        boolean success = ServerRequest.post("/report/activity", ServerRequest.commonParams()) != null;
        if (success) {
            PreferenceManager.setInt("activity_day", DateUtils.getTodayDayInYear());
        }
        if (callback != null) {
            callback.postFinish(success);
        }
    }
}
