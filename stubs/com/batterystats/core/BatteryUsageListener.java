// Stand-in for the battery stats SDK's com.batterystats.core.BatteryUsageListener (not available):
// told when one app takes a large share of recent use.
package com.batterystats.core;

import com.batterystats.model.BatteryDrainInfo;

public interface BatteryUsageListener {
    void onBatteryDrainFast(BatteryDrainInfo batteryDrainInfo);
}
