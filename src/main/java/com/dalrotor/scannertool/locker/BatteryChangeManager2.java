/*
 * Tracks screen-lock and flip-cover state from system and vendor broadcasts, and on screen off
 * opens QuickChargingActivity when the device is charging, no call is active, both quick-charging
 * preferences allow it and the cover is open. One lazily created instance registers a single
 * receiver on the application context in its constructor. That receiver alone writes the coverOpen
 * and screenLocked flags that isCoverOpen and isScreenLocked report. On three of the four vendor
 * cover actions, a closed cover also sends the "action_finish_quick_charging" broadcast.
 */
package com.dalrotor.scannertool.locker;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dalrotor.scannertool.activity.QuickChargingActivity;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class BatteryChangeManager2 {

    private static BatteryChangeManager2 instance = null;

    /**
     * Starts true, so on a device that never sends a cover broadcast the cover check always lets
     * the charging screen through.
     */
    private boolean coverOpen = true;
    private boolean calling=false;

    /**
     * Set on screen off and cleared only on ACTION_USER_PRESENT, not on screen on, so a lit screen
     * still showing the keyguard still counts as locked.
     */
    private boolean screenLocked = false;

    /**
     * Application context from ApplicationEx, used to register the receiver and send the finish
     * broadcast.
     */
    private Context context;


    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d("BatteryChangeManager", "screen off");

            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // nothing to do when the screen turns on
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                screenLocked = false;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Logger.d("BatteryChangeManager", "screen off");
                screenLocked = true;
                // Charging state comes from BatteryChangeManager; when it is not charging, only
                // the lock flag changes on screen off.
                if(!BatteryChangeManager.getInstance().isCharging()){
                    Logger.d("BatteryChangeManager", "screen off111");
                    // if not charging, do nothing
                    return;
                }

                Logger.d("BatteryChangeManager", "screen off222");
                // Both the live call check and the calling flag must be false before the charging
                // screen may open.
                if(isCalling()){
                    // if in calling, do nothing
                    return;
                }
                if(calling){
                    // if in calling, do nothing
                    return;
                }
                Logger.d("BatteryChangeManager", "screen off333");

                // "quick_charging" defaults to true but "quick_charging_enable" defaults to false,
                // so with neither preference stored the activity is not started.
                if(PreferenceManager.getBoolean("quick_charging",true)){
                    if(coverOpen) {
                        Logger.d("BatteryChangeManager", "screen off444");
                        try {
                          if (PreferenceManager.getBoolean("quick_charging_enable",false)) {
                            Intent i = new Intent();
                            // NEW_TASK is needed because the start comes from a receiver context,
                            // not an activity.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // This context is the onReceive parameter, which hides the field of
                            // the same name.
                            i.setClass(context, QuickChargingActivity.class);
                            context.startActivity(i);
                          }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (action.equals("com.samsung.cover.OPEN")) {
                // A missing extra reads as false, so a broadcast without it counts as a closed
                // cover and finishes the charging screen.
                coverOpen = intent.getBooleanExtra("coverOpen",false);
                if(coverOpen){
                }else{
                    BatteryChangeManager2.this.context.sendBroadcast(new Intent("action_finish_quick_charging"));
                }

            }else if(action.equals("com.samsung.ssrm.COVER_OPEN")){
                 coverOpen = intent.getBooleanExtra("coverOpen",false);
                if(coverOpen){
                }else{
                    BatteryChangeManager2.this.context.sendBroadcast(new Intent("action_finish_quick_charging"));
                }

            }else if(action.equals("com.huawei.android.cover.STATE")){
                // The cover flag is updated, but closing this cover sends no finish broadcast, so
                // a charging screen already shown stays open.
                coverOpen = intent.getBooleanExtra("coverOpen",false);
                if(coverOpen){
                }else{
                }

            }else if(action.equals("com.lge.android.intent.action.ACCESSORY_COVER_EVENT")){

                // state 0 means the cover is open
                int coverState = intent.getIntExtra("com.lge.intent.extra.ACCESSORY_COVER_STATE", 0);
                // Unlike the other vendors, a missing extra defaults to 0 and so counts as open;
                // any non-zero state, e.g. 1, counts as closed.
                coverOpen=(coverState==0);


                if(coverOpen){
                }else{
                    BatteryChangeManager2.this.context.sendBroadcast(new Intent("action_finish_quick_charging"));
                }

            }
        }
    };

    private BatteryChangeManager2() {
        context=ApplicationEx.getInstance();
        coverOpen=true;
        calling=false;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction("com.samsung.cover.OPEN");
        filter.addAction("com.samsung.ssrm.COVER_OPEN");
        filter.addAction("com.huawei.android.cover.STATE");
        filter.addAction("com.lge.android.intent.action.ACCESSORY_COVER_EVENT");
        // Registered once, here, and kept for as long as the instance lives.
        context.registerReceiver( screenReceiver,filter);
    }

    /**
     * The first call constructs the instance and thereby starts listening; broadcasts sent before
     * that are not seen.
     */
    public static BatteryChangeManager2 getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new BatteryChangeManager2();
            return instance;
        }
    }


    /**
     * A call counts as active when the phone's call state is not idle (ringing or off hook), or,
     * before API 21, when the top task belongs to a package that resolves ACTION_CALL.
     */
    public boolean isCalling() {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // Collects every package that can handle ACTION_CALL; only the branch below API 21 uses
        // this list.
        List<ResolveInfo> callActivities = context.getPackageManager().queryIntentActivities(callIntent, PackageManager.GET_ACTIVITIES);
        if ((context == null) || (callActivities == null)) {
            return false;
        }
        ArrayList<String> callPackages = new ArrayList<>();
        for (ResolveInfo resolveInfo : callActivities) {
            callPackages.add(resolveInfo.activityInfo.packageName);
        }
        // the call app is considered active when it is in the foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 neither getRunningTasks nor getRunningAppProcesses reports other apps,
            // so the call state is asked instead.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } else {
            // getRunningTasks(1) asks only for the most recent task.
            List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
            if (tasks == null || tasks.size() == 0) {
                return false;
            }
            // E.g. if the package of the top activity in that task also handles ACTION_CALL, a
            // call counts as active.
            return callPackages.contains(tasks.get(0).topActivity.getPackageName());
        }
    }


    public boolean isCoverOpen() {
        return coverOpen;
    }

    public boolean isScreenLocked() {
        return screenLocked;
    }
}
