/*
 * Watches battery broadcasts through a receiver that the singleton's constructor registers on the
 * application context. Each ACTION_BATTERY_CHANGED broadcast updates the charging flag. It also
 * stores lastChargeStatus in preferences: 1 while charging or full, 0 otherwise. Because that
 * value is persisted, the quick-charging decision runs only on the switch into charging, even
 * across restarts. That decision reads isHome, whose launcher package list is loaded at the same
 * moment, and the screen-lock and cover state from BatteryChangeManager2. The same broadcast
 * tracks the starting level and time of the current AC, USB/wireless or not-charging stretch,
 * using -1 to mean no stretch is being tracked.
 */
package com.dalrotor.scannertool.locker;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Build;

import com.dalrotor.scannertool.activity.QuickChargingActivity;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * manage battery change
 */
@SuppressLint("NewApi")
public class BatteryChangeManager {
    private final int checkIntervalMs = 150000;
    public static String TAG = "BatteryChangeManager";
    private static BatteryChangeManager instance = null;
    private List<String> homeAppPackages = null;
    private Context appContext;
    private boolean charging = false;
    /**
     * Re-read from preferences on every broadcast rather than trusted from memory, so a restarted
     * process still knows whether charging had already begun.
     */
    private int lastChargeStatus = 0;
    private int voltage = 0;
    /**
     * Each *StartLevel holds the whole percent from the level calculation below, or -1 when no
     * stretch is open. The matching *StartTime is wall-clock milliseconds. It is only overwritten
     * when a new stretch opens, so it keeps its old value after a reset.
     */
    long acStartLevel = -1;
    long dischargeStartLevel = -1;
    long usbStartLevel = -1;
    long acStartTime = -1;
    long dischargeStartTime = -1;
    long usbStartTime = -1;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                ApplicationEx app = ApplicationEx.getInstance();
                lastChargeStatus = PreferenceManager.getInt("lastChargeStatus", 0);
                final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                switch (status) {
                    case BatteryManager.BATTERY_STATUS_FULL:
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        // FULL counts as charging, so charging stays true while the device is
                        // plugged in at 100%.
                        charging = true;

                        // only react on the first broadcast after charging started
                        if (lastChargeStatus == 0) {
                            final boolean shouldShowQuickCharging = PreferenceManager.getBoolean(
                                    "quick_charging", true);
                            // The home packages are refreshed each time charging starts. Before
                            // the first time, homeAppPackages is null and isHome returns false.
                            homeAppPackages = loadHomePackages();
                            boolean boostInstalled = false;
                            PackageManager pm = context.getPackageManager();
                            // getPackageInfo throws when the hard-coded package is not installed.
                            // The catch then leaves boostInstalled false.
                            try {
                                pm.getPackageInfo("com.lionmobi.battery", PackageManager.GET_ACTIVITIES);
                                boostInstalled = true;
                            } catch (Exception e) {
                            }

                            boolean shouldShowNote =
                                    (!boostInstalled && !PreferenceManager.getBoolean("boost_charging_note", false));
                            Logger.debug(TAG, "shouldShowNote: " + shouldShowNote + " isHome:" + isHome()
                                    + " screenLocked:" + BatteryChangeManager2.getInstance().isScreenLocked()
                                    + " isCoverOpen:" + BatteryChangeManager2.getInstance().isCoverOpen());
                            // The activity is considered only when the launcher is in front or the
                            // screen is locked, and the cover is open. It also needs
                            // quick_charging_enable, which defaults to false, while quick_charging
                            // defaults to true.
                            if ((isHome() || BatteryChangeManager2.getInstance().isScreenLocked()) &&
                                    BatteryChangeManager2.getInstance().isCoverOpen()) {
                                Logger.debug(TAG, "shouldShow: " + shouldShowQuickCharging);
                                if (shouldShowQuickCharging) {
                                    try {
                                        if (PreferenceManager.getBoolean("quick_charging_enable", false)) {
                                            Intent dialogIntent = new Intent();
                                            // NEW_TASK is required to start an activity from a
                                            // non-activity context such as a receiver's.
                                            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            dialogIntent.setClass(context, QuickChargingActivity.class);
                                            context.startActivity(dialogIntent);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (shouldShowNote) {
                                    showChargingNote(app, context);
                                }
                            } else if (!shouldShowQuickCharging && shouldShowNote) {
                                showChargingNote(app, context);
                            }
                        }
                        // Written after the check above, so every later charging or full broadcast
                        // skips that block until some other status writes 0 again.
                        PreferenceManager.setInt("lastChargeStatus", 1);
                        break;
                    default:
                        // Any status other than CHARGING or FULL lands here: discharging, not
                        // charging or unknown.
                        charging = false;
                        PreferenceManager.setInt("lastChargeStatus", 0);
                        break;
                }

                final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
                // Integer percent, truncated. For example, level 133 with scale 200 gives 13300 /
                // 200 = 66, and level 45 with scale 100 gives 45.
                long statusChargeLevel = level * 100 / scale;
                long currTime = System.currentTimeMillis();
                // the plug type is only evaluated while the battery is charging
                boolean pluggedIn = false;
                // Reads the same status extra as the first switch. This switch only maintains the
                // level and time trackers.
                switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)) {
                    // Only the CHARGING status sets pluggedIn. The plug switch below then decides
                    // which tracker opens.
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        dischargeStartLevel = -1;
                        pluggedIn = true;
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        acStartLevel = -1;
                        dischargeStartLevel = -1;
                        usbStartLevel = -1;
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        acStartLevel = -1;
                        dischargeStartLevel = -1;
                        usbStartLevel = -1;
                        break;
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        acStartLevel = -1;
                        dischargeStartLevel = -1;
                        usbStartLevel = -1;
                        break;
                    // A not-charging stretch records its level and time only on its first
                    // broadcast and keeps them until another status resets dischargeStartLevel.
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        acStartLevel = -1;
                        if (dischargeStartLevel == -1) {
                            dischargeStartLevel = statusChargeLevel;
                            dischargeStartTime = currTime;
                        }
                        usbStartLevel = -1;
                        break;
                }

                if (pluggedIn) {
                    // If the plug extra is missing, the plug type is treated as AC.
                    switch (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)) {
                        case BatteryManager.BATTERY_PLUGGED_AC:
                            // The start values are kept for as long as the AC stretch lasts.
                            // Switching to USB or wireless resets acStartLevel, so coming back to
                            // AC starts a new stretch.
                            if (acStartLevel == -1) {
                                acStartLevel = statusChargeLevel;
                                acStartTime = currTime;
                            }
                            dischargeStartLevel = -1;
                            usbStartLevel = -1;
                            break;
                        case BatteryManager.BATTERY_PLUGGED_USB:
                            acStartLevel = -1;
                            dischargeStartLevel = -1;
                            if (usbStartLevel == -1) {
                                usbStartLevel = statusChargeLevel;
                                usbStartTime = currTime;
                            }
                            break;
                        // Wireless charging shares the USB trackers, so moving between USB and
                        // wireless does not restart the stretch.
                        case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                            acStartLevel = -1;
                            dischargeStartLevel = -1;
                            if (usbStartLevel == -1) {
                                usbStartLevel = statusChargeLevel;
                                usbStartTime = currTime;
                            }
                            break;
                        default:
                            acStartLevel = -1;
                            dischargeStartLevel = -1;
                            usbStartLevel = -1;
                            break;
                    }
                }
            }else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null && reason.equals("homekey")) {
                    }
            }
        }

    };

    private void showChargingNote(ApplicationEx app, Context context) {
    }

    public static BatteryChangeManager getInstance() {
        // The first call creates the instance, and its constructor registers the receiver. Later
        // calls return that same instance.
        if (instance != null) {
            return instance;
        }
        instance = new BatteryChangeManager();
        return instance;
    }

    private BatteryChangeManager() {
        appContext = ApplicationEx.getInstance();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state to onReceive right away.
        appContext.registerReceiver(batteryReceiver, intentFilter);
    }

    public boolean isCharging() {
        // Reflects the last battery broadcast received. It is false until the first one arrives.
        return charging;
    }


    /**
     * Collects the package of every activity that answers MAIN with CATEGORY_HOME. A package with
     * several such activities appears more than once.
     */
    private List<String> loadHomePackages() {
        List<String> names = new ArrayList<String>();
        PackageManager pm = appContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> ris = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : ris) {
            names.add(ri.activityInfo.packageName);
        }
        return names;
    }

    /**
     * Returns false until loadHomePackages has run, which happens only on the first charging
     * broadcast. Above SDK 20 it checks the app in front from usage stats (needs usage access, as
     * the process list there holds only this app's processes); otherwise it checks the top
     * activity of the most recent task.
     */
    @SuppressWarnings("deprecation")
    public boolean isHome() {
        boolean is = false;
        if (appContext != null && homeAppPackages != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                is = homeAppPackages.contains(ForegroundAppMonitor.getTopActivityWithoutCheckPermission(appContext));
            } else {
                ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
                        .getRunningTasks(1);
                if (runningTaskInfos == null) {
                    return false;
                }
                is = homeAppPackages.contains(runningTaskInfos.get(0).topActivity
                        .getPackageName());
            }
        }
        return is;
    }


}
