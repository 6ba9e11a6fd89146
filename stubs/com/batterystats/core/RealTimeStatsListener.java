// Stand-in for the battery stats SDK's com.batterystats.core.RealTimeStatsListener (not available):
// receives each real-time sample.
package com.batterystats.core;

import com.batterystats.model.RealTimeStatsData;

public interface RealTimeStatsListener {
    void onRealTimeStatsDataUpdated(RealTimeStatsData realTimeStatsData);
}
