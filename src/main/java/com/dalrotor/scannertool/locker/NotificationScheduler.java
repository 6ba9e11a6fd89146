/*
 * Keeps a single EventBus subscriber that arms alarms and sends notifications, all as broadcasts
 * with action "com.dalrotor.scannertool.action.alarm" and an int alarm_type extra. On each
 * PeriodicCheckEvent it picks a once-a-day "passive base time" and schedules one-shot alarms at
 * random offsets after it. Other events send notifications through NotificationHelper,
 * rate-limited by timestamps kept in PreferenceManager. The schedule methods read
 * passive_base_time, so schedulePassiveBase or doSecondPassiveActiveJob must write it first.
 * Creation registers the object with EventBus and the close listener, and onAppClose unregisters
 * it.
 */
package com.dalrotor.scannertool.locker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalrotor.scannertool.activity.MainActivity;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.app.ApplicationEx.AppCloseListener;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.log.RetentionReporter;
import com.dalrotor.scannertool.model.event.AppEntryHolder;
import com.dalrotor.scannertool.model.event.BatteryState;
import com.dalrotor.scannertool.model.event.PeriodicCheckEvent;
import com.dalrotor.scannertool.model.event.TimestampHolder;
import com.dalrotor.scannertool.model.event.TitleHolder;
import com.dalrotor.scannertool.util.DateUtils;
import com.dalrotor.scannertool.util.IconUtils;

import de.greenrobot.event.EventBus;

public class NotificationScheduler implements AppCloseListener {

    private static NotificationScheduler instance = null;
    private static Context appContext = ApplicationEx.getInstance();

    /**
     * The first call builds the instance, which subscribes it to events and arms both daily
     * alarms; later calls return the same object.
     */
    public static NotificationScheduler getInstance() {
        if (instance == null) {
            synchronized (NotificationScheduler.class) {
                if (instance == null) {
                    instance = new NotificationScheduler();
                }
            }
        }

        return instance;
    }

    private NotificationScheduler() {
        // Registration happens before initialize, so events posted while the daily alarms are
        // being armed already reach this object.
        EventBus.getDefault().register(this);
        ApplicationEx.getInstance().addListener(this);

        initialize();
    }

    /**
     * Daily alarms that nothing else schedules: 256 uploads the scan results (first an hour after start), 128 runs
     * the second passive round of notices (first half a day after start).
     */
    private void initialize() {
        scheduleDailyAlarm(256, AlarmManager.INTERVAL_HOUR);
        scheduleDailyAlarm(128, AlarmManager.INTERVAL_HALF_DAY);
    }

    private void scheduleDailyAlarm(int type, long firstDelay) {
        AlarmManager am = (AlarmManager) ApplicationEx.getInstance().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.dalrotor.scannertool.action.alarm");
        intent.putExtra("alarm_type", type);
        // The alarm type doubles as the request code, so each call rebuilds the same PendingIntent
        // and the repeating alarm is replaced rather than duplicated; every new instance re-arms
        // it with a fresh first delay.
        PendingIntent pIntent = PendingIntent.getBroadcast(ApplicationEx.getInstance(), type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + firstDelay, AlarmManager.INTERVAL_DAY, pIntent);
    }

    /**
     * Requires more than 30 minutes (1,800,000 ms) since last_battery_save; with the default 0 it
     * is always true.
     */
    public boolean canBatterySave() {
        long lastSave = PreferenceManager.getLong("last_battery_save", 0);
        long now = System.currentTimeMillis();
        return (now - lastSave) > 30 * 60 * 1000;
    }

