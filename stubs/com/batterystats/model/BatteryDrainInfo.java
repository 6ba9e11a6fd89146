// Stand-in for the battery stats SDK's com.batterystats.model.BatteryDrainInfo (not available): the
// app found draining fast.
package com.batterystats.model;

public class BatteryDrainInfo {
    /** Package name of the app. */
    public String name;

    public BatteryDrainInfo(String name) {
        this.name = name;
    }
}
