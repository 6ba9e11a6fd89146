// Stand-in for the battery stats SDK's obfuscated base type com.a.g.c_2 (not available); its readable
// form is com.batterystats.model.RealTimeStatsData, which extends it. No member of it is used.
package com.a.g;

public class c_2 {
}
