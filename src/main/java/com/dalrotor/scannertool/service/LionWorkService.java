/*
 * Background service that creates the app's monitor singletons on a worker, posts a
 * PeriodicCheckEvent every hour, and reacts to EventBus events. Screen on leaves the power-save
 * stats mode, may check for an update, and starts network and battery monitoring; screen off
 * reverses this. Main-thread handlers reset the unlock time on PressState and show a system-level
 * prompt dialog on ShowPromptDialogEvent. Destruction cancels the hourly task and starts the
 * service again.
 */
package com.dalrotor.scannertool.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

import com.appstats.core.StatsManager;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.password.PasswordStore;
import com.dalrotor.scannertool.log.CallerInfo;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.locker.AppListManager;
import com.dalrotor.scannertool.locker.BatteryChangeManager;
import com.dalrotor.scannertool.locker.BatteryChangeManager2;
import com.dalrotor.scannertool.locker.BatteryInstantManager;
import com.dalrotor.scannertool.locker.DateManager;
import com.dalrotor.scannertool.locker.ForegroundAppMonitor;
import com.dalrotor.scannertool.locker.LockCoverManager;
import com.dalrotor.scannertool.locker.MemoryCleaner;
import com.dalrotor.scannertool.locker.NetworkMonitor;
import com.dalrotor.scannertool.locker.NotificationScheduler;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.locker.WifiCheckManager;
import com.dalrotor.scannertool.model.event.PeriodicCheckEvent;
import com.dalrotor.scannertool.model.event.PressState;
import com.dalrotor.scannertool.model.event.ScreenOnEvent;
import com.dalrotor.scannertool.model.event.GoHomeEvent;
import com.dalrotor.scannertool.model.event.ShowPromptDialogEvent;
import com.dalrotor.scannertool.model.event.ScreenOffEvent;
import com.dalrotor.scannertool.util.AppConfig;
import com.dalrotor.scannertool.util.DateUtils;
import com.dalrotor.scannertool.util.DensityUtil;
import com.dalrotor.scannertool.util.UpdateChecker;
import com.dalrotor.scannertool.view.dialog.PromptDialog;

import de.greenrobot.event.EventBus;

public class LionWorkService extends Service {

    /**
     * Only posts the event; the subscribers to PeriodicCheckEvent do the actual check.
     */
    private final Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new PeriodicCheckEvent());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // initialize returns after queuing its work on TaskScheduler, so registering for events
        // does not wait for the managers to be created.
        initialize();
        EventBus.getDefault().register(this);
        Logger.d("app_init", CallerInfo.getFileLineMethod(1));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Stops the hourly posts from this instance; the instance started below schedules its own
        // in onCreate.
        TaskScheduler.removeScheduledTask(periodicCheck);
        //管理重启操作
        startService(new Intent(this, LionWorkService.class));
    }

    private void initialize() {
        startLockerServices();
        schedulePeriodicCheck();
    }

    private void startLockerServices() {

        // Each getInstance call creates its singleton on first use; this whole block runs as one
        // queued TaskScheduler task.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                MemoryCleaner.getInstance();
                NotificationScheduler.getInstance();
                WifiCheckManager.getInstance();
                LockCoverManager.getInstance();
                startStats();
                ForegroundAppMonitor.getInstance();
                DateManager.getInstance();
                BatteryChangeManager.getInstance();
                BatteryChangeManager2.getInstance();
                AppListManager.getInstance();
                // Network and battery monitoring start here only if the screen is already on;
                // otherwise the ScreenOnEvent handler starts them later.
                if (DensityUtil.isScreenOn()) {
                    NetworkMonitor.instance().startMonitor();
                    BatteryInstantManager.getInstance().startRealTimeStats(LionWorkService.this);
                }
            }
        });
    }

    private void startStats() {
        StatsManager.getInstance(ApplicationEx.getInstance()).startStats();

        // Enters power-save right away when the service starts with the screen already off, since
        // the ScreenOffEvent for that state may already be past.
        if (!DensityUtil.isScreenOn()) {
            StatsManager.getInstance(getApplicationContext()).enterPowerSaveStatus();
        }
    }

    /**
     * The periodic check (NotificationScheduler), at start and then hourly. Queued on the worker
     * behind startLockerServices, so NotificationScheduler is registered before the first post.
     */
    private void schedulePeriodicCheck() {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // Delay 0 posts the first PeriodicCheckEvent as soon as this task runs.
                TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, 3600 * 1000, periodicCheck);
            }
        });
    }






    //screen ON/OFF
    public void onEventAsync(ScreenOnEvent screenOnEvent) {
        // onEventAsync runs on an EventBus background thread, which is why checkAppUpdate hands
        // the update check to the UI thread.
        StatsManager.getInstance(getApplicationContext()).exitPowerSaveStatus();
        checkAppUpdate();

        NetworkMonitor.instance().startMonitor();
        BatteryInstantManager.getInstance().startRealTimeStats(this);
    }

    /**
     * Mirrors the screen-on handler: stats go into power-save, and network and real-time battery
     * monitoring stop.
     */
    public void onEventAsync(ScreenOffEvent screenOffEvent) {
        StatsManager.getInstance(getApplicationContext()).enterPowerSaveStatus();
        NetworkMonitor.instance().stopMonitor();
        BatteryInstantManager.getInstance().stopRealTimeStats(this);
    }

    public void onEventAsync(GoHomeEvent goHomeEvent) {

    }

    public void onEventMainThread(PressState pressState) {
        PasswordStore.resetUnLockTime();
    }

    /**
     * Runs on the main thread, as showing a dialog requires. TYPE_SYSTEM_ALERT gives the window a
     * system type because a Service has no activity window to attach it to; the locale is
     * refreshed first so the dialog text matches the current language.
     */
    public void onEventMainThread(ShowPromptDialogEvent promptEvent) {
        AppConfig.updateLocaleIfNeed(this);
        PromptDialog dialog = new PromptDialog(this);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Checks only when neither the dialog stamp nor the notification stamp is from today: a dialog
     * yesterday and a notification today still skips the check.
     */
    private void checkAppUpdate() {
        // 当天尚未检测过时才检测更新
        if (!DateUtils.isToday(PreferenceManager.getLong("last_check_dialog_time", 0))
                && !DateUtils.isToday(PreferenceManager.getLong("last_check_notify_time", 0))) {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UpdateChecker.getInstance().checkUpdate(LionWorkService.this);
                }
            });
        }
    }
}
