/*
 * Subscribes to EventBus in its constructor. For each ProblemHolder sample it builds a new speed
 * list on a background thread and swaps the list and the totals in under the monitor's lock. It
 * then posts an AppListSummary and at most one AppEntryHolder, for the fastest app over the
 * threshold. startMonitor and stopMonitor only switch the shared SamplerManager on and off, and
 * screens read the latest figures through the synchronized getters.
 */
package com.dalrotor.scannertool.locker;

import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.model.event.AppEntryHolder;
import com.dalrotor.scannertool.model.event.AppListSummary;
import com.dalrotor.scannertool.model.event.ProblemHolder;
import com.dalrotor.scannertool.model.pojo.TimedEntry;
import com.dalrotor.scannertool.model.pojo.TrafficStats;
import com.dalrotor.scannertool.model.pojo.UsageRecord;
import com.dalrotor.scannertool.util.SpeedUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

import de.greenrobot.event.EventBus;

/**
 * Turns the traffic samples of SamplerManager into per-app speeds. Each entry is a TimedEntry with
 * the package as name, the download speed (bytes/s) as start and the upload speed as end.
 */
public class NetworkMonitor {
    /**
     * Combined down and up speed (bytes/s) from which the fastest app is reported as a network
     * hog (AppEntryHolder).
     */
    private static final long HIGH_SPEED_BYTES_PER_SECOND = 1024 * 1024;

    private static NetworkMonitor instance;

    /**
     * The monitor holds at most one reference on SamplerManager, so extra starts or stops (screen
     * events) cannot unbalance its count.
     */
    private final AtomicBoolean monitoring = new AtomicBoolean(false);
    /**
     * Replaced whole and never changed in place, so a copy taken under the lock is consistent.
     */
    private ArrayList<TimedEntry> showList = new ArrayList<TimedEntry>();
    /**
     * Taken from summary.totalCount; totalUpSpeed is taken from summary.totalSize.
     */
    private long totalDownSpeed;
    private long totalUpSpeed;

    public static NetworkMonitor instance() {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor();
                }
            }
        }
        return instance;
    }

    private NetworkMonitor() {
        // Registering here means the singleton receives samples from its first use, whether or not
        // startMonitor was called; nothing here unregisters it.
        EventBus.getDefault().register(this);
    }

    public void startMonitor() {
        // compareAndSet lets only one of two racing starts call SamplerManager.start.
        if (monitoring.compareAndSet(false, true)) {
            SamplerManager.instance().start();
        }
    }

    public void stopMonitor() {
        if (monitoring.compareAndSet(true, false)) {
            SamplerManager.instance().stop();
        }
    }

    /**
     * A copy of the latest per-app speeds, fastest first.
     */
    public synchronized ArrayList<TimedEntry> getShowList() {
        return new ArrayList<TimedEntry>(showList);
    }

    /**
     * The latest total download and upload speeds as text, down at index 0 and up at index 1.
     */
    public synchronized String[] getTotalNetworkSpeedString() {
        return new String[]{SpeedUtil.speedToString(totalDownSpeed), SpeedUtil.speedToString(totalUpSpeed)};
    }

    /**
     * Each sample's UsageRecord carries the bytes received as receivedBytes and the bytes sent as
     * sentBytes over durationMillis.
     */
    public void onEventBackgroundThread(ProblemHolder holder) {
        // A holder without traffic stats is ignored.
        TrafficStats stats = holder.stats;
        if (stats == null) {
            return;
        }
        ArrayList<TimedEntry> list = new ArrayList<TimedEntry>();
        for (UsageRecord record : stats.samples) {
            // SpeedUtil turns each record's byte counts into speeds over the sample's shared
            // durationMillis.
            list.add(new TimedEntry(record.packageName,
                    SpeedUtil.bytesPerSecondSpeed(record.receivedBytes, stats.durationMillis),
                    SpeedUtil.bytesPerSecondSpeed(record.sentBytes, stats.durationMillis)));
        }
        Collections.sort(list, new Comparator<TimedEntry>() {
            @Override
            public int compare(TimedEntry lhs, TimedEntry rhs) {
                // Sorts by combined speed, highest first, because rhs is compared first: an app at
                // 900+200 KB/s comes before one at 500+500.
                return Long.compare(rhs.start + rhs.end, lhs.start + lhs.end);
            }
        });
        // The totals are the sums of the listed speeds, as NetworkStatusActivity shows them.
        AppListSummary summary = new AppListSummary(list);
        // The list and both totals are swapped in one block, so a reader never sees a new list
        // with old totals.
        synchronized (this) {
            showList = list;
            totalDownSpeed = summary.totalCount;
            totalUpSpeed = summary.totalSize;
        }
        // Posted after the lock is released, so no subscriber reached from here runs while it is
        // held.
        EventBus.getDefault().post(summary);

        for (TimedEntry entry : list) {
            // The list is sorted, so the first entry under the threshold ends the search. A top
            // app at 700 KB/s down and 400 KB/s up (1,126,400 bytes/s) is checked, while one at
            // 600+300 KB/s (921,600) stops the loop.
            if (entry.start + entry.end < HIGH_SPEED_BYTES_PER_SECOND) {
                break;
            }
            // This app's own traffic is never reported, nor the hog noticed last within its 30 minutes.
            if (!entry.name.equals(ApplicationEx.getInstance().getPackageName())) {
                // For the same package as last time it posts only if the stored time is at least
                // 1,800,000 ms old; a different package posts at once.
                if (!entry.name.equals(PreferenceManager.getString("network_high_use_package_name", ""))
                        || System.currentTimeMillis() - PreferenceManager.getLong("last_high_network_use_time", 0) >= 30 * 60 * 1000L) {
                    EventBus.getDefault().post(new AppEntryHolder(entry));
                }
                // Only the fastest app other than this one is considered; after it the loop ends
                // whether or not a notice was posted.
                break;
            }
        }
    }
}
