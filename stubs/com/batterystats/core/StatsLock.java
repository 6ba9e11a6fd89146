// Stand-in for the battery stats SDK's com.batterystats.core.StatsLock (not available): its class
// object is the lock that guards the SDK's and the app's battery-stats singletons.
package com.batterystats.core;

public class StatsLock {
}