    /**
     * Runs at most once per day, because every branch below stores a time from today. At 07:00 the
     * base lands between 09:00 and 12:00. At 15:00 it lands between 15:00 and 16:00. After 21:00
     * only the current time is stored, to mark the day done, and no alarms are armed.
     */
    private void schedulePassiveBase() {
        if (DateUtils.isToday(PreferenceManager.getLong("passive_base_time", 0))) {
            return;
        }

        // These are 9 and 21 hours after DateUtils.getTodayZeroTime.
        long amTime = DateUtils.getTodayZeroTime() + 9 * 60 * 60 * 1000;
        long pmTime = DateUtils.getTodayZeroTime() + 21 * 60 * 60 * 1000;
        long now = System.currentTimeMillis();

        if (now > pmTime) {
            PreferenceManager.setLong("passive_base_time", now);
        } else {
            long passiveBase;
            if (now < amTime) {
                passiveBase = amTime + (long) (Math.random() * 3 * 60 * 60 * 1000);
            } else {
                passiveBase = now + (long) (Math.random() * 1 * 60 * 60 * 1000);
            }
            PreferenceManager.setLong("passive_base_time", passiveBase);

            Logger.d("active_notification", "passive active base time: " + DateUtils.getTimeString(passiveBase));

            scheduleBoostAlarm();
            scheduleBatterySaveAlarm();
            scheduleCpuAlarm();
        }
    }

    /**
     * Unlike schedulePassiveBase, this has no once-a-day or time-window check. The base is simply
     * now, so the three alarms fall 1–2, 2–3 and 4–5 hours from the call.
     */
    public void doSecondPassiveActiveJob() {
        long now = System.currentTimeMillis();
        PreferenceManager.setLong("passive_base_time", now);

        Logger.d("active_notification", "second passive active base time: " + DateUtils.getTimeString(now));

        scheduleBoostAlarm();
        scheduleBatterySaveAlarm();
        scheduleCpuAlarm();
    }

    /**
     * EventBus delivers onEventAsync on a background thread, so the blocking work here stays off
     * the main thread. The empty listener discards the app list, leaving the call only for
     * whatever side effects it has.
     */
    public void onEventAsync(PeriodicCheckEvent event) {
        RetentionReporter.reportRetention();
        JunkPreScanManager.getInstance().tryPreScanJunk();
        schedulePassiveBase();
        updateHotDot();
        ServerConfigManager.getInstance().tryRefreshServerConfig();
        AppListManager.getInstance().getShouldBoostAppList(false, new AppListManager.ResultListener() {
            @Override
            public void OnResultListener(Object object) {
            }
        });
    }

    /**
     * Does nothing while MainActivity.isActive is set, and records a feature only when
     * getHotDotFeature returns non-zero.
     */
    private void updateHotDot() {
        if (MainActivity.isActive) {
            return;
        }
        if (HotDotHelper.shouldShowHotDot()) {
            int hotDotFeature = HotDotHelper.getHotDotFeature();
            if (hotDotFeature != 0) {
                HotDotHelper.setLastHotDotInfo(hotDotFeature);
            }
        }
    }

    // the alarm type also serves as the PendingIntent request code
    private void scheduleBoostAlarm() {
        // Math.random is in [0,1), so with a base of 10:00 the boost alarm fires between 11:00 and
        // 12:00.
        long triggerTime = (long) (PreferenceManager.getLong("passive_base_time", 0) + (Math.random() + 1.0) * 60 * 60 * 1000);
        String time = DateUtils.getTimeString(triggerTime);

        AlarmManager am = (AlarmManager) ApplicationEx.getInstance().getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("com.dalrotor.scannertool.action.alarm");
        intent.putExtra("alarm_type", 16);

        PendingIntent pIntent = PendingIntent.getBroadcast(ApplicationEx.getInstance(), 16, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, triggerTime, pIntent);
        // The planned trigger time is stored under notification_time_boost alongside the alarm.
        PreferenceManager.setLong("notification_time_boost", triggerTime);

        Logger.d("active_notification", "send boost alarm: " + time);
    }

