// Stand-in for the cloud scan SDK's obfuscated per-app result com.c.a.b.b_2 (not available); the same
// thing as com.cloudscan.sdk.model.ScannedAppInfo, so it only extends it.
package com.c.a.b;

import com.cloudscan.sdk.model.ScannedAppInfo;

public class b_2 extends ScannedAppInfo {

    public b_2(String packageName, String apkPath, String md5, int score, String virusNameInCloud,
               String category) {
        super(packageName, apkPath, md5, score, virusNameInCloud, category);
    }
}
