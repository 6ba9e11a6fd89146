/*
 * Estimates the full battery capacity from the charge counter and the sticky battery-changed
 * broadcast, returning 3000 mAh whenever a value is missing.
 */
package com.dalrotor.scannertool.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryUtil {
    /**
     * Used when the battery does not report its charge.
     */
    private static final double DEFAULT_CAPACITY_MAH = 3000;

    /**
     * The battery's full capacity in mAh, worked out from its present charge (µAh) and level.
     */
    public static double getBatteryCapacity(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // Registering a null receiver only reads the last sticky ACTION_BATTERY_CHANGED intent;
        // nothing stays registered.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryManager == null || battery == null) {
            return DEFAULT_CAPACITY_MAH;
        }
        int chargeMicroAh = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // A zero level would divide by zero, and a counter of 0 or less is treated as unknown;
        // both fall back to the default.
        if (chargeMicroAh <= 0 || level <= 0 || scale <= 0) {
            return DEFAULT_CAPACITY_MAH;
        }
        // Example: 1,500,000 µAh at level 50 of scale 100 gives 1500 mAh * 100 / 50 = 3000 mAh.
        return chargeMicroAh / 1000.0 * scale / level;
    }
}
