/*
 * Samples per-app traffic from android.net.TrafficStats. start takes a snapshot of the counts on
 * the calling thread and launches a daemon loop. The loop waits samplePeriod on lock, takes
 * another snapshot and hands the deltas to every listener on that thread. The thread field is the
 * run token: a loop exits once the field no longer holds its own thread, and stop and
 * setSamplePeriod notify lock to cut a wait short.
 */
package com.dalrotor.scannertool.util;

import android.content.pm.ApplicationInfo;

import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.listener.SampleUpdateListener;
import com.dalrotor.scannertool.model.pojo.TrafficStats;
import com.dalrotor.scannertool.model.pojo.UsageRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Samples network traffic on its own named thread. start() reads the starting counts; then every
 * period it reads the bytes received and sent by each installed app (by uid) and hands the
 * listeners a TrafficStats holding: the totals moved by those apps since the last sample, one
 * UsageRecord(package, bytes received, bytes sent) per app that moved data, and the time since
 * the last sample as duration.
 */
public class Sampler {
    private final String name;
    /**
     * Copy-on-write, so listeners can be added or removed from other threads while the loop
     * iterates over them; addIfAbsent keeps one entry per listener.
     */
    private final CopyOnWriteArrayList<SampleUpdateListener> listeners = new CopyOnWriteArrayList<SampleUpdateListener>();
    private final Object lock = new Object();
    /**
     * The period is in milliseconds and volatile, so a change from another thread is seen by the
     * next wait. A period of 0 makes Object.wait block until notified.
     */
    private volatile long samplePeriod = 3000;
    private volatile Thread thread;

    public Sampler(String name) {
        this.name = name;
    }

    public synchronized void start() {
        // A second start while running does nothing; after stop, start launches a new thread.
        if (thread != null) {
            return;
        }
        // The first snapshot is read before the thread starts, so the first sample covers the time
        // since start.
        final Map<Integer, UsageRecord> first = readCounts();
        final long firstTime = System.currentTimeMillis();
        thread = new Thread(name) {
            @Override
            public void run() {
                sampleLoop(this, first, firstTime);
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        // The token is cleared before the notify, so the woken loop sees the change and returns. A
        // sample already in progress still reaches the listeners first.
        thread = null;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void addListener(SampleUpdateListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(SampleUpdateListener listener) {
        listeners.remove(listener);
    }

    public long getSamplePeriod() {
        return samplePeriod;
    }

    /**
     * Takes effect at once: a running wait is cut short, a sample is taken and the next one comes
     * after the new period.
     */
    public void setSamplePeriod(long samplePeriod) {
        this.samplePeriod = samplePeriod;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Per uid: the first installed package of that uid with its received and sent
     * byte counts.
     */
    private static Map<Integer, UsageRecord> readCounts() {
        Map<Integer, UsageRecord> counts = new HashMap<Integer, UsageRecord>();
        for (ApplicationInfo app : ApplicationEx.getInstance().getPackageManager().getInstalledApplications(0)) {
            // Apps that share a uid share one counter, so only the first package seen names it and
            // its counts are read once.
            if (!counts.containsKey(app.uid)) {
                counts.put(app.uid, new UsageRecord(app.packageName,
                        android.net.TrafficStats.getUidRxBytes(app.uid),
                        android.net.TrafficStats.getUidTxBytes(app.uid)));
            }
        }
        return counts;
    }

    private void sampleLoop(Thread self, Map<Integer, UsageRecord> last, long lastTime) {
        while (true) {
            synchronized (lock) {
                try {
                    if (thread == self) {
                        lock.wait(samplePeriod);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                if (thread != self) {
                    return;
                }
            }
            long now = System.currentTimeMillis();
            Map<Integer, UsageRecord> counts = readCounts();
            TrafficStats stats = new TrafficStats();
            long totalReceived = 0;
            long totalSent = 0;
            for (Map.Entry<Integer, UsageRecord> entry : counts.entrySet()) {
                UsageRecord before = last.get(entry.getKey());
                // A uid absent from the previous snapshot, such as a newly installed app, has no
                // baseline and is left out of this sample.
                if (before == null) {
                    continue;
                }
                long received = delta(before.receivedBytes, entry.getValue().receivedBytes);
                long sent = delta(before.sentBytes, entry.getValue().sentBytes);
                if (received > 0 || sent > 0) {
                    stats.add(new UsageRecord(entry.getValue().packageName, received, sent));
                    totalReceived += received;
                    totalSent += sent;
                }
            }
            stats.setTotalBytes(totalReceived, totalSent);
            // The duration is measured time, not the period: a 3000 ms period can give 3012 ms
            // when sampling is slow, or less after setSamplePeriod cuts a wait short.
            stats.setDuration(now - lastTime);
            for (SampleUpdateListener listener : listeners) {
                listener.updateData(stats);
            }
            last = counts;
            lastTime = now;
        }
    }

    /**
     * Counts of -1 mean "not supported"; any such or falling count gives 0.
     */
    private static long delta(long before, long after) {
        // For example, 1000 then 1500 gives 500; 1500 then 800, as after a counter reset, gives 0
        // instead of a negative amount.
        if (before < 0 || after < 0 || after < before) {
            return 0;
        }
        return after - before;
    }
}
