package com.dalrotor.scannertool.model.event;

import com.dalrotor.scannertool.model.pojo.TrafficStats;

/**
 * Wraps the given TrafficStats and stores null without a check.
 */
public class ProblemHolder {
    public TrafficStats problem;

    public ProblemHolder(TrafficStats problem){
        this.problem = problem;
    }
}
