/*
 * Wraps ActivityManager memory queries and two system intents. System services are reached through
 * the application instance except where a Context is passed in. total and available each fetch a
 * new MemoryInfo snapshot, so two calls may see different moments.
 */
package com.dalrotor.scannertool.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;

import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.log.Logger;

/**
 * Memory figures (in bytes) and a few system-UI moves.
 */
public class MemoryUtil {

    /**
     * Memory (PSS) the process uses, in bytes; 0 when unknown.
     */
    public static long getMemorySizebyPid(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[]{pid});
        if (infos == null || infos.length == 0 || infos[0] == null) {
            return 0;
        }
        // getTotalPss is in kilobytes. The long literal makes the multiplication long, so 3 GB of
        // PSS (3145728 kB) does not overflow an int.
        return infos[0].getTotalPss() * 1024L;
    }

    /**
     * Closes the notification shade, after a toolbar tile was tapped. Newer systems may refuse.
     */
    public static void dismissSystemBar() {
        try {
            ApplicationEx.getInstance().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (SecurityException e) {
            Logger.error(e);
        }
    }

    /**
     * Brings the home screen to the front.
     */
    public static void goHomeLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // This flag is needed because the application context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationEx.getInstance().startActivity(intent);
    }

    public static long total() {
        return memoryInfo().totalMem;
    }

    public static long available() {
        return memoryInfo().availMem;
    }

    private static ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager am = (ActivityManager) ApplicationEx.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the caller-created object in place.
        am.getMemoryInfo(info);
        return info;
    }
}
