// Stand-in for the battery stats SDK's com.batterystats.model.RealTimeStatsData (not available): one
// real-time sample, apps sorted by use, highest first. Readable form of the obfuscated com.a.g.c_2,
// which it extends.
package com.batterystats.model;

import com.a.g.c_2;

import java.util.ArrayList;
import java.util.List;

public class RealTimeStatsData extends c_2 {
    public List<RealTimeStatsItem> items = new ArrayList<RealTimeStatsItem>();
}
