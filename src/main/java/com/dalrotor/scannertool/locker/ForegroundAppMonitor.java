/*
 * Polls the foreground app package once a second and posts NamePair(new, previous) on EventBus
 * whenever it changes. Polling runs only while canMonitor holds. RefreshMonitorEvent re-checks
 * that. PauseMonitorEvent stops polling and records whether it was running. ResumeMonitorEvent
 * restarts polling only if that pause actually stopped it. If usage access is withdrawn while
 * polling, a PermissionRevokedEvent is posted and polling stops. The synchronized start and stop
 * methods guard the timer field.
 */
package com.dalrotor.scannertool.locker;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.model.dao.LockerAppDao;
import com.dalrotor.scannertool.model.event.NamePair;
import com.dalrotor.scannertool.model.events.PauseMonitorEvent;
import com.dalrotor.scannertool.model.events.PermissionRevokedEvent;
import com.dalrotor.scannertool.model.events.RefreshMonitorEvent;
import com.dalrotor.scannertool.model.events.ResumeMonitorEvent;
import com.dalrotor.scannertool.password.PasswordStore;
import com.dalrotor.scannertool.util.StringUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import de.greenrobot.event.EventBus;

/**
 * monitor foreground app
 */
public class ForegroundAppMonitor implements ApplicationEx.AppCloseListener {
    private static ForegroundAppMonitor instance = null;
    private static String TAG = "ForegroundAppMonitor";
    /**
     * Starts as "", so the first package read is posted with "" as the previous name.
     */
    private String lastTopPackage = "";
    /**
     * Non-null exactly while polling is scheduled. startMonitor and stopMonitor read and write it
     * under this object's lock.
     */
    private Timer timer = null;
    private Context appContext = ApplicationEx.getInstance();

    /**
     * Set by a pause only when a timer was really cancelled. A resume after a pause that found
     * nothing running does not start polling.
     */
    private boolean wasStopped;

    private ForegroundAppMonitor() {
        // With this EventBus, onEventMainThread handlers run on the main thread and onEventAsync
        // handlers run on a background thread.
        EventBus.getDefault().register(this);
        ApplicationEx.getInstance().addListener(this);
        refreshMonitoring();
    }

    public static ForegroundAppMonitor getInstance() {
        if (instance == null) {
            synchronized (ForegroundAppMonitor.class) {
                if (instance == null)
                    instance = new ForegroundAppMonitor();
            }
        }
        return instance;
    }

    public void onEventMainThread(RefreshMonitorEvent event) {
        refreshMonitoring();
    }

    public void onEventAsync(ResumeMonitorEvent event) {
        if (wasStopped) {
            refreshMonitoring();
            wasStopped = false;
        }
    }

    public void onEventAsync(PauseMonitorEvent event) {
        wasStopped = stopMonitor();
    }

    private void refreshMonitoring() {
        if (canMonitor()) {
            startMonitor();
        } else {
            stopMonitor();
        }
    }

