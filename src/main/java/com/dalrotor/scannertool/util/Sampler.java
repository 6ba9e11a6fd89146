package com.dalrotor.scannertool.util;

import android.content.pm.ApplicationInfo;

import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.listener.SampleUpdateListener;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.model.pojo.TrafficStats;
import com.dalrotor.scannertool.model.pojo.UsageRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Samples network traffic on its own named thread. Every period it reads the bytes received and
 * sent by each installed app (by uid) and by the whole device, and hands the listeners a
 * TrafficStats holding: the device totals moved since the last sample, one UsageRecord(package,
 * bytes received, bytes sent) per app that moved data, and the time since the last sample as
 * duration. The first sample only sets the starting counts.
 */
public class Sampler {
    private final String name;
    private final CopyOnWriteArrayList<SampleUpdateListener> listeners = new CopyOnWriteArrayList<SampleUpdateListener>();
    private final Object lock = new Object();
    private volatile long samplePeriod = 3000;
    private volatile Thread thread;

    public Sampler(String name) {
        this.name = name;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(name) {
            @Override
            public void run() {
                sampleLoop(this);
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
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
     * Takes effect at once: a running wait is cut short and the next sample comes after the new
     * period.
     */
    public void setSamplePeriod(long samplePeriod) {
        this.samplePeriod = samplePeriod;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void sampleLoop(Thread self) {
        Map<Integer, long[]> lastUidBytes = null;
        long lastRx = 0;
        long lastTx = 0;
        long lastTime = 0;
        while (thread == self) {
            long now = System.currentTimeMillis();
            long rx = android.net.TrafficStats.getTotalRxBytes();
            long tx = android.net.TrafficStats.getTotalTxBytes();
            Map<Integer, long[]> uidBytes = new HashMap<Integer, long[]>();
            Map<Integer, String> uidPackages = new HashMap<Integer, String>();
            for (ApplicationInfo app : ApplicationEx.getInstance().getPackageManager().getInstalledApplications(0)) {
                if (!uidPackages.containsKey(app.uid)) {
                    uidPackages.put(app.uid, app.packageName);
                    uidBytes.put(app.uid, new long[]{
                            android.net.TrafficStats.getUidRxBytes(app.uid),
                            android.net.TrafficStats.getUidTxBytes(app.uid)});
                }
            }
            if (lastUidBytes != null) {
                TrafficStats stats = new TrafficStats();
                stats.setTotalBytes(delta(lastRx, rx), delta(lastTx, tx));
                stats.setDuration(now - lastTime);
                for (Map.Entry<Integer, long[]> entry : uidBytes.entrySet()) {
                    long[] before = lastUidBytes.get(entry.getKey());
                    if (before == null) {
                        continue;
                    }
                    long received = delta(before[0], entry.getValue()[0]);
                    long sent = delta(before[1], entry.getValue()[1]);
                    if (received > 0 || sent > 0) {
                        stats.add(new UsageRecord(uidPackages.get(entry.getKey()), received, sent));
                    }
                }
                for (SampleUpdateListener listener : listeners) {
                    try {
                        listener.updateData(stats);
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
            lastUidBytes = uidBytes;
            lastRx = rx;
            lastTx = tx;
            lastTime = now;
            synchronized (lock) {
                if (thread == self) {
                    try {
                        lock.wait(samplePeriod);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Counts of -1 mean "not supported"; any such or falling count gives 0.
     */
    private static long delta(long before, long after) {
        if (before < 0 || after < 0 || after < before) {
            return 0;
        }
        return after - before;
    }
}
