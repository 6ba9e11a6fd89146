// Stand-in for the battery stats SDK's com.batterystats.model.RealTimeStatsItem (not available): one
// app's use in the last sample window.
package com.batterystats.model;

public class RealTimeStatsItem {
    /** Package name of the app. */
    public String name;
    /** Percent (0-100) of the sample window the app spent in the foreground. */
    public int value;

    public RealTimeStatsItem(String name, int value) {
        this.name = name;
        this.value = value;
    }
}
