// Stand-in for the cloud scan SDK's com.cloudscan.sdk.model.LegitState (not available): the verdict
// that goes with a scan score (-1 unknown, 7 risky and 8+ virus are NOT_LEGIT, anything else LEGIT).
package com.cloudscan.sdk.model;

public enum LegitState {
    UNKNOWN,
    LEGIT,
    NOT_LEGIT;

    public static LegitState fromScore(int score) {
        if (score == -1) {
            return UNKNOWN;
        }
        return score >= 7 ? NOT_LEGIT : LEGIT;
    }
}
