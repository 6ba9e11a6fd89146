// Stand-in for the cloud scan SDK's com.scan.engine.model.ScanPkgInfo (not available): one app to scan,
// identified by the MD5 of its APK file.
package com.scan.engine.model;

public class ScanPkgInfo {
    private final String packageName;
    private final String apkPath;
    private final String md5;

    public ScanPkgInfo(String packageName, String apkPath, String md5) {
        this.packageName = packageName;
        this.apkPath = apkPath;
        this.md5 = md5;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApkPath() {
        return apkPath;
    }

    public String getMd5() {
        return md5;
    }
}
