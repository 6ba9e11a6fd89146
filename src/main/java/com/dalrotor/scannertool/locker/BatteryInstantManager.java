/*
 * Turns the RealTimeStatsManager library feed into reference-counted sessions. Each caller
 * registers with any object. The library run starts when the map holds one entry after a
 * registration and stops once the map is empty. Every stats update is posted on EventBus wrapped
 * in a RequestHolder. A fast-drain report sends a notification through NotificationHelper.
 */
package com.dalrotor.scannertool.locker;

import com.batterystats.core.BatteryUsageListener;
import com.batterystats.core.RealTimeStatsListener;
import com.batterystats.core.RealTimeStatsManager;
import com.batterystats.core.StatsLock;
import com.batterystats.model.BatteryDrainInfo;
import com.batterystats.model.RealTimeStatsData;
import com.batterystats.model.RealTimeStatsItem;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.model.event.RequestHolder;

import java.util.concurrent.ConcurrentHashMap;

import de.greenrobot.event.EventBus;

/**
 * battery info instantly
 */
public class BatteryInstantManager {


    private static BatteryInstantManager instance;

    /**
     * Keys are hashCode values of the registering objects, and the value is always 1. Two objects
     * with the same hashCode therefore count as one registrant.
     */
    private ConcurrentHashMap<Integer, Integer> registeredHashes = new ConcurrentHashMap<>();

    private RealTimeStatsListener realTimeStatsListener = new RealTimeStatsListener() {

        @Override
        public void onRealTimeStatsDataUpdated(RealTimeStatsData realTimeStatsData) {
            for (RealTimeStatsItem rts : realTimeStatsData.items) {
                Logger.debug("instant", rts.name + ", " + rts.value + ", " + rts.value);
            }
            // Subscribers get the library's data unchanged, inside a RequestHolder.
            EventBus.getDefault().post(new RequestHolder(realTimeStatsData));
        }
    };

    private BatteryUsageListener batteryDrainListener = new BatteryUsageListener() {
        @Override
        public void onBatteryDrainFast(BatteryDrainInfo batteryDrainInstance) {
            Logger.debug("instant", "Drain Fast: " + batteryDrainInstance.name);
            NotificationHelper.getInstance().sendBatteryDrainFastNotification(batteryDrainInstance.name);
        }
    };

    public static BatteryInstantManager getInstance() {
        // Creation is serialized on StatsLock.class rather than on this class.
        synchronized (StatsLock.class) {
            if (instance == null)
                instance = new BatteryInstantManager();
        }
        return instance;
    }

    private BatteryInstantManager() {
    }

    public void startRealTimeStats(Object o) {
        int hash = o.hashCode();
        if (!registeredHashes.containsKey(hash)) {
            registeredHashes.put(hash, 1);
        }
        Logger.debug("BatteryInstantManager", "startRealTimeStats: " + registeredHashes.size());
        // With size 1, the library is (re)started and the listeners are attached. For example: A
        // registers, size 1, start. B registers, size 2, nothing happens. If A later registers
        // again while it is the only entry, size is 1 and start runs again.
        if (registeredHashes.size() <= 1) {
            RealTimeStatsManager batteryManager = RealTimeStatsManager.getInstance(ApplicationEx.getInstance()
                    .getApplicationContext());
            batteryManager.addRealTimeStatsListener(realTimeStatsListener);
            batteryManager.setBatteryUsageListener(batteryDrainListener);
            batteryManager.startRealTimeStats();
            Logger.debug("BatteryInstantManager", "startRealTimeStats internal start");
        }

    }

    public void stopRealTimeStats(Object o) {
        int hash = o.hashCode();
        if (registeredHashes.containsKey(hash)) {
            registeredHashes.remove(hash);
        }
        Logger.debug("BatteryInstantManager", "stopRealTimeStats: " + registeredHashes.size());
        // When the last registrant leaves, the library stops and the stats listener is detached.
        // For example: A and B registered, B leaves, size 1, nothing happens. A leaves, size 0,
        // stop.
        if (registeredHashes.size() <= 0) {
            RealTimeStatsManager batteryManager = RealTimeStatsManager.getInstance(ApplicationEx.getInstance()
                    .getApplicationContext());
            batteryManager.stopRealTimeStats();
            batteryManager.removeRealTimeStatsListener(realTimeStatsListener);
            Logger.debug("BatteryInstantManager", "stopRealTimeStats internal stop");
        }
    }
}
