/*
 * Posts a NewDayEvent on EventBus when the day of the year changes. TaskScheduler runs the check
 * at once and then every hour. The last day seen is persisted under last_date_check, so a change
 * is also caught across restarts. onAppClose removes the scheduled task.
 */
package com.dalrotor.scannertool.locker;

import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.model.events.NewDayEvent;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.util.DateUtils;

import de.greenrobot.event.EventBus;

/**
 * 检测日期变化
 */
public class DateManager implements ApplicationEx.AppCloseListener {
    private static DateManager instance = null;
    /**
     * -100 means nothing has been stored yet. No real day of the year has that value.
     */
    private int lastDayOfYear = PreferenceManager.getInt("last_date_check", -100);

    private Runnable dayChangeTask = new Runnable() {
        public void run() {
            int currDayOfYear = DateUtils.getTodayDayInYear();
            // Only the day of the year is compared, so moving from day 365 to day 1 counts as a
            // new day.
            if (currDayOfYear != lastDayOfYear) {
                EventBus.getDefault().post(new NewDayEvent());
                PreferenceManager.setInt("last_date_check", currDayOfYear);
                lastDayOfYear = currDayOfYear;
                Logger.debug("DateManager", "OnNewDayComing: " + currDayOfYear);
            }
        }
    };

    public static DateManager getInstance() {
        if (instance == null) {
            synchronized (DateManager.class) {
                if (instance == null)
                    instance = new DateManager();
            }
        }
        return instance;
    }

    private DateManager() {
        // On a first run, today is adopted without posting an event, so the first launch is not
        // reported as a new day.
        if (lastDayOfYear == -100) {
            lastDayOfYear = DateUtils.getTodayDayInYear();
        }
        // 1 * 3600 * 1000 = 3,600,000 ms, with no initial delay. A new day is therefore noticed up
        // to an hour after midnight.
        TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, 1 * 3600 * 1000, dayChangeTask);
    }


    @Override
    public void onAppClose() {
        TaskScheduler.removeScheduledTask(dayChangeTask);
    }

}
