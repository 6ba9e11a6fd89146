// Stand-in for the battery stats SDK's com.batterystats.core.RealTimeStatsManager (not available).
// Android gives apps no per-app battery or CPU figures, so the usage signal is foreground time from
// UsageStatsManager events (needs usage access; without it no events come back and items stay empty).
// Every SAMPLE_PERIOD_MS it measures each app's foreground time over the last WINDOW_MS, sends the
// listeners a RealTimeStatsData (percent of the window per app, highest first) and tells the
// BatteryUsageListener once per start about each app at or above DRAIN_FAST_PERCENT.
package com.batterystats.core;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import com.batterystats.model.BatteryDrainInfo;
import com.batterystats.model.RealTimeStatsData;
import com.batterystats.model.RealTimeStatsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RealTimeStatsManager {
    static final long SAMPLE_PERIOD_MS = 5 * 1000;
    static final long WINDOW_MS = 10 * 60 * 1000;
    static final int DRAIN_FAST_PERCENT = 50;

    private static RealTimeStatsManager instance;

    private final Context context;
    private final List<RealTimeStatsListener> listeners = new CopyOnWriteArrayList<RealTimeStatsListener>();
    private volatile BatteryUsageListener batteryUsageListener;
    private final Set<String> reportedDrains = new HashSet<String>();
    private ScheduledExecutorService sampler;

    public static RealTimeStatsManager getInstance(Context context) {
        synchronized (StatsLock.class) {
            if (instance == null) {
                instance = new RealTimeStatsManager(context.getApplicationContext());
            }
        }
        return instance;
    }

    private RealTimeStatsManager(Context context) {
        this.context = context;
    }

    public void addRealTimeStatsListener(RealTimeStatsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeRealTimeStatsListener(RealTimeStatsListener listener) {
        listeners.remove(listener);
    }

    public void setBatteryUsageListener(BatteryUsageListener listener) {
        batteryUsageListener = listener;
    }

    /** Starts sampling; a second start while running does nothing. */
    public synchronized void startRealTimeStats() {
        if (sampler != null) {
            return;
        }
        reportedDrains.clear();
        sampler = Executors.newSingleThreadScheduledExecutor();
        sampler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                sample();
            }
        }, 0, SAMPLE_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopRealTimeStats() {
        if (sampler != null) {
            sampler.shutdownNow();
            sampler = null;
        }
    }

    void sample() {
        long end = System.currentTimeMillis();
        Map<String, Long> times = foregroundTimes(end - WINDOW_MS, end);
        times.remove(context.getPackageName());
        RealTimeStatsData data = new RealTimeStatsData();
        for (Map.Entry<String, Long> entry : times.entrySet()) {
            data.items.add(new RealTimeStatsItem(entry.getKey(), (int) (entry.getValue() * 100 / WINDOW_MS)));
        }
        Collections.sort(data.items, new Comparator<RealTimeStatsItem>() {
            @Override
            public int compare(RealTimeStatsItem a, RealTimeStatsItem b) {
                return b.value - a.value;
            }
        });
        for (RealTimeStatsListener listener : listeners) {
            listener.onRealTimeStatsDataUpdated(data);
        }
        BatteryUsageListener usageListener = batteryUsageListener;
        for (RealTimeStatsItem item : data.items) {
            if (item.value >= DRAIN_FAST_PERCENT && usageListener != null && reportedDrains.add(item.name)) {
                usageListener.onBatteryDrainFast(new BatteryDrainInfo(item.name));
            }
        }
    }

    /**
     * Foreground milliseconds per package between begin and end, from the move-to-foreground and
     * move-to-background events. An app whose first event is a move to background was in front at
     * begin and counts from begin; one still in front at end counts to end.
     */
    private Map<String, Long> foregroundTimes(long begin, long end) {
        Map<String, Long> times = new HashMap<String, Long>();
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager == null) {
            return times;
        }
        UsageEvents events = usageStatsManager.queryEvents(begin, end);
        if (events == null) {
            return times;
        }
        Map<String, Long> inFrontSince = new HashMap<String, Long>();
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            String packageName = event.getPackageName();
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                if (!inFrontSince.containsKey(packageName)) {
                    inFrontSince.put(packageName, event.getTimeStamp());
                }
            } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                Long since = inFrontSince.remove(packageName);
                if (since == null && !times.containsKey(packageName)) {
                    since = begin;
                }
                if (since != null) {
                    addTime(times, packageName, event.getTimeStamp() - since);
                }
            }
        }
        for (Map.Entry<String, Long> entry : inFrontSince.entrySet()) {
            addTime(times, entry.getKey(), end - entry.getValue());
        }
        return times;
    }

    private static void addTime(Map<String, Long> times, String packageName, long millis) {
        Long old = times.get(packageName);
        times.put(packageName, (old != null ? old : 0L) + millis);
    }
}