    private synchronized void startMonitor() {
        // Calling start again while a timer exists changes nothing, so refreshMonitoring can be
        // called repeatedly.
        if (timer != null) {
            Logger.debug(TAG, "startGetForegroundPackage: has started");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !UsageAccessPermission.isStatAccessPermissionAllow(ApplicationEx.getInstance(), false)) {
                Logger.debug(TAG, "startGetForegroundPackage: no permission");
                return;
            }
            Logger.debug(TAG, "startGetForegroundPackage: start");
            timer = new Timer();
            // Timer.schedule with period 1000 runs first at once, then 1000 ms after each previous
            // run starts, with delays not made up.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    String result = getTopActivityWithoutCheckPermission(appContext);

                    // A null or empty result leaves lastTopPackage as it was. For example, A, then
                    // null, then A posts nothing for the second A.
                    if (!StringUtils.isEmpty(result)) {
                        if (!result.equals(lastTopPackage)) {
                            EventBus.getDefault().post(new NamePair(result, lastTopPackage));
                            lastTopPackage = result;
                        }
                    }

                    // Only an empty read while usage access is missing counts as revoked.
                    // stopMonitor here cancels the timer from its own thread, which ends polling
                    // after this run.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                            StringUtils.isEmpty(result) && !UsageAccessPermission.isStatAccessPermissionAllow(ApplicationEx.getInstance(), false)) {
                        Logger.debug(TAG, "startGetForegroundPackage: user cancel permission out of APP");
                        EventBus.getDefault().post(new PermissionRevokedEvent());
                        stopMonitor();
                        return;
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * Returns the package in front, "" when nothing is found or the lookup fails, or null on
     * Lollipop+ when the newest usage record's last event was a move to the background.
     */
    public static String getTopActivityWithoutCheckPermission(Context context) {
        String topActivity = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                long endTime = System.currentTimeMillis();
                // 200 * 1000 = 200,000 ms. Apps not used in the last 200 seconds are not in the
                // list, and an empty list gives "".
                long lastAccessTime = endTime - 200 * 1000;
                List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, lastAccessTime, endTime);
                if (usageStatsList != null) {
                    UsageStats appStats = null;
                    SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                    for (UsageStats usageStats : usageStatsList) {
                        // The TreeMap is keyed by last-used time, so lastKey picks the most recent
                        // record. Records with equal times overwrite each other, and the later one
                        // in the list wins.
                        mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                    }
                    if (mySortedMap != null && !mySortedMap.isEmpty()) {
                        appStats = mySortedMap.get(mySortedMap.lastKey());
                        try {
                            topActivity = appStats.getPackageName();
                        } catch (Exception e) {
                            Logger.error(e);
                            return topActivity;
                        }
                        try {
                            // Reads the last event through reflection. If that read fails, the
                            // package found above is returned.
                            Field field = appStats.getClass().getDeclaredField("mLastEvent");
                            int lastEvent = (int) field.get(appStats);
                            if (UsageEvents.Event.MOVE_TO_BACKGROUND == lastEvent) {
                                topActivity = null;
                            }
                        } catch (Exception e) {
                            Logger.error(e);
                            return topActivity;
                        }
                    }
                }

            } catch (Exception e) {
                return topActivity;
            } catch (Throwable t) {
                return topActivity;
            }
        } else {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            //后一个参数表示最多可返回的记录条数（一般该值为1可满足要求）
            List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(1);
            if (list == null || list.size() == 0) {
                return topActivity;
            }
            ActivityManager.RunningTaskInfo taskInfo = list.get(0);
            ComponentName componentName = taskInfo.topActivity;
            topActivity = componentName.getPackageName();
        }
        return topActivity;
    }

    private synchronized boolean stopMonitor() {
        // Returns true only when a running timer was cancelled. PauseMonitorEvent stores this
        // value in wasStopped.
        if (timer != null) {
            timer.cancel();
            timer = null;
            Logger.debug(TAG, "stop foreground monitor");
            return true;
        }
        return false;

    }


    /**
     * All three must hold. For example, usage access and a stored password with zero locked apps
     * gives false, and refreshMonitoring then stops polling. Below Lollipop, usage access is
     * treated as granted.
     */
    private boolean canMonitor() {
        boolean hasUsageAccess = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hasUsageAccess = UsageAccessPermission.isStatAccessPermissionAllow(ApplicationEx.getInstance(), false);

        }
        boolean passwordStored = PasswordStore.isPasswordStored(ApplicationEx.getInstance());
        boolean hasLockedApps = LockerAppDao.getLockerAppList().size() > 0;
        return hasUsageAccess && passwordStored && hasLockedApps;
    }

    @Override
    public void onAppClose() {
        // Unregisters from EventBus and cancels a running timer.
        EventBus.getDefault().unregister(this);
        stopMonitor();
    }

}
