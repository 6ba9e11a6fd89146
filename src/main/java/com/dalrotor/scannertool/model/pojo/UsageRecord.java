package com.dalrotor.scannertool.model.pojo;

/**
 * Byte counts are taken as given; nothing checks them.
 */
public class UsageRecord {
    public String packageName;
    public long receivedBytes;
    public long sentBytes;

    public UsageRecord(String packageName, long receivedBytes, long sentBytes) {
        this.packageName = packageName;
        this.receivedBytes = receivedBytes;
        this.sentBytes = sentBytes;
    }
}
