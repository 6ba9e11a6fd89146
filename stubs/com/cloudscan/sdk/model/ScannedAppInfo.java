// Stand-in for the cloud scan SDK's com.cloudscan.sdk.model.ScannedAppInfo (not available): the scan
// answer for one app. Score: -1 unknown (not yet looked up), 7 risky, 8 and above virus, else clean.
package com.cloudscan.sdk.model;

import com.scan.engine.model.ScanPkgInfo;

public class ScannedAppInfo extends ScanPkgInfo {
    private final int score;
    private final String virusNameInCloud;
    private final String category;

    public ScannedAppInfo(String packageName, String apkPath, String md5, int score,
                          String virusNameInCloud, String category) {
        super(packageName, apkPath, md5);
        this.score = score;
        this.virusNameInCloud = virusNameInCloud;
        this.category = category;
    }

    public int getScore() {
        return score;
    }

    public String getVirusNameInCloud() {
        return virusNameInCloud;
    }

    public String getCategory() {
        return category;
    }

    public LegitState getLegitState() {
        return LegitState.fromScore(score);
    }

    /**
     * The virus name as the only summary line; empty when none is known.
     */
    public String[] getSummary() {
        if (virusNameInCloud == null || virusNameInCloud.isEmpty()) {
            return new String[0];
        }
        return new String[]{virusNameInCloud};
    }
}
