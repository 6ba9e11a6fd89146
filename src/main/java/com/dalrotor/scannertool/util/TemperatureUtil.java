/*
 * Reads the sticky battery broadcast: registerReceiver with a null receiver returns the last
 * ACTION_BATTERY_CHANGED intent without registering anything. The tenths are divided with integer
 * division, so 312 gives 31.
 */
package com.dalrotor.scannertool.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class TemperatureUtil {

    /**
     * The battery temperature in whole °C, from the last battery broadcast; 0 when unknown.
     */
    public static int getDeviceTemperature(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 0;
        }
        // The extra is in tenths of a degree.
        return battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
    }
}
