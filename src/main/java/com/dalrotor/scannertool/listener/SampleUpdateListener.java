/*
 * A one-method callback, so it can be given as an anonymous class.
 */
package com.dalrotor.scannertool.listener;

import com.dalrotor.scannertool.model.pojo.TrafficStats;

/**
 * Receives each period's traffic sample from a Sampler, on the sampler's thread.
 */
public interface SampleUpdateListener {
    void updateData(TrafficStats data);
}
