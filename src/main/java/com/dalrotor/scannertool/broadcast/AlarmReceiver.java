/*
 * Routes the app's own alarm broadcast, by its integer "alarm_type" extra, to a daily
 * notification, a scan-result upload or a passive job. The boost, battery and CPU branches first
 * read a timestamp from preferences and send nothing if it falls on today. Those timestamps are
 * not written here. Every type except 128 is handed to TaskScheduler instead of doing its work
 * inside onReceive.
 */
package com.dalrotor.scannertool.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrotor.scannertool.locker.NotificationHelper;
import com.dalrotor.scannertool.locker.NotificationScheduler;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.locker.UploadScanResultManager;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.util.DateUtils;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with any other action are ignored.
        if(action.equals("com.dalrotor.scannertool.action.alarm")) {
            // A missing extra gives 0, which matches no case and goes to the default branch.
            int type = intent.getIntExtra("alarm_type", 0);
            switch(type) {
                case 16:
                    //加速提示功能 每天运行
                    if(!DateUtils.isToday(PreferenceManager.getLong(
                            "last_boost_time", 0))) {
                        TaskScheduler.schedule(0, new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.getInstance().sendBoostNotification();
                            }
                        });
                    }
                    break;
                case 32:
                    //一键省电 每天运行
                    if(!DateUtils.isToday(PreferenceManager.getLong(
                            "last_battery_save", 0))) {
                        TaskScheduler.schedule(0, new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.getInstance().sendOneTapSaveBattery();
                            }
                        });
                    }
                    break;
                // Unlike the other scheduled cases, the upload has no once-per-day check, so it
                // runs on every alarm of this type.
                case 256:
                    TaskScheduler.schedule(0, new Runnable() {
                        @Override
                        public void run() {
                            UploadScanResultManager.initAndUpLoad();
                        }
                    });
                    break;
                case 64:
                    if(!DateUtils.isToday(PreferenceManager.getLong("last_cpu_much_usage_time", 0))) {
                        TaskScheduler.schedule(0, new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.getInstance().responseHighCpuAlarm();
                            }
                        });
                    }
                    break;
                case 128:
                	 // This case runs directly on the receiver's thread, not through
                	 // TaskScheduler.
                	 NotificationScheduler.getInstance().doSecondPassiveActiveJob();
                	 break;
                default:
                    // The exception is only passed to the logger and never thrown, so an unknown
                    // type is dropped.
                    Logger.error(new Exception("unrecognized alarm type:" + type));
                    break;
            }
        }

    }

}
