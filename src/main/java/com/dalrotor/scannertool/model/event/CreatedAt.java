/*
 * Records the wall-clock time, in milliseconds, at which the object is constructed.
 */
package com.dalrotor.scannertool.model.event;

public class CreatedAt {
    /**
     * 创建时间
     */
    public long createdAt;

    public CreatedAt() {
        createdAt = System.currentTimeMillis();
    }
}
