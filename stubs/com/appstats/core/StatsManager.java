// Stand-in for the app-usage statistics SDK (com.appstats.core.StatsManager), which is not available here.
package com.appstats.core;

import android.content.Context;

/**
 * Only keeps the state the callers switch: started, and power-save (sampling paused while the
 * screen is off). It collects nothing.
 */
public final class StatsManager {
    private static StatsManager instance;

    private boolean started;
    private boolean powerSave;

    private StatsManager() {
    }

    public static synchronized StatsManager getInstance(Context context) {
        if (instance == null) {
            instance = new StatsManager();
        }
        return instance;
    }

    public synchronized void startStats() {
        started = true;
    }

    public synchronized void enterPowerSaveStatus() {
        powerSave = true;
    }

    public synchronized void exitPowerSaveStatus() {
        powerSave = false;
    }
}
