/*
 * Event wrapping one TrafficStats object, stored as given.
 */
package com.dalrotor.scannertool.model.event;

import com.dalrotor.scannertool.model.pojo.TrafficStats;

public class ProblemHolder {
    public TrafficStats stats;

    public ProblemHolder(TrafficStats stats){
        this.stats = stats;
    }
}