    private void scheduleBatterySaveAlarm() {
        long lastBatterySave = PreferenceManager.getLong("last_battery_save", 0);
        // Skips the alarm if the battery was already saved today; otherwise it fires 2–3 hours
        // after the base.
        if (DateUtils.isToday(lastBatterySave)) {
            return;
        }

        long triggerTime = (long) (PreferenceManager.getLong("passive_base_time", 0) + (Math.random() + 2.0) * 60 * 60 * 1000);
        String time = DateUtils.getTimeString(triggerTime);

        AlarmManager am = (AlarmManager) ApplicationEx.getInstance().getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("com.dalrotor.scannertool.action.alarm");
        intent.putExtra("alarm_type", 32);

        PendingIntent pIntent = PendingIntent.getBroadcast(ApplicationEx.getInstance(), 32, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, triggerTime, pIntent);
        PreferenceManager.setLong("one_tap_save_battery_time", triggerTime);

        Logger.d("active_notification", "send OneTapSaveBattery: " + time);
    }

    private void scheduleCpuAlarm() {
        // Skips the alarm if heavy CPU use was already recorded today; otherwise it fires 4–5
        // hours after the base.
        if (DateUtils.isToday(PreferenceManager.getLong("last_cpu_much_usage_time", 0))) {
            return;
        }

        long triggerTime = (long) (PreferenceManager.getLong("passive_base_time", 0) + (Math.random() + 4.0) * 60 * 60 * 1000);
        String time = DateUtils.getTimeString(triggerTime);

        AlarmManager am = (AlarmManager) ApplicationEx.getInstance().getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("com.dalrotor.scannertool.action.alarm");
        intent.putExtra("alarm_type", 64);

        PendingIntent pIntent = PendingIntent.getBroadcast(ApplicationEx.getInstance(), 64, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, triggerTime, pIntent);
        PreferenceManager.setLong("notification_time_cpu_busy", triggerTime);

        Logger.d("active_notification", "send high cpu alarm: " + time);
    }

    public void onEventAsync(TimestampHolder event) {
        if (MainActivity.isActive) {
            return;
        }
        long lastTime = PreferenceManager.getLong("last_pre_scan_junk_notify_time", 0);
        if (DateUtils.isToday(lastTime)) {
            return;
        }
        // The day's slot is stamped before the junk-clean check, so on a day when junk was already
        // cleaned, this event still uses up the one notification for that day.
        PreferenceManager.setLong("last_pre_scan_junk_notify_time", System.currentTimeMillis());

        long junkCleanTime = PreferenceManager.getLong("last_junk_clean", 0);
        if (DateUtils.isToday(junkCleanTime)) {
            return;
        }
        NotificationHelper.getInstance().sendJunkCleanNotification(event.timestamp);
    }

    public void onEventAsync(TitleHolder event) {
        // The title is treated as a package name; this app's own package and system apps get no
        // notification.
        if (event.title.equals(ApplicationEx.getInstance().getPackageName()) || IconUtils.isSystemApp(event.title)) {
            return;
        }

        NotificationHelper.getInstance().sendInstalledAppSecurityCheckNotification(event.title);
    }

    public void onEventAsync(BatteryState batteryState) {
        // At 25% battery, with the last low-power notice 3 hours ago and the last save 40 minutes
        // ago, both time gaps are met and the notice is sent. Then notification_time_low_power is
        // updated, so the next notice needs another 2 hours.
        if (batteryState.batteryPercent() <= 30) {
            long runtimeDuration = System.currentTimeMillis() - PreferenceManager.getLong("notification_time_low_power", 0);
            if (runtimeDuration > 2 * 60 * 60 * 1000 && canBatterySave()) {
                PreferenceManager.setLong("notification_time_low_power", System.currentTimeMillis());
                NotificationHelper.getInstance().sendBatteryLowPowerNotification();
            }
        }
    }

    public void onEventAsync(final AppEntryHolder event) {
        NotificationHelper.getInstance().sendNetWorkOccupantNotification(event.entry.name);
    }

    @Override
    public void onAppClose() {
        // Only the EventBus subscription is removed here; the singleton reference stays in place.
        EventBus.getDefault().unregister(this);
    }
}
