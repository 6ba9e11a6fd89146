/*
 * Collects traffic totals set in one call, per-package UsageRecord samples appended in order, and
 * a sample duration in milliseconds that stays 1000 until setDuration replaces it.
 */
package com.dalrotor.scannertool.model.pojo;

import java.util.ArrayList;

public class TrafficStats {
    public long totalReceived = 0L;
    public long totalSent = 0L;
    public long durationMillis = 1000L;
    public ArrayList<UsageRecord> samples = new ArrayList<>();

    public void setTotalBytes(long byteReceived, long byteSent) {
        this.totalReceived = byteReceived;
        this.totalSent = byteSent;
    }

    public void add(UsageRecord usageRecord) {
        samples.add(usageRecord);
    }

    public void setDuration(long durationMillis) {
        this.durationMillis = durationMillis;
    }
}
