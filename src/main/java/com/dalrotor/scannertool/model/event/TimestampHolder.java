/*
 * Event carrying one long timestamp, stored exactly as the caller passes it.
 */
package com.dalrotor.scannertool.model.event;

public class TimestampHolder {
    public long timestamp;

    public TimestampHolder(long timestamp) {
        this.timestamp = timestamp;
    }
}
