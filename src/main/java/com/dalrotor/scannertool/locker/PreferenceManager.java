/*
 * Wraps one SharedPreferences file in static getters and setters and holds a few process-wide
 * values: three item maps, a junk app map, a flag, and cooler temperature and boost memory values
 * that expire after 30 minutes. Each setter uses commit, so the call blocks until the write
 * finishes. Each keep value lives both in an AtomicInteger and in preferences. Its setter starts a
 * timer that zeroes both, and its getter reloads from preferences when the in-memory value is 0,
 * as after a process restart.
 */
package com.dalrotor.scannertool.locker;

import android.content.SharedPreferences;

import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.model.pojo.ItemInfo;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PreferenceManager {
    public static ConcurrentHashMap<String, ItemInfo> firstItemMap;
    public static ConcurrentHashMap<String, ItemInfo> secondItemMap;
    public static ConcurrentHashMap<String, ItemInfo> thirdItemMap;
    public static ConcurrentHashMap<String, ItemInfo> junkAppMap = new ConcurrentHashMap();
    public static boolean flag;
    private static AtomicInteger keepTemperature;
    private static AtomicInteger keepBoostMemory;
    // Counts the set calls, so only the timer of the latest one resets the value.
    private static final AtomicInteger keepTemperatureSets = new AtomicInteger(0);
    private static final AtomicInteger keepBoostMemorySets = new AtomicInteger(0);
    private static SharedPreferences preferences;

    static {
        firstItemMap = new ConcurrentHashMap();
        secondItemMap = new ConcurrentHashMap();
        thirdItemMap = new ConcurrentHashMap();
        flag = false;
        keepTemperature = new AtomicInteger(0);
        keepBoostMemory = new AtomicInteger(0);
        // Mode 0 is Context.MODE_PRIVATE; the file is opened in the static initializer, so the
        // first use of any member needs ApplicationEx.getInstance() to be ready.
        preferences = ApplicationEx.getInstance().getSharedPreferences("com.mobilesecurity.antivirus_preferences", 0);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public static void setInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public static void setLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public static void setString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public static void setKeepTemperature(int temperature) {
        setInt("last_cooler_temp", temperature);
        keepTemperature.set(temperature);
        // 1800000 ms is 30 minutes; after that the temperature is zeroed in memory and on disk.
        // The timer is lost if the process dies, which getKeepTemperature covers. A later call
        // starts its own 30 minutes.
        final int set = keepTemperatureSets.incrementAndGet();
        TaskScheduler.schedule(1800000, new Runnable() {
            public void run() {
                // Example: a set at 0 min and another at 10 min bring the counter to 2. The first
                // timer sees 1 != 2 and does nothing, and the second timer zeroes the value at 40
                // min.
                if (set == keepTemperatureSets.get()) {
                    PreferenceManager.keepTemperature.set(0);
                    PreferenceManager.setInt("last_cooler_temp", 0);
                }
            }
        });
    }

    public static int getKeepTemperature() {
        // 0 means either not loaded yet or expired, so the stored value is read again.
        if (keepTemperature.get() == 0) {
            // When last_cooler_time is more than 30 minutes old, or unset and read as 0, the
            // stored temperature is cleared before loading, so a value left by a killed process is
            // not shown.
            if (System.currentTimeMillis() - getLong("last_cooler_time", 0) > 1800000) {
                setInt("last_cooler_temp", 0);
            }
            keepTemperature.set(getInt("last_cooler_temp", 0));
        }
        return keepTemperature.get();
    }

    public static void setKeepBoostPromotion(int boostMemory) {
        setInt("last_boost_memory", boostMemory);
        keepBoostMemory.set(boostMemory);
        // Same latest-call-wins timer as setKeepTemperature, with the same 30 minutes.
        final int set = keepBoostMemorySets.incrementAndGet();
        TaskScheduler.schedule(1800000, new Runnable() {
            public void run() {
                if (set == keepBoostMemorySets.get()) {
                    PreferenceManager.keepBoostMemory.set(0);
                    PreferenceManager.setInt("last_boost_memory", 0);
                }
            }
        });
    }

    /**
     * Reloads from preferences when the memory value is 0; no timestamp is checked here, so expiry
     * relies on the timer started by setKeepBoostPromotion.
     */
    public static int getKeepBoostPromotion() {
        if (keepBoostMemory.get() == 0) {
            keepBoostMemory.set(getInt("last_boost_memory", 0));
        }
        return keepBoostMemory.get();
    }
}
