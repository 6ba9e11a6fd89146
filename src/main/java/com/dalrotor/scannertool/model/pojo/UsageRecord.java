package com.dalrotor.scannertool.model.pojo;

/**
 * Times are taken as given; nothing checks that firstTime is before lastTime.
 */
public class UsageRecord {
    public String packageName;
    public long firstTime;
    public long lastTime;

    public UsageRecord(String packageName, long firstTime, long lastTime) {
        this.packageName = packageName;
        this.firstTime = firstTime;
        this.lastTime = lastTime;
    }
}
