/*
 * Reads display metrics, screen orientation, screen power state and data-partition usage through
 * the ApplicationEx instance, so callers need no Context. Each call queries the system afresh.
 */
package com.dalrotor.scannertool.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;

import com.dalrotor.scannertool.app.ApplicationEx;

/**
 * Screen and storage facts of the device the app runs on.
 */
public class DensityUtil {

    public static int dp2Px(int dp) {
        // Multiplies by the display density and rounds: at density 2.75, 10 dp is 27.5 and becomes
        // 28 px.
        return Math.round(dp * ApplicationEx.getInstance().getResources().getDisplayMetrics().density);
    }

    /**
     * Screen height in px.
     */
    public static int getScreenHeight() {
        return ApplicationEx.getInstance().getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isScreenLandscap() {
        return ApplicationEx.getInstance().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) ApplicationEx.getInstance().getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * Used share of the data partition, 0 to 100.
     */
    public static double storagePercent() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long total = statFs.getTotalBytes();
        // Without this guard, a zero total would divide by zero and give NaN or an infinity.
        if (total <= 0) {
            return 0;
        }
        // Used bytes are the total minus the available bytes: 64 GB total with 16 GB free gives
        // 75.0.
        return (total - statFs.getAvailableBytes()) * 100.0 / total;
    }
}
